/*
 * Wraps the dialog_name_location_item layout in an object with one typed, non-null field per
 * required child view, so callers reach the title, text field and both buttons without repeated
 * lookups. Both inflate overloads end in bind, which can also take an already inflated root; bind
 * resolves each ID once and throws naming the first one it cannot find.
 */
package com.priralor.returnapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.priralor.returnapp.R;

public final class DialogNameLocationItemBinding implements ViewBinding {
  /**
   * The layout's root view, returned unchanged by getRoot.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final Button btNeg;

  @NonNull
  public final Button btPos;

  @NonNull
  public final TextInputEditText etName;

  @NonNull
  public final TextInputLayout textInputLayout;

  @NonNull
  public final TextView tvDialogTitle;

  public DialogNameLocationItemBinding(@NonNull ConstraintLayout rootView, @NonNull Button btNeg,
      @NonNull Button btPos, @NonNull TextInputEditText etName,
      @NonNull TextInputLayout textInputLayout, @NonNull TextView tvDialogTitle) {
    this.rootView = rootView;
    this.btNeg = btNeg;
    this.btPos = btPos;
    this.etName = etName;
    this.textInputLayout = textInputLayout;
    this.tvDialogTitle = tvDialogTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogNameLocationItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToParent false so the call returns the layout's own root instead of
   * parent, while parent still supplies layout parameters; attaching then happens by hand, which
   * needs a non-null parent.
   */
  @NonNull
  public static DialogNameLocationItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_name_location_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogNameLocationItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its ID in id before searching, so a break leaves id holding the missing one
    // and skips all later lookups.
    missingId: {
      id = R.id.btNeg;
      Button btNeg = rootView.findViewById(id);
      if (btNeg == null) {
        break missingId;
      }

      id = R.id.btPos;
      Button btPos = rootView.findViewById(id);
      if (btPos == null) {
        break missingId;
      }

      id = R.id.etName;
      TextInputEditText etName = rootView.findViewById(id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.textInputLayout;
      TextInputLayout textInputLayout = rootView.findViewById(id);
      if (textInputLayout == null) {
        break missingId;
      }

      id = R.id.tvDialogTitle;
      TextView tvDialogTitle = rootView.findViewById(id);
      if (tvDialogTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's root is not a ConstraintLayout.
      return new DialogNameLocationItemBinding((ConstraintLayout) rootView, btNeg, btPos, etName,
          textInputLayout, tvDialogTitle);
    }
    // getResourceName gives a package:type/entry string, so a missing btPos yields a message
    // ending in id/btPos.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
