/*
 * Cancels its bottom sheet dialog whenever the view it is attached to is clicked.
 */
package com.priralor.returnapp.activities

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

class RationaleCancelListener(val dialog: BottomSheetDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.cancel()
    }
}
