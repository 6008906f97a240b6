/*
 * A function object that returns a new Handler on the main thread's looper at each call.
 */
package com.priralor.returnapp.activities

import android.os.Handler
import android.os.Looper

internal object MainLooperHandlerProvider : () -> Handler {
    override fun invoke(): Handler {
        return Handler(Looper.getMainLooper())
    }
}
