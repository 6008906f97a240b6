/*
 * Robolectric tests of the auto-save settings screen reached from the settings activity, and of
 * the Bluetooth devices list. Each test grants or withholds location and activity-recognition
 * permissions through Robolectric's shadows, then opens the screen with openAutoSave. It clicks
 * rows through the Screens.kt helpers and answers permission requests with
 * answerPermissionRequest. Whether activity transitions are registered is read back through
 * ShadowActivityRecognition, whose sendTransitions broadcasts only to registered PendingIntents.
 * openAutoSave sets settings and screen, so it must run before the preference getters or
 * answerPermissionRequest are used.
 */
package com.priralor.returnapp.settings

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.DetectedActivity
import com.google.android.material.chip.Chip
import com.priralor.returnapp.R
import com.priralor.returnapp.TestSupport
import com.priralor.returnapp.activities.BtDevicePrefActivity
import com.priralor.returnapp.activities.PreferenceActivity
import com.priralor.returnapp.broadcastReceivers.ActivityRecognitionBcReceiver
import com.priralor.returnapp.db.entity.BluetoothDevice
import com.priralor.returnapp.fragments.PrefFragmentAutoSaving
import com.priralor.returnapp.helper.RadioButtonPreference
import com.priralor.returnapp.repositories.BluetoothDevicesRepository
import com.priralor.returnapp.standins.ShadowActivityRecognition
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import kotlin.concurrent.thread

