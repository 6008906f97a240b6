/*
 * Binds the activity_linear_navigation layout: inflate creates it and passes the root to bind,
 * which finds the app bar, two text views and the toolbar by id. bind fails with a
 * NullPointerException naming the first view it cannot find. The root must be a CoordinatorLayout,
 * and the same object is stored both as root and as coordinatorLayout.
 */
package com.priralor.returnapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.priralor.returnapp.R;

public final class ActivityLinearNavigationBinding implements ViewBinding {
  @NonNull
  public final CoordinatorLayout root;

  @NonNull
  public final AppBarLayout LinearDistanceActivityAppBarLayout;

  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  @NonNull
  public final TextView distanceInM;

  @NonNull
  public final TextView distanceTv;

  @NonNull
  public final Toolbar linNavToolbar;

  public ActivityLinearNavigationBinding(@NonNull CoordinatorLayout root,
      @NonNull AppBarLayout LinearDistanceActivityAppBarLayout,
      @NonNull CoordinatorLayout coordinatorLayout, @NonNull TextView distanceInM,
      @NonNull TextView distanceTv, @NonNull Toolbar linNavToolbar) {
    this.root = root;
    this.LinearDistanceActivityAppBarLayout = LinearDistanceActivityAppBarLayout;
    this.coordinatorLayout = coordinatorLayout;
    this.distanceInM = distanceInM;
    this.distanceTv = distanceTv;
    this.linNavToolbar = linNavToolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return root;
  }

  @NonNull
  public static ActivityLinearNavigationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLinearNavigationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done separately below so that bind always receives the inflated root, not the
    // parent.
    View root = inflater.inflate(R.layout.activity_linear_navigation, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLinearNavigationBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    missingId: {
      // Lookups run in this order; if the app bar is missing, nothing later is checked and the
      // message names LinearDistanceActivityAppBarLayout.
      id = R.id.LinearDistanceActivityAppBarLayout;
      AppBarLayout LinearDistanceActivityAppBarLayout = rootView.findViewById(id);
      if (LinearDistanceActivityAppBarLayout == null) {
        break missingId;
      }

      // No lookup here: the root itself serves as coordinatorLayout, so this step cannot reach the
      // missing-id path, though a root of another type throws ClassCastException.
      CoordinatorLayout coordinatorLayout = (CoordinatorLayout) rootView;

      id = R.id.distanceInM;
      TextView distanceInM = rootView.findViewById(id);
      if (distanceInM == null) {
        break missingId;
      }

      // The ids distance_tv and lin_nav_toolbar become the fields distanceTv and linNavToolbar.
      id = R.id.distance_tv;
      TextView distanceTv = rootView.findViewById(id);
      if (distanceTv == null) {
        break missingId;
      }

      id = R.id.lin_nav_toolbar;
      Toolbar linNavToolbar = rootView.findViewById(id);
      if (linNavToolbar == null) {
        break missingId;
      }

      return new ActivityLinearNavigationBinding((CoordinatorLayout) rootView,
          LinearDistanceActivityAppBarLayout, coordinatorLayout, distanceInM, distanceTv,
          linNavToolbar);
    }
    // id still holds the failed lookup's id, because each step assigns it before searching.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
