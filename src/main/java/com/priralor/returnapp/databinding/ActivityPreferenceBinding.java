/*
 * Wraps the activity_preference layout, whose only bound view is its FrameLayout root. bind does
 * no id lookups, so it never throws for a missing child; it rejects a null view and casts the
 * rest.
 */
package com.priralor.returnapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.priralor.returnapp.R;

public final class ActivityPreferenceBinding implements ViewBinding {
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final FrameLayout preferenceFrameLayout;

  public ActivityPreferenceBinding(@NonNull FrameLayout root,
      @NonNull FrameLayout preferenceFrameLayout) {
    this.root = root;
    this.preferenceFrameLayout = preferenceFrameLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return root;
  }

  @NonNull
  public static ActivityPreferenceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPreferenceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done below so that bind receives the inflated FrameLayout, not the parent.
    View root = inflater.inflate(R.layout.activity_preference, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPreferenceBinding bind(@NonNull View rootView) {
    // Without this guard a null view would pass the cast, since casting null never throws, and
    // produce a binding whose root is null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // root and preferenceFrameLayout refer to the same view.
    FrameLayout preferenceFrameLayout = (FrameLayout) rootView;

    return new ActivityPreferenceBinding((FrameLayout) rootView, preferenceFrameLayout);
  }
}
