/*
 * Robolectric tests of the auto-save service as started by a Bluetooth disconnect, plus top-level
 * helpers that the activity recognition tests reuse. A test sets the settings, permissions and a
 * geocoder address, then sends the disconnect broadcast and idles the main looper so the receiver
 * runs. It builds the service from the intent the app started, sends a GPS fix once the service
 * listens, and waits for the service to stop itself. Assertions then read posted notifications,
 * stored places and the stored device action (1 ignore, 2 ask, 3 save without asking).
 * Notification actions are tapped by sending their PendingIntents, and the resulting start is run
 * with startedService again.
 */
package com.priralor.returnapp

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.priralor.returnapp.activities.MainPageActivity
import com.priralor.returnapp.db.entity.LocationItem
import com.priralor.returnapp.repositories.BluetoothDevicesRepository
import com.priralor.returnapp.repositories.LocationItemsRepository
import com.priralor.returnapp.services.AutoSaveService
import com.priralor.returnapp.standins.ShadowGeocoder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.time.Duration
import java.util.Locale

// Shared with BootAndActivityRecognitionTest: the state a user sets up, and what the app shows or stores.
internal val app: Application get() = RuntimeEnvironment.getApplication()
/**
 * A getter, so each read reaches the NotificationManager of the application Robolectric set up for
 * the current test.
 */
internal val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
internal val locationManager get() = app.getSystemService(LocationManager::class.java)

/**
 * The service finishes its work asynchronously, so checks poll for up to 10 seconds instead of
 * reading once.
 */
internal fun waitFor(condition: () -> Boolean) = TestSupport.waitUntil(seconds = 10, condition = condition)

/**
 * Every flag is written, and a flag left out is written as false, so each call replaces the
 * earlier set. For example, setUpAutoSave(activityRecognition = true) turns Bluetooth saving off.
 * commit makes the values readable before the next broadcast.
 */
internal fun setUpAutoSave(autoSave: Boolean = true, bluetooth: Boolean = false, activityRecognition: Boolean = false) {
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putBoolean(app.getString(R.string.pref_key_auto_save_location), autoSave)
        .putBoolean(app.getString(R.string.pref_key_use_bluetooth_disconnect), bluetooth)
        .putBoolean(app.getString(R.string.pref_key_use_activity_recognition), activityRecognition).commit()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    ShadowGeocoder.addAddress(Address(Locale.GERMANY).apply {
        latitude = 52.5163; longitude = 13.3777; thoroughfare = "Pariser Platz"; subThoroughfare = "1"
        postalCode = "10117"; locality = "Berlin"
    })
}

/**
 * The address as the service's notifications and stored places show it: street and number, a line
 * break, then postal code and locality.
 */
internal const val ADDRESS = "Pariser Platz 1\n10117 Berlin"

/** Starts the service as Android does with the intent the app sent last (null: none was sent). */
internal fun startedService() = shadowOf(app).nextStartedService?.let {
    // Fails the test if the app started anything other than AutoSaveService.
    assertEquals(AutoSaveService::class.java.name, it.component!!.className)
    // Runs create, then onStartCommand with flags 0 and start id 1, as the system does for a first
    // start.
    Robolectric.buildService(AutoSaveService::class.java, it).create().startCommand(0, 1).get()
}

/** A GPS fix near the address, [ageMs] old, once the service listens for fixes. */
internal fun sendFix(accuracy: Float = 8f, ageMs: Long = 0) {
    // Listeners only get simulated fixes once they are registered, so the fix waits until the
    // service has asked GPS for updates.
    waitFor { shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty() }
    shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 52.5162; longitude = 13.3778; this.accuracy = accuracy
        // Both clocks are backdated by ageMs so the service can see the fix's age; 6000 ms becomes
        // 6_000_000_000 ns on the realtime clock.
        time = System.currentTimeMillis() - ageMs
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - ageMs * 1_000_000
    })
}

/**
 * Done means the service called stopSelf; a stop from outside would not count.
 */
internal fun finished(service: AutoSaveService) = waitFor { shadowOf(service).isStoppedBySelf }

/**
 * Null once the service or the main screen has cancelled it.
 */
internal fun shown(id: Int = AutoSaveService.NOTIF_ID_BT_SAVED_LOCATION): Notification? = notifications.getNotification(id)