/** The auto-save settings and the Bluetooth devices screen, with the permission and activity-recognition rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class AutoSaveSettingsTest {
    /**
     * The same application object across a test, so permissions granted on it hold for the
     * activities the test builds.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by openAutoSave and read by answerPermissionRequest and the snackbar check, so requests
     * are answered on the activity that made them.
     */
    private lateinit var settings: ActivityController<PreferenceActivity>
    private lateinit var screen: PreferenceFragmentCompat
    /**
     * These getters look the row up again on each read, so they follow screen after openAutoSave
     * replaces it. Reading them before openAutoSave throws, because screen is not yet initialised.
     */
    private val autoSave get() = screen.pref<SwitchPreferenceCompat>(string(R.string.pref_key_auto_save_location))
    private val bluetooth get() = screen.pref<RadioButtonPreference>(string(R.string.pref_key_use_bluetooth_disconnect))
    private val activityRecognition get() = screen.pref<RadioButtonPreference>(string(R.string.pref_key_use_activity_recognition))

    @Before
    fun setUp() = TestSupport.resetProcessState()

    /** Opens the settings screen, then the auto-save screen from its row. */
    private fun openAutoSave() {
        // setup takes the activity through create, start and resume, so its first preference
        // screen is attached before any row is clicked.
        settings = Robolectric.buildActivity(PreferenceActivity::class.java).setup()
        val general = settings.get().screen().preferenceScreen
        // The auto-save row is taken to be the first row of the top-level screen that opens a
        // fragment. If no row has a fragment, first throws NoSuchElementException.
        settings.get().screen().click((0 until general.preferenceCount).map { general.getPreference(it) }.first { it.fragment != null })
        // Looked up again because the click, followed by idle, replaces the fragment in the
        // preference frame.
        screen = settings.get().screen()
    }

    /** Whether Play services would deliver activity transitions to the app now. */
    private fun transitionsRegistered(): Boolean {
        // Counts the application's broadcast intents before and after one walking-exit event is
        // sent.
        val sent = shadowOf(app).broadcastIntents.size
        ShadowActivityRecognition.sendTransitions(app,
            ActivityTransitionEvent(DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_EXIT, 0))
        // The count grows only when sendTransitions finds a registered PendingIntent to send to,
        // so no registration gives false.
        return shadowOf(app).broadcastIntents.size > sent
    }

    /** Answers the app's last permission request as the system dialog does. */
    private fun answerPermissionRequest(result: Int): Array<String> {
        // lastRequestedPermission is null when nothing was requested, and then reading its
        // requestCode throws.
        val request = shadowOf(settings.get()).lastRequestedPermission
        // Feeds the result back through the activity-result path Robolectric uses for
        // requestPermissions, with the same result for every requested name.
        shadowOf(settings.get()).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { result }))
        // Idling lets the app's permission callback and any follow-up dialog run before the caller
        // asserts.
        idle()
        return request.requestedPermissions
    }

    /**
     * Both helpers expect the app's own dialog layout with tvDialogTitle and the btPos or btNeg
     * buttons; on another dialog, findViewById gives null and title() throws.
     */
    private fun Dialog.title() = findViewById<TextView>(R.id.tvDialogTitle).text.toString()
    private fun Dialog.button(id: Int) = findViewById<Button>(id)

    @Test
    fun autoSaveScreenFromSettings() {
        // With all four permissions granted up front, neither switch asks for anything, so every
        // click takes effect at once.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION, ACTIVITY_RECOGNITION)
        openAutoSave()
        assertTrue(screen is PrefFragmentAutoSaving)
        // The switch's title shows its state: pref_off before the click, pref_on after it.
        assertEquals(string(R.string.pref_off), autoSave.title)
        for ((info, text) in listOf(R.string.pref_key_auto_save_info_1 to R.string.pref_auto_loc_save_expl_general,
                R.string.pref_key_auto_save_info_bt to R.string.pref_auto_loc_save_expl_bt,
                R.string.pref_key_auto_save_info_act_rec to R.string.pref_auto_loc_save_expl_act_rec)) {
            // Only the start of each info row's summary is checked; any text appended after the
            // explanation is not.
            assertTrue(screen.pref<Preference>(string(info)).summary!!.startsWith(string(text)))
        }

        screen.click(autoSave)
        assertEquals(string(R.string.pref_on), autoSave.title)
        // Bluetooth and activity recognition act as a radio pair: checking one unchecks the other,
        // as the state pairs asserted below show.
        screen.click(bluetooth)
        assertEquals(listOf(true, false), listOf(bluetooth.isChecked, activityRecognition.isChecked))
        screen.click(activityRecognition)
        assertEquals(listOf(false, true), listOf(bluetooth.isChecked, activityRecognition.isChecked))
        // Choosing activity recognition registers for transitions, and switching back to Bluetooth
        // removes the registration, so the next event reaches no one.
        assertTrue(transitionsRegistered())
        screen.click(bluetooth)
        assertEquals(listOf(true, false), listOf(bluetooth.isChecked, activityRecognition.isChecked))
        assertFalse(transitionsRegistered())
        // LocalBroadcastManager.sendBroadcast returns false when no receiver matches, so no local
        // receiver for RECEIVER_ACTION may be left registered.
        assertFalse(LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(ActivityRecognitionBcReceiver.RECEIVER_ACTION)))
        val stored = PreferenceManager.getDefaultSharedPreferences(app)
        // Expected stored state: auto-save on, Bluetooth on, activity recognition off. A missing
        // key reads as false here.
        assertEquals(listOf(true, true, false), listOf(R.string.pref_key_auto_save_location, R.string.pref_key_use_bluetooth_disconnect,
            R.string.pref_key_use_activity_recognition).map { stored.getBoolean(string(it), false) })

        screen.click(screen.pref(string(R.string.pref_key_manage_bt_devices)))
        // nextStartedActivity takes the intent off Robolectric's list of started activities, so a
        // later call would not see it again.
        assertEquals(BtDevicePrefActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun autoSaveWithoutBackgroundLocationTurnsItselfOff() {
        openAutoSave()
        // No permission is granted in this test. With the rationale flag set for background
        // location, the click first shows the app's own explanation dialog.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACCESS_BACKGROUND_LOCATION, true)
        screen.click(autoSave)
        val rationale = ShadowDialog.getLatestDialog()
        assertEquals(string(R.string.auto_loc_save_bg_loc_title), rationale.title())
        rationale.button(R.id.btPos).performClick()
        // The system request that follows asks for coarse and fine location, in that order, not
        // yet for background location.
        assertArrayEquals(arrayOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION), answerPermissionRequest(PERMISSION_DENIED))
        // After a denial the dialog keeps the background-location title and offers the app-details
        // settings screen on its positive button.
        val denied = ShadowDialog.getLatestDialog()
        assertEquals(string(R.string.auto_loc_save_bg_loc_title), denied.title())
        assertEquals(string(R.string.app_settings), denied.button(R.id.btPos).text.toString())
        denied.button(R.id.btPos).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)

        settings.pause().resume() // back from the system's app settings, still without the permission
        // On resume the screen sees the permission still missing, turns the switch off, resets its
        // title and stores false. Reading with a default of true makes a missing key fail the
        // check.
        idle()
        assertFalse(autoSave.isChecked)
        assertEquals(string(R.string.pref_off), autoSave.title)
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(string(R.string.pref_key_auto_save_location), true))
    }

    @Test
    fun grantedBackgroundLocationStartsTheChosenActivityRecognition() {
        // Foreground location and activity recognition are granted and activity recognition is
        // stored as the chosen mode before the screen opens, so only background location is still
        // to be asked for.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACTIVITY_RECOGNITION)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(string(R.string.pref_key_use_activity_recognition), true).commit()
        openAutoSave()
        screen.click(autoSave)
        // Granted before the answer is fed back, so the permission state matches the GRANTED
        // result when the app reacts to it.
        shadowOf(app).grantPermissions(ACCESS_BACKGROUND_LOCATION)
        assertArrayEquals(arrayOf(ACCESS_BACKGROUND_LOCATION), answerPermissionRequest(PERMISSION_GRANTED))
        // Granting background location alone starts transitions for the stored
        // activity-recognition choice.
        assertTrue(transitionsRegistered())
    }

    @Test
    fun activityRecognitionAsksItsPermissionFirst() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        openAutoSave()
        // The rationale flag makes the activity-recognition click show the app's explanation
        // before the system request.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACTIVITY_RECOGNITION, true)
        screen.click(activityRecognition)
        // The mode does not switch while the permission is pending: Bluetooth stays checked.
        assertEquals(listOf(true, false), listOf(bluetooth.isChecked, activityRecognition.isChecked))
        val rationale = ShadowDialog.getLatestDialog()
        assertEquals(string(R.string.dialog_activity_recog_perm_rationale_title), rationale.title())
        rationale.button(R.id.btPos).performClick()
        assertArrayEquals(arrayOf(ACTIVITY_RECOGNITION), answerPermissionRequest(PERMISSION_DENIED))
        val denied = ShadowDialog.getLatestDialog()
        assertEquals(string(R.string.app_settings), denied.button(R.id.btPos).text.toString())
        // Turning down the settings offer with the negative button leaves Bluetooth as the mode.
        denied.button(R.id.btNeg).performClick()
        assertEquals(listOf(true, false), listOf(bluetooth.isChecked, activityRecognition.isChecked))

        // Without the rationale flag, the click goes straight to the system request with no
        // dialog.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACTIVITY_RECOGNITION, false)
        screen.click(activityRecognition)
        // Granted before the answer, because ShadowActivityRecognition checks ACTIVITY_RECOGNITION
        // itself when the app registers.
        shadowOf(app).grantPermissions(ACTIVITY_RECOGNITION)
        answerPermissionRequest(PERMISSION_GRANTED)
        assertEquals(listOf(false, true), listOf(bluetooth.isChecked, activityRecognition.isChecked))
        assertTrue(transitionsRegistered())

        // Auto-save starts off in this test, so it takes one click to turn it on and a second to
        // turn it off.
        screen.click(autoSave)
        screen.click(autoSave) // auto-save off again stops the transitions
        assertFalse(transitionsRegistered())
    }

    @Test
    fun failedActivityRecognitionRegistrationFallsBackToBluetooth() {
        openAutoSave()
        // Nothing is granted in this test and no rationale flag is set, so this click goes
        // straight to the system request.
        screen.click(activityRecognition)
        // The user allows it, but Play services does not see the permission and refuses the registration.
        answerPermissionRequest(PERMISSION_GRANTED)
        // The refused registration shows the failure snackbar and puts the mode back on Bluetooth,
        // so no transitions are delivered.
        assertEquals(string(R.string.snackbar_activity_recog_start_failed), settings.get().snackbarText().toString())
        assertEquals(listOf(true, false), listOf(bluetooth.isChecked, activityRecognition.isChecked))
        assertFalse(transitionsRegistered())
    }

    @Test
    fun bluetoothDevicesStoreTheChosenAction() {
        val repository = BluetoothDevicesRepository(app)
        // Both devices are saved on a separate thread that is joined, so they are stored before
        // the screen opens.
        thread {
            repository.saveNewBtDevice(BluetoothDevice("Car kit", "00:11", 0, BluetoothDevice.ASK_BEFORE_SAVING, 1000))
            repository.saveNewBtDevice(BluetoothDevice("Headset", "00:22", 0, BluetoothDevice.IGNORE_DEVICE, 2000))
        }.join()
        val devices = Robolectric.buildActivity(BtDevicePrefActivity::class.java).setup().get()
        val list = devices.findViewById<RecyclerView>(R.id.recycler_view)
        // The list fills asynchronously, so the test waits for both items before laying it out to
        // create the rows.
        waitFor { list.adapter!!.itemCount == 2 }
        list.layOut()
        // Both positions fit on the 1080 × 1920 layout, so each has a view holder and neither !!
        // throws.
        val rows = (0..1).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        // Headset, saved second, is listed first, ahead of Car kit.
        assertEquals(listOf("Headset", "Car kit"), rows.map { it.findViewById<TextView>(R.id.tvBtName).text.toString() })
        // Each device's stored action shows as its checked chip: IGNORE_DEVICE as chIgnore and
        // ASK_BEFORE_SAVING as chAskBefore.
        assertEquals(listOf(true, true), listOf(rows[0].findViewById<Chip>(R.id.chIgnore).isChecked,
            rows[1].findViewById<Chip>(R.id.chAskBefore).isChecked))

        // Tapping chDontAskBefor on the Car kit row should store SAVE_WITHOUT_ASKING for address
        // 00:11.
        rows[1].findViewById<Chip>(R.id.chDontAskBefor).performClick()
        // Reads on a joined worker thread, giving null when no device has that address, so the
        // wait polls until the new action is stored.
        fun stored(): Int? { var action: Int? = null; thread { action = repository.getBtDeviceByAddress("00:11")?.ignored }.join(); return action }
        waitFor { stored() == BluetoothDevice.SAVE_WITHOUT_ASKING }
        // The toolbar's home item finishes the devices screen.
        shadowOf(devices).clickMenuItem(android.R.id.home)
        assertTrue(devices.isFinishing)
    }
}
