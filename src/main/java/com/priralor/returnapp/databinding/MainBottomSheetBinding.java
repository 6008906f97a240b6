/*
 * Wraps the main_bottom_sheet layout, whose root is a ConstraintLayout, in an object holding typed
 * references to its chips, chip group, note field and its input layout, picture and indicator
 * images, scroll view and three text views. Callers either inflate it through an inflate overload
 * or pass an existing root to bind, which is also how MainAppbarFabBinding binds the sheet
 * included in its own layout. bind checks fourteen IDs in a fixed order and stops at the first
 * absent one, so a binding is either complete or never created.
 */
package com.priralor.returnapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.priralor.returnapp.R;

public final class MainBottomSheetBinding implements ViewBinding {
  /**
   * The sheet's root view, handed out by getRoot.
   */
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Same object as rootView, obtained by casting the root instead of by an ID lookup.
   */
  @NonNull
  public final ConstraintLayout bottomSheet;

  @NonNull
  public final Chip chBSDelete;

  @NonNull
  public final Chip chBSDistance;

  @NonNull
  public final Chip chBSNavigate;

  @NonNull
  public final Chip chBSRenameLocation;

  @NonNull
  public final Chip chBSShare;

  @NonNull
  public final ChipGroup chipGroup;

  @NonNull
  public final TextInputEditText etBSNote;

  @NonNull
  public final TextInputLayout etBSNoteLayout;

  @NonNull
  public final ImageView ivBSPicture;

  @NonNull
  public final HorizontalScrollView scrollView;

  @NonNull
  public final ImageView slideUpIndicator;

  @NonNull
  public final TextView tvBSAddress;

  @NonNull
  public final TextView tvBSLocationName;

  @NonNull
  public final TextView tvBSTime;

  public MainBottomSheetBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bottomSheet, @NonNull Chip chBSDelete, @NonNull Chip chBSDistance,
      @NonNull Chip chBSNavigate, @NonNull Chip chBSRenameLocation, @NonNull Chip chBSShare,
      @NonNull ChipGroup chipGroup, @NonNull TextInputEditText etBSNote,
      @NonNull TextInputLayout etBSNoteLayout, @NonNull ImageView ivBSPicture,
      @NonNull HorizontalScrollView scrollView, @NonNull ImageView slideUpIndicator,
      @NonNull TextView tvBSAddress, @NonNull TextView tvBSLocationName,
      @NonNull TextView tvBSTime) {
    this.rootView = rootView;
    this.bottomSheet = bottomSheet;
    this.chBSDelete = chBSDelete;
    this.chBSDistance = chBSDistance;
    this.chBSNavigate = chBSNavigate;
    this.chBSRenameLocation = chBSRenameLocation;
    this.chBSShare = chBSShare;
    this.chipGroup = chipGroup;
    this.etBSNote = etBSNote;
    this.etBSNoteLayout = etBSNoteLayout;
    this.ivBSPicture = ivBSPicture;
    this.scrollView = scrollView;
    this.slideUpIndicator = slideUpIndicator;
    this.tvBSAddress = tvBSAddress;
    this.tvBSLocationName = tvBSLocationName;
    this.tvBSTime = tvBSTime;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainBottomSheetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflating with attachToParent false returns the sheet's own root even when a parent is given,
   * which bind needs; the manual addView then attaches it and requires parent to be non-null when
   * attachToParent is true.
   */
  @NonNull
  public static MainBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.main_bottom_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts either a freshly inflated sheet or one already inside another hierarchy, since every
   * lookup starts from rootView and searches only its subtree.
   */
  @NonNull
  public static MainBottomSheetBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The cast comes before every lookup, so a root that is not a ConstraintLayout throws
      // ClassCastException even when all child IDs exist.
      ConstraintLayout bottomSheet = (ConstraintLayout) rootView;

      // From here each lookup sets id first, so a break leaves id naming the view that was not
      // found.
      id = R.id.chBSDelete;
      Chip chBSDelete = rootView.findViewById(id);
      if (chBSDelete == null) {
        break missingId;
      }

      id = R.id.chBSDistance;
      Chip chBSDistance = rootView.findViewById(id);
      if (chBSDistance == null) {
        break missingId;
      }

      id = R.id.chBSNavigate;
      Chip chBSNavigate = rootView.findViewById(id);
      if (chBSNavigate == null) {
        break missingId;
      }

      id = R.id.chBSRenameLocation;
      Chip chBSRenameLocation = rootView.findViewById(id);
      if (chBSRenameLocation == null) {
        break missingId;
      }

      id = R.id.chBSShare;
      Chip chBSShare = rootView.findViewById(id);
      if (chBSShare == null) {
        break missingId;
      }

      id = R.id.chipGroup;
      ChipGroup chipGroup = rootView.findViewById(id);
      if (chipGroup == null) {
        break missingId;
      }

      id = R.id.etBSNote;
      TextInputEditText etBSNote = rootView.findViewById(id);
      if (etBSNote == null) {
        break missingId;
      }

      id = R.id.etBSNoteLayout;
      TextInputLayout etBSNoteLayout = rootView.findViewById(id);
      if (etBSNoteLayout == null) {
        break missingId;
      }

      id = R.id.ivBSPicture;
      ImageView ivBSPicture = rootView.findViewById(id);
      if (ivBSPicture == null) {
        break missingId;
      }

      // ListItemBtDeviceBinding uses the same ID name, but the search is limited to rootView's
      // subtree, so a view with that ID elsewhere on the screen is not picked up.
      id = R.id.scrollView;
      HorizontalScrollView scrollView = rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.slideUpIndicator;
      ImageView slideUpIndicator = rootView.findViewById(id);
      if (slideUpIndicator == null) {
        break missingId;
      }

      id = R.id.tvBSAddress;
      TextView tvBSAddress = rootView.findViewById(id);
      if (tvBSAddress == null) {
        break missingId;
      }

      id = R.id.tvBSLocationName;
      TextView tvBSLocationName = rootView.findViewById(id);
      if (tvBSLocationName == null) {
        break missingId;
      }

      id = R.id.tvBSTime;
      TextView tvBSTime = rootView.findViewById(id);
      if (tvBSTime == null) {
        break missingId;
      }

      return new MainBottomSheetBinding((ConstraintLayout) rootView, bottomSheet, chBSDelete,
          chBSDistance, chBSNavigate, chBSRenameLocation, chBSShare, chipGroup, etBSNote,
          etBSNoteLayout, ivBSPicture, scrollView, slideUpIndicator, tvBSAddress, tvBSLocationName,
          tvBSTime);
    }
    // For instance, a sheet lacking only tvBSTime passes the first thirteen checks and fails the
    // last, giving a message ending in id/tvBSTime.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
