/*
 * Click listener whose only action is to cancel the bottom sheet dialog it was built with.
 */
package com.priralor.returnapp.activities

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

internal class DialogCancelListener5(private val dialog: BottomSheetDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.cancel()
    }
}
