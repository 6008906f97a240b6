/*
 * Reacts to activity-transition broadcasts from Google Play services activity recognition. For
 * each transition event it starts AutoSaveService in the foreground when the user leaves a vehicle
 * and the activity-recognition auto-save preference is on, and it logs every event. The companion
 * builds the PendingIntent that callers register with the recognition API, and the action set
 * there routes results back to this receiver.
 */
package com.priralor.returnapp.broadcastReceivers

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.location.ActivityTransition.ACTIVITY_TRANSITION_ENTER
import com.google.android.gms.location.ActivityTransition.ACTIVITY_TRANSITION_EXIT
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.priralor.returnapp.helper.Preferences
import com.priralor.returnapp.services.AutoSaveService

class ActivityRecognitionBcReceiver : BroadcastReceiver() {
    private val logTag = "com.priralor.returnapp.broadcastReceivers.ActivityRecognitionBcReceiver"

    override fun onReceive(context: Context?, intent: Intent) {
        Log.d(logTag, "onReceive")
        // Without a Context neither the preferences nor the service can be reached, so the
        // broadcast is dropped.
        if (context == null)
            return

        val preferences = Preferences(context)

        when {
            // Intents without transition data fall through the when and do nothing.
            ActivityTransitionResult.hasResult(intent) -> {
                // hasResult was just checked, so extractResult is expected to return a result
                // here.
                val result = ActivityTransitionResult.extractResult(intent)!!
                for (event in result.transitionEvents) {
                    // The preference is read again for each event, so a batch holding several
                    // vehicle exits starts the service once per exit.
                    if (preferences.isAutoSaveAcRecEnabled) {
                        // Only the IN_VEHICLE plus EXIT pair triggers a save, as when a drive
                        // ends. Entering a vehicle or leaving WALKING is only logged.
                        if ((event.activityType == DetectedActivity.IN_VEHICLE)
                            && (event.transitionType == ACTIVITY_TRANSITION_EXIT)
                        ) {
                            ContextCompat.startForegroundService(
                                context, AutoSaveService.createStartFromActivityRecognition(
                                    context,
                                    event.activityType
                                )
                            )
                        }
                    }


                    // Logging
                    val info =
                        "Transition: " + activityTypeName(event.activityType) + " (" + transitionTypeName(
                            event.transitionType
                        ) + ")"
                    Log.d(logTag, info)
                }
            }
        }
    }

    /**
     * Only the four types listed get readable log names. Any other type, such as RUNNING, logs as
     * UNKNOWN.
     */
    private fun activityTypeName(activity: Int): String = when (activity) {
        DetectedActivity.IN_VEHICLE -> "IN_VEHICLE"
        DetectedActivity.ON_BICYCLE -> "ON_BICYCLE"
        DetectedActivity.WALKING -> "WALKING"
        DetectedActivity.STILL -> "STILL"
        else -> "UNKNOWN"
    }

    private fun transitionTypeName(transitionType: Int): String = when (transitionType) {
        ACTIVITY_TRANSITION_ENTER -> "ENTER"
        ACTIVITY_TRANSITION_EXIT -> "EXIT"
        else -> "UNKNOWN"
    }

    companion object {
        val RECEIVER_ACTION = "com.priralor.returnapp.DetectedActivityReceiver"

        /**
         * Gets a PendingIntent to be sent for each activity detected.
         */
        fun createActRecPendingIntent(context: Context): PendingIntent {
            val intent = Intent(context.applicationContext, ActivityRecognitionBcReceiver::class.java)
            intent.setAction(RECEIVER_ACTION)
            // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls return the same
            // matching PendingIntent with its extras updated, so registering again reuses it
            // instead of adding another.
            return PendingIntent.getBroadcast(context.applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }
}
