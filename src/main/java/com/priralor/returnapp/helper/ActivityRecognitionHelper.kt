/*
 * Registers for activity transition updates and removes them again, covering only exits from
 * in-vehicle and on-bicycle. `start` first registers the single shared `receiver` with
 * `LocalBroadcastManager` for `RECEIVER_ACTION`. It then asks the Activity Recognition client to
 * deliver transitions to the `PendingIntent` built by `ActivityRecognitionBcReceiver`. `stop`
 * undoes both steps in the same order, using that same receiver instance. The client calls finish
 * asynchronously: the listener classes only log, except the registration failure listener, which
 * also runs the caller's callback.
 */
package com.priralor.returnapp.helper

import android.content.Context
import android.content.IntentFilter
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.priralor.returnapp.broadcastReceivers.ActivityRecognitionBcReceiver

// Registers and unregisters activity transition updates of the Activity Recognition API
// (in vehicle, on bicycle) with a callback in ActivityRecognitionBcReceiver.
object ActivityRecognitionHelper {
    private const val TAG = "com.priralor.returnapp.helper.ActivityRecognitionHelper"
    /** The one local receiver, so stop unregisters the instance start registered. */
    private val receiver = ActivityRecognitionBcReceiver()

    /** Creates a basic request object of type ActivityTransitionRequest. */
    fun buildTransitionRequest(): ActivityTransitionRequest {
        Log.d(TAG, "configureActivityTransitions")
        // Each added `ActivityTransition` pairs an activity type with a transition kind, and the
        // request below wraps the whole list.
        val transitions = mutableListOf<ActivityTransition>()

        // all activities the app is supposed to get updated about
        transitions +=
            ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build()

        // Both entries use `ACTIVITY_TRANSITION_EXIT`, so no events are requested for entering a
        // vehicle or starting to cycle.
        transitions +=
            ActivityTransition.Builder()
                .setActivityType(DetectedActivity.ON_BICYCLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build()
        return ActivityTransitionRequest(transitions)
    }

    /** Registers the ActivityTransition api with a callback in ActivityRecognitionBcReceiver. */
    fun start(context: Context, failCallback: () -> Unit) {
        Log.d(TAG, "start")

        // The local receiver is registered before updates are requested, so it is already
        // listening for `RECEIVER_ACTION` when the first transition can arrive.
        LocalBroadcastManager.getInstance(context)
            .registerReceiver(
                receiver,
                IntentFilter(ActivityRecognitionBcReceiver.RECEIVER_ACTION)
            )

        // The task completes later on its own, so `start` returns before it is known whether
        // registration worked.
        val task: Task<Void> =
            ActivityRecognition.getClient(context)
                .requestActivityTransitionUpdates(
                    buildTransitionRequest(),
                    ActivityRecognitionBcReceiver.createActRecPendingIntent(context)
                )

        task.addOnSuccessListener(RegisterSuccessListener)
        // `failCallback` runs only when the client reports a failure; on success the caller gets
        // no signal beyond the log.
        task.addOnFailureListener(RegisterFailureListener(failCallback))

    }

    /** Cancels the registration. */
    fun stop(context: Context) {
        Log.d(TAG, "stop")

        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
        // Removal matches registrations by `PendingIntent`, so it relies on
        // `createActRecPendingIntent` producing one equal to the intent passed in `start`.
        ActivityRecognition.getClient(context).removeActivityTransitionUpdates(
            ActivityRecognitionBcReceiver.createActRecPendingIntent(
                context
            )
        )
            .addOnSuccessListener(UnregisterSuccessListener)
            .addOnFailureListener(UnregisterFailureListener)
    }

    object RegisterSuccessListener : OnSuccessListener<Void> {
        override fun onSuccess(v: Void?) {
            Log.d(TAG, "Transitions Api registered with success")
        }

    }

    /**
     * A class rather than an object, because each `start` call supplies its own callback to hold.
     */
    class RegisterFailureListener(private val callback: () -> Unit) : OnFailureListener {
        override fun onFailure(e: Exception) {
            Log.d(TAG, "Transitions Api could NOT be registered ${e.localizedMessage}")
            callback()
        }
    }

    object UnregisterFailureListener : OnFailureListener {
        override fun onFailure(e: Exception) {
            Log.d(TAG, "ActivityTransitions could not be unregistered: $e")
        }
    }

    object UnregisterSuccessListener : OnSuccessListener<Void> {
        override fun onSuccess(v: Void?) {
            Log.d(TAG, "ActivityTransitions successfully unregistered.")
        }

    }
}
