/*
 * Binds the activity_support layout: a LinearLayout root with a send button and a message field.
 * inflate creates the layout and delegates to bind. bind requires buttonSend and editTextMessage
 * and throws a NullPointerException naming the first one it cannot find. The root is also exposed
 * as supportLinLayout.
 */
package com.priralor.returnapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.priralor.returnapp.R;

public final class ActivitySupportBinding implements ViewBinding {
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final Button buttonSend;

  @NonNull
  public final EditText editTextMessage;

  @NonNull
  public final LinearLayout supportLinLayout;

  public ActivitySupportBinding(@NonNull LinearLayout root, @NonNull Button buttonSend,
      @NonNull EditText editTextMessage, @NonNull LinearLayout supportLinLayout) {
    this.root = root;
    this.buttonSend = buttonSend;
    this.editTextMessage = editTextMessage;
    this.supportLinLayout = supportLinLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static ActivitySupportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySupportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters; attachment happens separately so that bind receives
    // the inflated root.
    View root = inflater.inflate(R.layout.activity_support, parent, false);
    if (attachToParent) {
      // A true attachToParent requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySupportBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    missingId: {
      // buttonSend is checked first, so when both views are missing only its name appears in the
      // message.
      id = R.id.buttonSend;
      Button buttonSend = rootView.findViewById(id);
      if (buttonSend == null) {
        break missingId;
      }

      id = R.id.editTextMessage;
      EditText editTextMessage = rootView.findViewById(id);
      if (editTextMessage == null) {
        break missingId;
      }

      // The root doubles as supportLinLayout; this step needs no id and cannot reach the
      // missing-id path, though a root that is not a LinearLayout throws ClassCastException.
      LinearLayout supportLinLayout = (LinearLayout) rootView;

      return new ActivitySupportBinding((LinearLayout) rootView, buttonSend, editTextMessage,
          supportLinLayout);
    }
    // id holds the last value assigned before the break, which is the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