/** Title, text, long text and action titles of a notification. */
internal fun Notification.seen() = listOf(extras.getCharSequence(Notification.EXTRA_TITLE),
    extras.getCharSequence(Notification.EXTRA_TEXT), extras.getCharSequence(Notification.EXTRA_BIG_TEXT)).map { it.toString() } +
        actions.orEmpty().map { it.title.toString() }

/** Taps the action: its PendingIntent starts the service, as Android does. */
internal fun tap(notification: Notification, title: String) =
    notification.actions.single { it.title == title }.actionIntent.send()

/**
 * Takes the first value the repository's flow emits, which is the table as it is now.
 */
internal fun places(): List<LocationItem> = runBlocking { LocationItemsRepository(app).allLocationItems.first() }

@RunWith(RobolectricTestRunner::class)
class AutoSaveServiceTest {
    private val device by lazy { ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC").also { shadowOf(it).setName("My Car") } }
    private val devices by lazy { BluetoothDevicesRepository(app) }

    @Before
    fun setUp() {
        TestSupport.resetProcessState()
        setUpAutoSave(bluetooth = true)
    }

    /**
     * With a null device the extra is left out. Idling runs the receiver, so the return value is
     * the service it started, or null if it started none.
     */
    private fun disconnect(btDevice: BluetoothDevice? = device): AutoSaveService? {
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).apply {
            if (btDevice != null) putExtra(BluetoothDevice.EXTRA_DEVICE, btDevice)
        })
        shadowOf(Looper.getMainLooper()).idle()
        return startedService()
    }

    /**
     * join returns only after the save on the other thread has finished, so the row exists before
     * the next disconnect.
     */
    private fun storeDevice(ignored: Int) = Thread {
        devices.saveNewBtDevice(com.priralor.returnapp.db.entity.BluetoothDevice("My Car", device.address, 0, ignored, 0))
    }.apply { start() }.join()

    /**
     * Exactly one device must be stored, under the name the broadcast device reports; the result
     * is its stored action.
     */
    private fun storedChoice() = runBlocking { devices.allBtDevices.first() }.single().run { assertEquals("My Car", name); ignored }

    @Test
    fun newDeviceDisconnects_storedAsAskBefore_andAsksHaveYouJustParked() {
        val service = disconnect()!!
        // The service must be in the foreground with its persistent notification before the fix
        // arrives.
        waitFor { shadowOf(service).lastForegroundNotificationId == AutoSaveService.NOTIF_ID_PERSISTENT_SERVICE }
        sendFix()
        finished(service)
        assertEquals(listOf("Have you just parked?", "My Car disconnected",
            "My Car disconnected. Save your position? \"$ADDRESS\" You can ignore this device.", "Save", "Ignore device"),
            shown()!!.seen())
        // A device seen for the first time is stored as 2, ask before saving.
        assertEquals(2, storedChoice())
        // Nothing is saved until the user taps Save.
        assertTrue(places().isEmpty())
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun saveWithoutAsking_savesPlaceNamedAfterDevice_andPostsSaved() {
        storeDevice(3)
        val before = System.currentTimeMillis()
        // The fix follows the start at once; sendFix itself waits for the GPS request.
        finished(disconnect()!!.also { sendFix() })
        val place = places().single()
        assertEquals(listOf("My Car", ADDRESS, 52.5162, 13.3778), listOf(place.name, place.address, place.latitude, place.longitude))
        // The place's time comes from the moment of saving, after before was read.
        assertTrue(place.time >= before)
        assertEquals(listOf("Place saved", "Saved when My Car disconnected",
            "Your position was saved when My Car disconnected. \"$ADDRESS\"", "Show", "Delete"), shown()!!.seen())
    }

    @Test
    fun saveAndIgnoreDeviceActions() {
        finished(disconnect()!!.also { sendFix() })
        // The tap starts the service again, and the next line runs that start.
        tap(shown()!!, "Save")
        finished(startedService()!!)
        val place = places().single()
        assertEquals(listOf("My Car", ADDRESS, 52.5162, 13.3778), listOf(place.name, place.address, place.latitude, place.longitude))
        // The handled notification has been cancelled.
        assertNull(shown())

        // The device is still stored as 2, so the second disconnect asks again.
        finished(disconnect()!!.also { sendFix() })
        tap(shown()!!, "Ignore device")
        finished(startedService()!!)
        assertEquals(1, storedChoice())
        assertNull(shown())
        // The next disconnect of that device ends at once.
        finished(disconnect()!!)
        // No notification remains: earlier ones were cancelled and the ignored device posts none.
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun showAndDeleteActions() {
        storeDevice(3)
        finished(disconnect()!!.also { sendFix() })
        tap(shown()!!, "Show")
        // Show starts the main screen; it is built from that intent and must open the saved place
        // in its sheet.
        val screen = Robolectric.buildActivity(MainPageActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        waitFor { screen.get().findViewById<TextView>(R.id.tvBSLocationName).text == "My Car" }
        // Opening the place cleared the saved notice.
        assertNull(shown())
        screen.pause().stop().destroy()
        val shownPlace = places().single()

        finished(disconnect()!!.also { sendFix() })
        tap(shown()!!, "Delete")
        finished(startedService()!!)
        // Each disconnect with action 3 saves a new place, so Delete removes only the second one
        // and leaves the first.
        assertEquals(listOf(shownPlace.id), places().map { it.id })
        assertNull(shown())
    }

    @Test
    fun ignoredDeviceAndClassZeroDevice_endWithNothingPosted() {
        storeDevice(1)
        val ignored = disconnect()!!
        finished(ignored)
        // The service leaves the foreground even when it did nothing.
        assertTrue(shadowOf(ignored).isForegroundStopped)

        val classZero = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:DD")
        // setDataPosition(0) rewinds the parcel, so createFromParcel reads back the class value 0
        // just written.
        shadowOf(classZero).setBluetoothClass(Parcel.obtain().run { writeInt(0); setDataPosition(0); BluetoothClass.CREATOR.createFromParcel(this) })
        finished(disconnect(classZero)!!)
        assertTrue(notifications.allNotifications.isEmpty())
        // Only the first device is stored; the class 0 device was not added.
        assertEquals(1, runBlocking { devices.allBtDevices.first() }.size)
    }

    @Test
    fun noBackgroundLocationOrGpsOff_postFailureNotification() {
        // Only background location is denied; the foreground permissions and GPS stay as
        // setUpAutoSave left them.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        finished(disconnect()!!)
        val failure = AutoSaveService.NOTIF_ID_NO_PERMISSION_OR_GPS
        assertEquals(listOf("Position not saved", "Location access is missing", "My Car disconnected, but location " +
                "access is missing. You can save it in the app. You can ignore this device.", "Add manually", "Ignore device"),
            shown(failure)!!.seen())
        // A tap opens the main screen, which clears the notice.
        shown(failure)!!.contentIntent.send()
        Robolectric.buildActivity(MainPageActivity::class.java, shadowOf(app).nextStartedActivity).setup().pause().stop().destroy()
        assertNull(shown(failure))

        // A device that saves without asking is not offered to be ignored.
        runBlocking { devices.updateBtDevice(devices.allBtDevices.first().single().apply { ignored = 3 }) }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // Permission is back and GPS is off, so the second notice has to be the GPS one.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        finished(disconnect()!!)
        assertEquals(listOf("Position not saved", "Turn on GPS to save positions", "My Car disconnected, but GPS is off. " +
                "You can save it in the app. You can ignore this device.", "Add manually"), shown(failure)!!.seen())
        assertTrue(places().isEmpty())
    }

    @Test
    fun noAccurateFreshFixWithin25s_postsNoSignal() {
        val service = disconnect()!!
        // A fix 6 s old; no place is saved from it.
        sendFix(ageMs = 6000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // A fresh fix with an accuracy of 200 m; no place is saved from it either.
        sendFix(accuracy = 200f)
        // This is 1 s plus 23 s, so 24 s have passed and no failure is posted yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(23))
        assertNull(shown(AutoSaveService.NOTIF_ID_NO_PERMISSION_OR_GPS))
        // At 25 s the service gives up and posts the weak signal notice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("Position not saved", "GPS signal too weak",
            "The device disconnected, but the GPS signal was too weak. You can save it in the app.", "Add manually", "Ignore device"),
            shown(AutoSaveService.NOTIF_ID_NO_PERMISSION_OR_GPS)!!.seen())
        assertTrue(shadowOf(service).isForegroundStopped)
        // The service's GPS request is removed, so it stops listening.
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    fun disconnectWithoutDevice_orAutoSaveOff_startsNothing() {
        // A broadcast without a device starts nothing.
        assertNull(disconnect(null))
        // With auto-save off, a known device starts nothing.
        setUpAutoSave(autoSave = false, bluetooth = true)
        assertNull(disconnect())
        // Auto-save is on but only activity recognition is chosen, so Bluetooth is off and a
        // disconnect starts nothing.
        setUpAutoSave(activityRecognition = true)
        assertNull(disconnect())
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
