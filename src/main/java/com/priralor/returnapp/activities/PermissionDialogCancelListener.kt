/*
 * Click listener that cancels the bottom sheet dialog passed to its constructor.
 */
package com.priralor.returnapp.activities

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

class PermissionDialogCancelListener(val dialog: BottomSheetDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.cancel()
    }
}
