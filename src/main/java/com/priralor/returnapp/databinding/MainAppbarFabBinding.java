/*
 * Wraps the main_appbar_fab layout, a CoordinatorLayout root with an app bar layout, a toolbar,
 * two floating action buttons and an included bottom sheet, exposing each as a typed field. bind
 * resolves the direct views by ID and binds the included sheet through
 * MainBottomSheetBinding.bind, so one call also yields a nested binding for the sheet; a missing
 * view at either level ends in a NullPointerException naming it.
 */
package com.priralor.returnapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.priralor.returnapp.R;

public final class MainAppbarFabBinding implements ViewBinding {
  @NonNull
  public final CoordinatorLayout rootView;

  /**
   * Refers to the same object as rootView: bind takes it by casting the root rather than by
   * looking up an ID.
   */
  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  @NonNull
  public final FloatingActionButton fabAddLoc;

  @NonNull
  public final FloatingActionButton fabLocUser;

  /**
   * A nested binding whose root is the included view found under R.id.incBottomSheet.
   */
  @NonNull
  public final MainBottomSheetBinding incBottomSheet;

  @NonNull
  public final AppBarLayout mainActivityAppBarLayout;

  @NonNull
  public final Toolbar toolbar;

  public MainAppbarFabBinding(@NonNull CoordinatorLayout rootView,
      @NonNull CoordinatorLayout coordinatorLayout, @NonNull FloatingActionButton fabAddLoc,
      @NonNull FloatingActionButton fabLocUser, @NonNull MainBottomSheetBinding incBottomSheet,
      @NonNull AppBarLayout mainActivityAppBarLayout, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.coordinatorLayout = coordinatorLayout;
    this.fabAddLoc = fabAddLoc;
    this.fabLocUser = fabLocUser;
    this.incBottomSheet = incBottomSheet;
    this.mainActivityAppBarLayout = mainActivityAppBarLayout;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainAppbarFabBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflating with attachToParent false makes the call return this layout's root rather than
   * parent; parent, if given, only supplies layout parameters, and attaching by hand needs it
   * non-null.
   */
  @NonNull
  public static MainAppbarFabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.main_appbar_fab, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainAppbarFabBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // This cast runs before any lookup, so a root that is not a CoordinatorLayout throws
      // ClassCastException before any ID is checked.
      CoordinatorLayout coordinatorLayout = (CoordinatorLayout) rootView;

      id = R.id.fabAddLoc;
      FloatingActionButton fabAddLoc = rootView.findViewById(id);
      if (fabAddLoc == null) {
        break missingId;
      }

      id = R.id.fabLocUser;
      FloatingActionButton fabLocUser = rootView.findViewById(id);
      if (fabLocUser == null) {
        break missingId;
      }

      id = R.id.incBottomSheet;
      View incBottomSheet = rootView.findViewById(id);
      if (incBottomSheet == null) {
        break missingId;
      }
      // A missing view inside the sheet throws from MainBottomSheetBinding.bind itself, naming the
      // inner ID, rather than breaking out of this block.
      MainBottomSheetBinding binding_incBottomSheet = MainBottomSheetBinding.bind(incBottomSheet);

      id = R.id.mainActivityAppBarLayout;
      AppBarLayout mainActivityAppBarLayout = rootView.findViewById(id);
      if (mainActivityAppBarLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      return new MainAppbarFabBinding((CoordinatorLayout) rootView, coordinatorLayout, fabAddLoc,
          fabLocUser, binding_incBottomSheet, mainActivityAppBarLayout, toolbar);
    }
    // id holds the ID set just before the failed lookup, so a missing toolbar gives a message
    // ending in id/toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
