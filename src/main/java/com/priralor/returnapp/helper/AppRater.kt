/*
 * Counts app launches in the `app_rater` preferences and records the time of the first launch.
 * Once there have been at least 5 launches and 3 days have passed, it requests a Play in-app
 * review flow. The completion listener shows the review only if the user was never asked, or if
 * more than 10 launches have passed since the last ask. `appLaunched` must run first, because it
 * sets the shared `launchCount` that the listener reads.
 */
package com.priralor.returnapp.helper

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences

import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

object AppRater {
    /**
     * An in-memory copy of the stored launch count; it stays 0 until `appLaunched` has run in this
     * process.
     */
    private var launchCount: Long = 0

    fun promptReview(
        mContext: Context,
        prefs: SharedPreferences,
        editor: SharedPreferences.Editor
    ) {
        // The context must be an `Activity`; any other context makes this cast throw.
        val reviewManager = ReviewManagerFactory.create(mContext as Activity)
        val task: Task<ReviewInfo> = reviewManager.requestReviewFlow()
        task.addOnCompleteListener(
            ReviewCompleteListener(
                prefs, editor, reviewManager, mContext
            )
        )
    }

    class ReviewCompleteListener(
        private val prefs: SharedPreferences,
        private val editor: SharedPreferences.Editor,
        private val manager: ReviewManager,
        private val context: Context
    ) :
        OnCompleteListener<ReviewInfo> {
        override fun onComplete(task: Task<ReviewInfo>) {
            if (task.isSuccessful) {
                val result: ReviewInfo? = task.result
                val lastAsked = prefs.getLong("launch_index_last_asked", 0)

                // For example, if the user was last asked at launch 6, launch 17 gives 11 > 10 and
                // prompts again, while launch 16 gives 10 and does not.
                if(result != null && (lastAsked == 0L || (launchCount - lastAsked) > 10)) {
                    // The launch index is stored before the flow is shown, so the 10-launch gap
                    // counts from this ask whatever the user does in the dialog.
                    editor.putLong("launch_index_last_asked", launchCount)
                    editor.commit()
                    manager.launchReviewFlow(context as Activity, result)
                }

            }
        }
    }

    fun appLaunched(mContext: Context) {
        val prefs = mContext.getSharedPreferences("app_rater", Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = prefs.edit()

        // Increment launch counter
        launchCount = prefs.getLong("app_launch_count", 0) + 1
        editor.putLong("app_launch_count", launchCount)

        // Get date of first launch
        var dateFirstLaunch = prefs.getLong("date_first_launch", 0)
        if (dateFirstLaunch == 0L) {
            dateFirstLaunch = System.currentTimeMillis()
            editor.putLong("date_first_launch", dateFirstLaunch)
        }

        // Wait at least n days before opening
        if (launchCount >= 5) {
            // 3 * 24 * 60 * 60 * 1000 equals 259,200,000 ms, which still fits in an `Int` before
            // it is added to the `Long`.
            if (System.currentTimeMillis() >= dateFirstLaunch +
                3 * 24 * 60 * 60 * 1000
            ) { //replace 3 with number of days
                promptReview(mContext, prefs, editor)
            }
        }
        // Persists the incremented count and the first-launch time; the review listener writes
        // later through this same editor.
        editor.apply()
    }
}
