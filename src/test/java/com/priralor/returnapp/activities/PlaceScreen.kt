/*
 * Helpers for driving MainPageActivity in Robolectric tests: storing and reading places through
 * the Room DAO, granting location and feeding GPS fixes, starting the screen, and reading or
 * clicking views in the activity, in the latest dialog and in snackbars. Each action that triggers
 * UI work idles the main looper afterwards, so its effects are visible to the next assertion;
 * waits for background work go through TestSupport.waitUntil. The database is reached through a
 * getter every time, because resetProcessState drops its singleton between tests.
 */
package com.priralor.returnapp.activities

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.priralor.returnapp.R
import com.priralor.returnapp.TestSupport
import com.priralor.returnapp.db.LocationItemDatabase
import com.priralor.returnapp.db.entity.LocationItem
import com.priralor.returnapp.helper.Preferences
import com.priralor.returnapp.standins.ShadowGoogleMap
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog

/** Drives the main screen for the tests of the place jobs: stored places, fixes, the map, sheets and snackbars. */
object PlaceScreen {
    val app get() = RuntimeEnvironment.getApplication()
    private val dao get() = LocationItemDatabase.getInstance(app)!!.locationItemDao()

    /** Stores the place as the last opened one (so the main screen shows it at start); returns its id. */
    fun storePlace(item: LocationItem): Int =
        runBlocking { dao.insert(item) }.toInt().also { Preferences(app).saveLastLocationId(it) }

    /**
     * The non-null assertion requires the id to belong to a stored row.
     */
    fun stored(id: Int) = runBlocking { dao.getLocationItemById(id) }!!

    fun waitUntil(condition: () -> Boolean) = TestSupport.waitUntil(condition = condition)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun allowLocation(gps: Boolean = true) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The gps flag switches only the GPS provider, which is what produces the no-GPS sheet.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, gps)
    }

    /** A GPS fix [secondsLater] after now, delivered by the LocationManager. */
    fun sendFix(lat: Double, lng: Double, accuracy: Float = 5f, secondsLater: Int = 0) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; this.accuracy = accuracy
            // Both clocks move forward, so the fix counts as newer by wall time and by elapsed
            // realtime alike; with secondsLater = 20 the time grows by 20_000 ms and
            // elapsedRealtimeNanos by 20_000_000_000.
            time = System.currentTimeMillis() + secondsLater * 1000L
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() + secondsLater * 1_000_000_000L
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        // Idling delivers the fix to listeners on the main thread before this returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts the main screen and waits until the bottom sheet shows [name] (null: no place to wait for). */
    fun open(name: String?, intent: Intent? = null): ActivityController<MainPageActivity> =
        Robolectric.buildActivity(MainPageActivity::class.java, intent).setup().also { controller ->
            waitUntil { name == null || controller.get().text(R.id.tvBSLocationName) == name }
        }

    fun FragmentActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    fun FragmentActivity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    fun FragmentActivity.map(id: Int): GoogleMap {
        var map: GoogleMap? = null
        (supportFragmentManager.findFragmentById(id) as SupportMapFragment).getMapAsync { map = it }
        waitUntil { map != null }
        return map!!
    }

    /** What the stand-in map holds: markers, circles, lines. */
    val GoogleMap.held: ShadowGoogleMap get() = Shadow.extract(this)

    /** The bottom sheet dialog shown last, with its title and the texts of its buttons. */
    val sheet: Dialog get() = ShadowDialog.getLatestDialog()!!

    fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    fun Dialog.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    /** The text of the snackbar shown last in the activity's view tree, or null. */
    fun FragmentActivity.snackbarText(): String? =
        window.decorView.findViewsWithId(com.google.android.material.R.id.snackbar_text).lastOrNull()?.let { (it as TextView).text.toString() }

    fun FragmentActivity.clickSnackbarAction() {
        window.decorView.findViewsWithId(com.google.android.material.R.id.snackbar_action).last().performClick()
        idle()
    }

    private fun View.findViewsWithId(id: Int): List<View> =
        if (this is android.view.ViewGroup) (0 until childCount).flatMap { getChildAt(it).findViewsWithId(id) } + listOfNotNull(takeIf { it.id == id })
        else listOfNotNull(takeIf { it.id == id })
}
