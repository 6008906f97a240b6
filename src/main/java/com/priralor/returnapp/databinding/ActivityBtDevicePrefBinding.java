/*
 * Holds typed references to the views of the activity_bt_device_pref layout. inflate creates the
 * layout and hands its root to bind, or a caller passes an existing view to bind directly. bind
 * looks up the eight children by id in a fixed order and builds the binding only when all are
 * found; otherwise it throws a NullPointerException naming the first missing id.
 */
package com.priralor.returnapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.priralor.returnapp.R;

public final class ActivityBtDevicePrefBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final ConstraintLayout clExplainer;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final ImageView imageView2;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final TextView textView4;

  @NonNull
  public final TextView textView5;

  public ActivityBtDevicePrefBinding(@NonNull ConstraintLayout root,
      @NonNull ConstraintLayout clExplainer, @NonNull ImageView imageView,
      @NonNull ImageView imageView2, @NonNull RecyclerView recyclerView, @NonNull TextView textView,
      @NonNull TextView textView3, @NonNull TextView textView4, @NonNull TextView textView5) {
    this.root = root;
    this.clExplainer = clExplainer;
    this.imageView = imageView;
    this.imageView2 = imageView2;
    this.recyclerView = recyclerView;
    this.textView = textView;
    this.textView3 = textView3;
    this.textView4 = textView4;
    this.textView5 = textView5;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }

  @NonNull
  public static ActivityBtDevicePrefBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the returned root is detached and the caller must add it to a
    // hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBtDevicePrefBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; parent only supplies layout parameters. With attachment left to
    // the inflater, inflate would return the parent instead of this layout's root, and bind would
    // search the wrong view.
    View root = inflater.inflate(R.layout.activity_bt_device_pref, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBtDevicePrefBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    missingId: {
      // Example: if textView3 is absent, the five earlier lookups succeed, id then holds
      // R.id.textView3, and the exception names that resource while the views already found are
      // dropped.
      id = R.id.clExplainer;
      ConstraintLayout clExplainer = rootView.findViewById(id);
      if (clExplainer == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = rootView.findViewById(id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.imageView2;
      ImageView imageView2 = rootView.findViewById(id);
      if (imageView2 == null) {
        break missingId;
      }

      // The id is recycler_view while the field is recyclerView, the camel-case form of the same
      // name.
      id = R.id.recycler_view;
      RecyclerView recyclerView = rootView.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = rootView.findViewById(id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.textView3;
      TextView textView3 = rootView.findViewById(id);
      if (textView3 == null) {
        break missingId;
      }

      id = R.id.textView4;
      TextView textView4 = rootView.findViewById(id);
      if (textView4 == null) {
        break missingId;
      }

      id = R.id.textView5;
      TextView textView5 = rootView.findViewById(id);
      if (textView5 == null) {
        break missingId;
      }

      // Reached only when all eight lookups returned non-null; the cast requires the layout's top
      // view to be a ConstraintLayout and throws ClassCastException otherwise.
      return new ActivityBtDevicePrefBinding((ConstraintLayout) rootView, clExplainer, imageView,
          imageView2, recyclerView, textView, textView3, textView4, textView5);
    }
    // getResourceName turns the numeric id into its package:type/entry name so the message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
