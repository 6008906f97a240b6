/*
 * After boot, registers activity recognition again when its auto-save preference is on, because
 * transition registrations are lost on a restart.
 */
package com.priralor.returnapp.broadcastReceivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.priralor.returnapp.helper.ActivityRecognitionHelper
import com.priralor.returnapp.helper.Preferences
import com.priralor.returnapp.helper.Util

class BootCompleteBcReceiver : BroadcastReceiver() {
    private val logTag = "com.priralor.returnapp.broadcastReceivers.BootCompleteBcReceiver"

    override fun onReceive(context: Context, intent: Intent?) {
        Log.d(logTag, "onReceive Boot Broadcast")

        val preferences = Preferences(context)

        // Both checks must pass. If the permission is missing, registration is skipped quietly
        // instead of being attempted.
        if (preferences.isAutoSaveAcRecEnabled && Util.hasActivityRecognitionPermission(context)) {
            Log.d(logTag, "AC REC auto save enabled -> register ac recognition receiver")
            // The callback only logs, so a failed start is not retried here.
            ActivityRecognitionHelper.start(context, {
                Log.d(logTag, "starting activity recognition failed")
            })
        }
    }
}
