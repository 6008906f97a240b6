/*
 * Wraps the drawer_list_item layout, a FrameLayout root whose children include a card view, a
 * constraint layout, an image and three text views, in an object with one typed, non-null field
 * per child. The inflate overloads inflate the layout and hand its root to bind; bind resolves
 * each of the six IDs in order and either builds the binding or throws naming the first absent ID.
 */
package com.priralor.returnapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.priralor.returnapp.R;

public final class DrawerListItemBinding implements ViewBinding {
  /**
   * Root of the inflated layout; getRoot returns it.
   */
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final TextView address;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final ImageView imageList;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView time;

  public DrawerListItemBinding(@NonNull FrameLayout rootView, @NonNull TextView address,
      @NonNull CardView cardView, @NonNull ConstraintLayout constraintLayout,
      @NonNull ImageView imageList, @NonNull TextView name, @NonNull TextView time) {
    this.rootView = rootView;
    this.address = address;
    this.cardView = cardView;
    this.constraintLayout = constraintLayout;
    this.imageList = imageList;
    this.name = name;
    this.time = time;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DrawerListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater gets parent only for layout parameters; attaching afterwards keeps root pointing
   * at this layout rather than at parent. attachToParent true with a null parent fails in addView.
   */
  @NonNull
  public static DrawerListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.drawer_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DrawerListItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // findViewById searches the whole subtree under rootView; the first null jumps past the return
    // with id still set to the missing view's ID, and the remaining views are not checked.
    missingId: {
      id = R.id.address;
      TextView address = rootView.findViewById(id);
      if (address == null) {
        break missingId;
      }

      id = R.id.cardView;
      CardView cardView = rootView.findViewById(id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.constraintLayout;
      ConstraintLayout constraintLayout = rootView.findViewById(id);
      if (constraintLayout == null) {
        break missingId;
      }

      id = R.id.imageList;
      ImageView imageList = rootView.findViewById(id);
      if (imageList == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = rootView.findViewById(id);
      if (time == null) {
        break missingId;
      }

      // Requires the layout root to be a FrameLayout, otherwise the cast throws
      // ClassCastException.
      return new DrawerListItemBinding((FrameLayout) rootView, address, cardView, constraintLayout,
          imageList, name, time);
    }
    // Reached only after a break, so the message names the first missing view, for example one
    // ending in id/cardView when the card view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
