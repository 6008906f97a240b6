/*
 * Tests the distance screen reached from the main screen's distance chip, and how distances are
 * formatted in metric and US units. setUp resets process state, grants location and stores one
 * place, so open("Car") finds it shown; each test then sends fixes through the PlaceScreen helpers
 * and reads the displayed text. Some tests change the default locale, which is process-wide, so
 * restoreLocale puts it back after every test.
 */
package com.priralor.returnapp.activities

import android.preference.PreferenceManager
import com.google.android.gms.maps.model.LatLng
import com.priralor.returnapp.R
import com.priralor.returnapp.TestSupport
import com.priralor.returnapp.activities.PlaceScreen.allowLocation
import com.priralor.returnapp.activities.PlaceScreen.app
import com.priralor.returnapp.activities.PlaceScreen.click
import com.priralor.returnapp.activities.PlaceScreen.held
import com.priralor.returnapp.activities.PlaceScreen.idle
import com.priralor.returnapp.activities.PlaceScreen.map
import com.priralor.returnapp.activities.PlaceScreen.open
import com.priralor.returnapp.activities.PlaceScreen.sendFix
import com.priralor.returnapp.activities.PlaceScreen.snackbarText
import com.priralor.returnapp.activities.PlaceScreen.storePlace
import com.priralor.returnapp.activities.PlaceScreen.text
import com.priralor.returnapp.activities.PlaceScreen.waitUntil
import com.priralor.returnapp.db.entity.LocationItem
import com.priralor.returnapp.helper.Util
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale

/** The distance screen opened from the distance chip, and the unit rules it shows the distance by. */
@RunWith(RobolectricTestRunner::class)
class DistanceScreenTest {
    /**
     * Captured when the test instance is built, before any test changes it.
     */
    private val locale = Locale.getDefault()

    @Before
    fun setUp() {
        TestSupport.resetProcessState()
        allowLocation()
        storePlace(LocationItem("Car", null, 48.0, 11.0, "Old Road 1", 1000L))
    }

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    /** Opens the distance screen from the main screen's chip with the user 0.01° north of the place. */
    private fun openDistanceScreen(): LinearDistanceNavigationActivity {
        // The fix is sent only after the sheet shows the place; without a fix the chip starts
        // nothing, as distanceChipWithoutFixShowsWaitingSnackbar shows.
        val main = open("Car").get()
        sendFix(48.01, 11.0)
        main.click(R.id.chBSDistance)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(LinearDistanceNavigationActivity::class.java.name, intent.component!!.className)
        // Robolectric only records the started intent, so the distance screen is built from it by
        // hand; idle lets its first map and text updates run.
        return Robolectric.buildActivity(LinearDistanceNavigationActivity::class.java, intent).setup().get().also { idle() }
    }

    @Test
    fun distanceScreenShowsPlaceUserLineAndDistanceUpdatedByFixes() {
        Locale.setDefault(Locale.GERMANY)
        val screen = openDistanceScreen()
        assertEquals("Car", screen.supportActionBar!!.subtitle)
        val map = screen.map(R.id.map_linear_navigation).held
        assertEquals(listOf(LatLng(48.0, 11.0), LatLng(48.01, 11.0)), map.markers.map { it.position })
        assertEquals(listOf(LatLng(48.01, 11.0), LatLng(48.0, 11.0)), map.polylines.single().points)
        // 0.01° of latitude is about 1.11 km, above the 1000 m threshold, so it is shown in km
        // with two decimals.
        assertEquals("1.11 km", screen.text(R.id.distanceInM))

        sendFix(48.004, 11.0, secondsLater = 20)
        // The place is now 0.006° away, about 445 m, under 1000 m, so whole metres are shown;
        // secondsLater makes this fix newer than the first, so it is kept.
        assertEquals("445 m", screen.text(R.id.distanceInM))

        shadowOf(screen).clickMenuItem(R.id.opt_settings)
        assertEquals(PreferenceActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun unitSettingWinsOverLocaleWhichDecidesOnAutomatic() {
        Locale.setDefault(Locale.US)
        // Under Locale.US with no unit preference, 1.11 km becomes 0.69 mi (1110 m / 1609.344 ≈
        // 0.69).
        assertEquals("0.69 mi", openDistanceScreen().text(R.id.distanceInM))
        // commit writes synchronously, so the screen opened next already reads the kilometre
        // setting.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(app.getString(R.string.pref_key_unit_of_length), app.getString(R.string.pref_unit_of_length_kilometer_value)).commit()
        assertEquals("1.11 km", openDistanceScreen().text(R.id.distanceInM))
    }

    @Test
    fun distanceChipWithoutFixShowsWaitingSnackbar() {
        val main = open("Car").get()
        main.click(R.id.chBSDistance)
        // With no fix yet the chip starts no activity and explains itself in a snackbar instead.
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals(app.getString(R.string.toast_waiting_for_signal_title), main.snackbarText())
    }

    @Test
    fun unitThresholds() {
        // Metric switches to km only above 1000 m, so exactly 1000 stays "1000 m"; US switches
        // from feet to miles between 30 and 31 m, 30 m being about 98 ft and 31 m about 0.019,
        // shown as 0.02 mi.
        assertEquals(listOf("1000 m", "1.00 km", "98 ft", "0.02 mi"),
            listOf(Util.metersToUsableStringMetric(1000f), Util.metersToUsableStringMetric(1001f),
                Util.metersToUsableStringUs(30f), Util.metersToUsableStringUs(31f)))
    }
}
