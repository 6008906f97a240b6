/*
 * Robolectric tests of how the main screen counts launches in the "app_rater" shared preferences
 * and when it asks for a review. Each test writes the launch count and first-launch time straight
 * into those preferences, opens the screen with PlaceScreen.open, and reads the stored keys back.
 * setUp clears process state and calls allowLocation before every test, so each open starts only
 * from the values the test seeds.
 */
package com.priralor.returnapp.activities

import com.priralor.returnapp.TestSupport
import com.priralor.returnapp.activities.PlaceScreen.allowLocation
import com.priralor.returnapp.activities.PlaceScreen.app
import com.priralor.returnapp.activities.PlaceScreen.open
import com.priralor.returnapp.activities.PlaceScreen.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The main screen's launches counted by AppRater and the review flow it asks for. */
@RunWith(RobolectricTestRunner::class)
class ReviewPromptTest {
    private val rater get() = app.getSharedPreferences("app_rater", 0)
    /**
     * Three days in milliseconds: 3 × 24 × 60 × 60 × 1000 = 259,200,000.
     */
    private val threeDays = 3 * 24 * 60 * 60 * 1000L

    @Before
    fun setUp() {
        TestSupport.resetProcessState()
        allowLocation()
    }

    @Test
    fun fifthLaunchAfterThreeDaysAsksForReviewThenOnlyAfterMoreThanTenLaunches() {
        // A stored count of 4 makes the open below the fifth launch, and the first launch is dated
        // a full three days back.
        rater.edit().putLong("app_launch_count", 4).putLong("date_first_launch", System.currentTimeMillis() - threeDays).commit()
        open(null)
        // The wait ends once the fifth launch has been recorded as the one at which the review was
        // asked.
        waitUntil { rater.getLong("launch_index_last_asked", 0) == 5L }
        // With the count at 14, the next open is the 15th launch, ten after the last ask, and the
        // index must stay at 5.
        rater.edit().putLong("app_launch_count", 14).commit()
        open(null)
        assertEquals(5L, rater.getLong("launch_index_last_asked", 0))
        open(null)
        // The 16th launch, eleven after the last ask, is the one that asks again.
        waitUntil { rater.getLong("launch_index_last_asked", 0) == 16L }
    }

    @Test
    fun launchesAreCountedAndNoPromptWithinThreeDaysOfTheFirst() {
        open(null)
        assertEquals(1L, rater.getLong("app_launch_count", 0))
        val first = rater.getLong("date_first_launch", 0)
        // The first launch is moved back by 60,000 ms less than three days, so the tenth launch
        // below still falls within three days and records no ask.
        rater.edit().putLong("app_launch_count", 9).putLong("date_first_launch", first - threeDays + 60_000).commit()
        open(null)
        assertEquals(10L, rater.getLong("app_launch_count", 0))
        assertFalse(rater.contains("launch_index_last_asked"))
    }
}
