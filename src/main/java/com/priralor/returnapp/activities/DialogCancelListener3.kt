/*
 * Cancels the wrapped bottom sheet dialog whenever the view this listener is attached to is
 * clicked.
 */
package com.priralor.returnapp.activities

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

internal class DialogCancelListener3(private val dialog: BottomSheetDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.cancel()
    }
}
