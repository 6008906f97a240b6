/*
 * Binds the dialog_basic layout, a ConstraintLayout with a title, a description, and negative and
 * positive buttons. bind finds the four children by id in the order btNeg, btPos,
 * tvDialogDecription, tvDialogTitle. It builds the binding only if all four exist; otherwise it
 * throws a NullPointerException carrying the resource name of the first one not found. The root is
 * taken from the passed view by a cast.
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

import com.priralor.returnapp.R;

public final class DialogBasicBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final Button btNeg;

  @NonNull
  public final Button btPos;

  /**
   * Spelled exactly as R.id.tvDialogDecription, the id bind looks up for this field.
   */
  @NonNull
  public final TextView tvDialogDecription;

  @NonNull
  public final TextView tvDialogTitle;

  public DialogBasicBinding(@NonNull ConstraintLayout root, @NonNull Button btNeg,
      @NonNull Button btPos, @NonNull TextView tvDialogDecription,
      @NonNull TextView tvDialogTitle) {
    this.root = root;
    this.btNeg = btNeg;
    this.btPos = btPos;
    this.tvDialogDecription = tvDialogDecription;
    this.tvDialogTitle = tvDialogTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }

  @NonNull
  public static DialogBasicBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the view comes back detached and the caller adds it wherever the
    // dialog needs it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBasicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching separately keeps the ConstraintLayout root, not the parent, as what bind receives.
    View root = inflater.inflate(R.layout.dialog_basic, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBasicBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    missingId: {
      // Example: if only tvDialogTitle is missing, the first three lookups pass, id becomes
      // R.id.tvDialogTitle, and the exception names that resource.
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

      id = R.id.tvDialogDecription;
      TextView tvDialogDecription = rootView.findViewById(id);
      if (tvDialogDecription == null) {
        break missingId;
      }

      id = R.id.tvDialogTitle;
      TextView tvDialogTitle = rootView.findViewById(id);
      if (tvDialogTitle == null) {
        break missingId;
      }

      // Reached only with all four views non-null, which matches the @NonNull fields; the cast
      // requires a ConstraintLayout root.
      return new DialogBasicBinding((ConstraintLayout) rootView, btNeg, btPos, tvDialogDecription,
          tvDialogTitle);
    }
    // getResourceName converts the numeric id into a readable package:type/entry name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
