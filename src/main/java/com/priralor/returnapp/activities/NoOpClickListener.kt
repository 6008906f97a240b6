/*
 * A click listener that does nothing, for views that need one but should ignore taps.
 */
package com.priralor.returnapp.activities

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        // Nothing
    }
}
