/*
 * Tests how the main screen asks for location permission, handles a disabled GPS provider and
 * decides which fixes to keep. Permission and provider state are set through Robolectric's shadows
 * before open(null) starts the screen, because the checks run as the activity starts. The sheet
 * under test is always the latest dialog, read and clicked through the PlaceScreen helpers. The
 * last test calls isBetterLocation directly with hand-built Location objects.
 */
package com.priralor.returnapp.activities

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.provider.Settings
import com.priralor.returnapp.R
import com.priralor.returnapp.TestSupport
import com.priralor.returnapp.activities.PlaceScreen.allowLocation
import com.priralor.returnapp.activities.PlaceScreen.app
import com.priralor.returnapp.activities.PlaceScreen.click
import com.priralor.returnapp.activities.PlaceScreen.idle
import com.priralor.returnapp.activities.PlaceScreen.open
import com.priralor.returnapp.activities.PlaceScreen.sendFix
import com.priralor.returnapp.activities.PlaceScreen.sheet
import com.priralor.returnapp.activities.PlaceScreen.text
import com.priralor.returnapp.helper.isBetterLocation
import com.priralor.returnapp.repositories.DeviceLocationRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The location permission and GPS chain of LocationBaseActivity, seen from the main screen, and its fixes. */
@RunWith(RobolectricTestRunner::class)
class LocationAccessTest {
    private val fine = Manifest.permission.ACCESS_FINE_LOCATION

    @Before
    fun setUp() = TestSupport.resetProcessState()

    @Test
    fun deniedPermissionShowsSheetThatOpensAppSettings() {
        val activity = open(null).get()
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(fine in request.requestedPermissions)
        // A denial for every requested permission, fed back through the activity's own callback
        // because Robolectric doesn't answer permission requests by itself.
        val denied = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)
        assertEquals(app.getString(R.string.dialog_loc_permisson_denied_title), sheet.text(R.id.tvDialogTitle))
        assertEquals(app.getString(R.string.app_settings), sheet.text(R.id.btPos))
        sheet.click(R.id.btPos)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings intent opens the details page of this app's own package.
        assertEquals(Uri.parse("package:com.priralor.returnapp"), settings.data)
    }

    @Test
    fun afterADenialTheRationaleComesBeforeTheRequest() {
        // With the rationale flag set, the screen shows its explanation sheet first and requests
        // nothing until that sheet's positive button is clicked.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(fine, true)
        val activity = open(null).get()
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertEquals(app.getString(R.string.dialog_location_perm_rationale_title), sheet.text(R.id.tvDialogTitle))
        sheet.click(R.id.btPos)
        assertTrue(fine in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun gpsOffShowsSheetThatOpensLocationSettings() {
        // Permission is granted but the GPS provider is off, so the chain stops at the no-GPS
        // sheet.
        allowLocation(gps = false)
        val activity = open(null).get()
        assertEquals(app.getString(R.string.dialog_no_gps_title), sheet.text(R.id.tvDialogTitle))
        sheet.click(R.id.btPos)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun whileStartedOnlyBetterFixesAreKept() {
        allowLocation()
        val screen = open(null)
        // Reads the shared LiveData that the screen writes accepted fixes into.
        val stored = { DeviceLocationRepository.currentUserLocation.value?.latitude }
        sendFix(48.0, 11.0, accuracy = 5f)
        assertEquals(48.0, stored())
        // Rejected: newer, but 95 m less accurate, which is more than the 50 m allowed.
        sendFix(48.1, 11.0, accuracy = 100f, secondsLater = 1) // newer by 1 s but far less accurate
        assertEquals(48.0, stored())
        // Accepted: more than 15 s newer, which wins whatever the accuracy.
        sendFix(48.2, 11.0, accuracy = 100f, secondsLater = 20) // 20 s newer
        assertEquals(48.2, stored())
        // Once the screen is stopped it takes no more fixes, so even a fix 40 s newer leaves the
        // stored one unchanged.
        screen.pause().stop()
        sendFix(48.3, 11.0, secondsLater = 40)
        assertEquals(48.2, stored())
    }

    @Test
    fun leftBeforeTheSettingsCheckAnswers_startsNoUpdates() {
        allowLocation()
        // Stopped straight after start, before idle lets the pending location-settings check
        // answer; no updates may be started after that, so the fix below is never stored.
        Robolectric.buildActivity(MainPageActivity::class.java).create().start().stop()
        idle()
        sendFix(48.0, 11.0)
        assertNull(DeviceLocationRepository.currentUserLocation.value)
    }

    @Test
    fun betterLocationRules() {
        // Sets only the provider, the time (seconds turned into ms) and the accuracy.
        fun fix(provider: String, seconds: Int, accuracy: Float) =
            Location(provider).apply { time = seconds * 1000L; this.accuracy = accuracy }
        val old = fix("gps", 100, 20f)
        assertTrue(old.isBetterLocation(null))
        // Against old (gps, 100 s, 20 m): 116 s is 16 s newer, past 15 s; 84 s is 16 s older; 101
        // s at 60 m is 40 m worse, which is within 50 m and accepted only from the same provider;
        // 80 m is 60 m worse.
        assertEquals(listOf(true, true, false, true, false, false), listOf(
            fix("gps", 116, 500f), // over 15 s newer: taken whatever its accuracy
            fix("gps", 90, 5f), // older but more accurate
            fix("gps", 84, 5f), // over 15 s older
            fix("gps", 101, 60f), // newer, less accurate by at most 50 m, same provider
            fix("network", 101, 60f), // the same from another provider
            fix("gps", 101, 80f), // newer but over 50 m less accurate
        ).map { it.isBetterLocation(old) })
    }
}
