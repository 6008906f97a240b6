/*
 * Binds the activity_main_drawer layout, whose root is a DrawerLayout, to typed fields covering an
 * undo bar, a drawer icon and list, an empty-state layout and an included app bar section. bind
 * looks up each view by id in a fixed order and throws a NullPointerException naming the first
 * missing one. The included section is wrapped in its own MainAppbarFabBinding, so callers reach
 * its children through incAppBarFab. root and drawerLayout hold the same object.
 */
package com.priralor.returnapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.priralor.returnapp.R;

public final class ActivityMainDrawerBinding implements ViewBinding {
  @NonNull
  public final DrawerLayout root;

  @NonNull
  public final Button btItemDeleteUndo;

  @NonNull
  public final ConstraintLayout clUndoBarParent;

  @NonNull
  public final CardView cvItemDeleteUndo;

  @NonNull
  public final ImageView drawerIcon;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final RecyclerView drawerRecyclerView;

  /**
   * A nested binding rather than a plain view, built in bind from the view whose id is
   * incAppBarFab.
   */
  @NonNull
  public final MainAppbarFabBinding incAppBarFab;

  @NonNull
  public final RelativeLayout noItem;

  public ActivityMainDrawerBinding(@NonNull DrawerLayout root, @NonNull Button btItemDeleteUndo,
      @NonNull ConstraintLayout clUndoBarParent, @NonNull CardView cvItemDeleteUndo,
      @NonNull ImageView drawerIcon, @NonNull DrawerLayout drawerLayout,
      @NonNull RecyclerView drawerRecyclerView, @NonNull MainAppbarFabBinding incAppBarFab,
      @NonNull RelativeLayout noItem) {
    this.root = root;
    this.btItemDeleteUndo = btItemDeleteUndo;
    this.clUndoBarParent = clUndoBarParent;
    this.cvItemDeleteUndo = cvItemDeleteUndo;
    this.drawerIcon = drawerIcon;
    this.drawerLayout = drawerLayout;
    this.drawerRecyclerView = drawerRecyclerView;
    this.incAppBarFab = incAppBarFab;
    this.noItem = noItem;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return root;
  }

  @NonNull
  public static ActivityMainDrawerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left to the code below so that bind gets the DrawerLayout root rather than the
    // parent.
    View root = inflater.inflate(R.layout.activity_main_drawer, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainDrawerBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    missingId: {
      // Example: if cv_item_delete_undo is absent, the two undo-bar lookups before it succeed, and
      // the message names cv_item_delete_undo.
      id = R.id.btItemDeleteUndo;
      Button btItemDeleteUndo = rootView.findViewById(id);
      if (btItemDeleteUndo == null) {
        break missingId;
      }

      id = R.id.clUndoBarParent;
      ConstraintLayout clUndoBarParent = rootView.findViewById(id);
      if (clUndoBarParent == null) {
        break missingId;
      }

      id = R.id.cv_item_delete_undo;
      CardView cvItemDeleteUndo = rootView.findViewById(id);
      if (cvItemDeleteUndo == null) {
        break missingId;
      }

      id = R.id.drawer_icon;
      ImageView drawerIcon = rootView.findViewById(id);
      if (drawerIcon == null) {
        break missingId;
      }

      // Taken from the root itself between lookups, so it never triggers the missing-id path; the
      // cast requires the root to be a DrawerLayout.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.drawer_recycler_view;
      RecyclerView drawerRecyclerView = rootView.findViewById(id);
      if (drawerRecyclerView == null) {
        break missingId;
      }

      id = R.id.incAppBarFab;
      // Found as a plain View first, so its absence is reported like any other id; only a view
      // that was found is passed to MainAppbarFabBinding.bind.
      View incAppBarFab = rootView.findViewById(id);
      if (incAppBarFab == null) {
        break missingId;
      }
      MainAppbarFabBinding binding_incAppBarFab = MainAppbarFabBinding.bind(incAppBarFab);

      // Checked last, so if both drawer_recycler_view and no_item are absent, only
      // drawer_recycler_view is named.
      id = R.id.no_item;
      RelativeLayout noItem = rootView.findViewById(id);
      if (noItem == null) {
        break missingId;
      }

      return new ActivityMainDrawerBinding((DrawerLayout) rootView, btItemDeleteUndo, clUndoBarParent,
          cvItemDeleteUndo, drawerIcon, drawerLayout, drawerRecyclerView, binding_incAppBarFab,
          noItem);
    }
    // id is the last value assigned before the break, that is, the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
