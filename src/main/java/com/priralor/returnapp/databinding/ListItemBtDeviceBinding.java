/*
 * Wraps the list_item_bt_device layout in an object exposing its root FrameLayout and seven child
 * views: a chip group, three chips, a horizontal scroll view, a constraint layout and a name text.
 * Callers either inflate the layout through an inflate overload or bind an existing root, and both
 * paths resolve every ID once in bind. If any required view is absent, bind throws a
 * NullPointerException carrying the resource name of the first absent ID, so a partially filled
 * binding is never returned.
 */
package com.priralor.returnapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.priralor.returnapp.R;

public final class ListItemBtDeviceBinding implements ViewBinding {
  /**
   * The list item's root; getRoot hands out this same reference.
   */
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final ChipGroup cgBtDevicesListItem;

  @NonNull
  public final Chip chAskBefore;

  @NonNull
  public final Chip chDontAskBefor;

  @NonNull
  public final Chip chIgnore;

  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final HorizontalScrollView scrollView;

  @NonNull
  public final TextView tvBtName;

  public ListItemBtDeviceBinding(@NonNull FrameLayout rootView,
      @NonNull ChipGroup cgBtDevicesListItem, @NonNull Chip chAskBefore,
      @NonNull Chip chDontAskBefor, @NonNull Chip chIgnore,
      @NonNull ConstraintLayout constraintLayout, @NonNull HorizontalScrollView scrollView,
      @NonNull TextView tvBtName) {
    this.rootView = rootView;
    this.cgBtDevicesListItem = cgBtDevicesListItem;
    this.chAskBefore = chAskBefore;
    this.chDontAskBefor = chDontAskBefor;
    this.chIgnore = chIgnore;
    this.constraintLayout = constraintLayout;
    this.scrollView = scrollView;
    this.tvBtName = tvBtName;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemBtDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching so the returned view is the item root itself, not parent; with
   * attachToParent true, parent must be non-null for addView.
   */
  @NonNull
  public static ListItemBtDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_item_bt_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemBtDeviceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in field order; the break on the first null leaves that ID in id and skips the
    // rest, so only one missing view is reported per call.
    missingId: {
      id = R.id.cgBtDevicesListItem;
      ChipGroup cgBtDevicesListItem = rootView.findViewById(id);
      if (cgBtDevicesListItem == null) {
        break missingId;
      }

      id = R.id.chAskBefore;
      Chip chAskBefore = rootView.findViewById(id);
      if (chAskBefore == null) {
        break missingId;
      }

      id = R.id.chDontAskBefor;
      Chip chDontAskBefor = rootView.findViewById(id);
      if (chDontAskBefor == null) {
        break missingId;
      }

      id = R.id.chIgnore;
      Chip chIgnore = rootView.findViewById(id);
      if (chIgnore == null) {
        break missingId;
      }

      id = R.id.constraintLayout;
      ConstraintLayout constraintLayout = rootView.findViewById(id);
      if (constraintLayout == null) {
        break missingId;
      }

      id = R.id.scrollView;
      HorizontalScrollView scrollView = rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.tvBtName;
      TextView tvBtName = rootView.findViewById(id);
      if (tvBtName == null) {
        break missingId;
      }

      // The cast fixes the root type: a layout whose root is not a FrameLayout throws
      // ClassCastException here instead of the missing-view exception.
      return new ListItemBtDeviceBinding((FrameLayout) rootView, cgBtDevicesListItem, chAskBefore,
          chDontAskBefor, chIgnore, constraintLayout, scrollView, tvBtName);
    }
    // For example, if only chIgnore is absent, id still holds R.id.chIgnore and the message ends
    // in id/chIgnore.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
