/*
 * Cancels its bottom sheet dialog on any click; the location dialogs attach it to their negative
 * buttons.
 */
package com.priralor.returnapp.activities

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

internal class DialogCancelListener(private val dialog: BottomSheetDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.cancel()
    }
}
