package com.priralor.returnapp.activities

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Closes the dialog. cancel also fires any cancel listener set on it.
 */
class DialogCancelListener(val dialog: BottomSheetDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.cancel()
    }
}
