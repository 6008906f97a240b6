/*
 * Binds the activity_picture_detail layout, a FrameLayout holding one image view. bind treats the
 * passed view as the container and requires a child with id image. If that child is absent, it
 * throws a NullPointerException carrying the child's resource name.
 */
package com.priralor.returnapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.priralor.returnapp.R;

public final class ActivityPictureDetailBinding implements ViewBinding {
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final ImageView image;

  public ActivityPictureDetailBinding(@NonNull FrameLayout root, @NonNull FrameLayout container,
      @NonNull ImageView image) {
    this.root = root;
    this.container = container;
    this.image = image;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return root;
  }

  @NonNull
  public static ActivityPictureDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPictureDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters; attaching separately keeps the FrameLayout root as
    // what bind receives.
    View root = inflater.inflate(R.layout.activity_picture_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPictureDetailBinding bind(@NonNull View rootView) {
    // This cast happens before any lookup, so a root that is not a FrameLayout throws
    // ClassCastException even if the image exists. root and container end up as the same object.
    FrameLayout container = (FrameLayout) rootView;

    // Leaves the block with id set to the view that is missing.
    int id;
    missingId: {
      // Only one id is checked, so the error message can only name image.
      id = R.id.image;
      ImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      return new ActivityPictureDetailBinding((FrameLayout) rootView, container, image);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
