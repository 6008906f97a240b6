/*
 * Binds the preference_widget_radiobutton layout, whose root is itself a single RadioButton, so no
 * child lookups are needed and both fields refer to that one view.
 */
package com.priralor.returnapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.priralor.returnapp.R;

public final class PreferenceWidgetRadiobuttonBinding implements ViewBinding {
  @NonNull
  public final RadioButton rootView;

  /**
   * Same object as rootView; bind fills both from the one root.
   */
  @NonNull
  public final RadioButton checkbox;

  public PreferenceWidgetRadiobuttonBinding(@NonNull RadioButton rootView,
      @NonNull RadioButton checkbox) {
    this.rootView = rootView;
    this.checkbox = checkbox;
  }

  @Override
  @NonNull
  public RadioButton getRoot() {
    return rootView;
  }

  @NonNull
  public static PreferenceWidgetRadiobuttonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true requires a non-null parent for the manual addView; false leaves attaching
   * to the caller.
   */
  @NonNull
  public static PreferenceWidgetRadiobuttonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.preference_widget_radiobutton, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreferenceWidgetRadiobuttonBinding bind(@NonNull View rootView) {
    // With no ID lookup that could fail, this null check is the method's only explicit error, with
    // the message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a RadioButton throws ClassCastException here.
    RadioButton checkbox = (RadioButton) rootView;

    return new PreferenceWidgetRadiobuttonBinding((RadioButton) rootView, checkbox);
  }
}
