/*
 * Robolectric tests of the general settings screen and the support screen. Preferences are changed
 * through real rows and list dialogs with the Screens.kt helpers and read back through the app's
 * Preferences class. Started intents are taken from Robolectric's record, through startedActivity
 * for settings rows and sentMail for support messages. The first test also goes back to the main
 * screen to check that the stored map settings reach the map.
 */
package com.priralor.returnapp.settings

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.priralor.returnapp.R
import com.priralor.returnapp.TestSupport
import com.priralor.returnapp.activities.MainPageActivity
import com.priralor.returnapp.activities.PreferenceActivity
import com.priralor.returnapp.activities.SupportActivity
import com.priralor.returnapp.helper.Preferences
import com.priralor.returnapp.standins.ShadowGoogleMap
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The settings screen and the support screen, with the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestSupport.resetProcessState()

    /** Picks an entry of a list preference in its dialog, as the user does. */
    private fun PreferenceFragmentCompat.choose(key: String, entry: Int) {
        // Clicking the row opens the list dialog. performItemClick at the entry's position picks
        // it, and idle lets the choice be stored.
        click(pref<ListPreference>(key))
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, entry, entry.toLong())
        idle()
    }

    /**
     * Gives an explicit intent's class name, or else its action and data joined by a space. With
     * no data, a trailing space is left, as in the chooser and notification-settings entries
     * expected below.
     */
    private fun startedActivity() = shadowOf(app).nextStartedActivity.let { it.component?.className ?: "${it.action} ${it.dataString ?: ""}" }

    @Test
    fun settingsFromTheMenuAreStoredAndApplied() {
        val main = Robolectric.buildActivity(MainPageActivity::class.java).setup()
        shadowOf(main.get()).clickMenuItem(R.id.opt_settings)
        // The settings screen is built from the intent the menu item started, and the main screen
        // is then paused and stopped as it would be behind it.
        val settings = Robolectric.buildActivity(PreferenceActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        main.pause().stop()
        val screen = settings.get().screen()
        assertEquals("Version 3.1.1. Open-source licences", screen.pref<Preference>(string(R.string.pref_key_about)).summary)
        assertEquals(4, app.getSystemService(NotificationManager::class.java).notificationChannels.size)

        // Entry positions map to stored values as asserted below: mapType entry 0 stores 1, map
        // style entry 2 stores "dark", navType entry 1 stores 2, and unit entry 2 stores "mi".
        screen.choose("mapType", 0)
        screen.choose(string(R.string.pref_key_map_style), 2)
        screen.choose("navType", 1)
        screen.choose(string(R.string.pref_key_unit_of_length), 2)
        // A single click on showAddress leaves it false.
        screen.click(screen.pref("showAddress"))
        val stored = Preferences(app)
        assertEquals(listOf(1, "dark", 2, "mi", false),
            listOf(stored.mapType, stored.mapStyle, stored.navType, stored.unitOfLength, stored.showAddress()))

        // Each click's started intent is read before the next click, so the list pairs each row
        // with what it opens.
        val started = listOf(R.string.pref_key_about, R.string.pref_key_share, R.string.pref_key_support, R.string.pref_key_translate,
            R.string.pref_key_rate, R.string.pref_key_notifications, R.string.pref_key_privacy_policy).map {
            screen.click(screen.pref(string(it)))
            startedActivity()
        }
        assertEquals(listOf("com.google.android.gms.oss.licenses.OssLicensesMenuActivity", "${Intent.ACTION_CHOOSER} ",
            SupportActivity::class.java.name, "${Intent.ACTION_VIEW} https://goo.gl/c89g8o",
            "${Intent.ACTION_VIEW} market://details?id=com.priralor.returnapp", "android.settings.APP_NOTIFICATION_SETTINGS ",
            "${Intent.ACTION_VIEW} http://policy.example/return/privacy/"), started)

        screen.choose(string(R.string.pref_key_theme), 1)
        // Theme entry 1 sets the process-wide default night mode to MODE_NIGHT_YES.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        // Finishing and destroying the settings screen before restarting the main screen makes the
        // main screen apply the stored map settings on its return.
        settings.get().finish()
        settings.pause().stop().destroy()
        main.restart().resume()
        idle()
        var map: GoogleMap? = null
        (main.get().supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        idle()
        // The stored map type 1 shows as MAP_TYPE_SATELLITE, whose value is 2, so the stored
        // number is not handed to the map unchanged.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map!!.mapType)
        // The dark choice reaches the map as a style set on its ShadowGoogleMap.
        assertNotNull(Shadow.extract<ShadowGoogleMap>(map).mapStyle)
    }

    @Test
    fun gpsAccuracySliderShowsMetresAndSetsWhatIsAccurate() {
        val screen = Robolectric.buildActivity(PreferenceActivity::class.java).setup().get().screen()
        val slider = screen.pref<SeekBarPreference>(string(R.string.pref_key_gps_accuracy))
        val summary = string(R.string.pref_set_accuracy_warning_message)
        // The summary is the warning text followed by the current accuracy, 55 m before any
        // change.
        assertEquals("$summary 55m", slider.summary)
        val bar = screen.row(slider).findViewById<SeekBar>(androidx.preference.R.id.seekbar)
        // Places the tap 11/15 of the way along the track between the paddings; for example, with
        // no padding and a width of 1500 px, x is 1100.
        val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * 11f / 15 // a tap at position 11 of 15
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A down and an up at the same point form a tap, with y at mid-height.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.height / 2f, 0))
        }
        // The tap moves the value to 60 m, shown in the summary and stored as minAccuracy.
        assertEquals("$summary 60m", slider.summary)
        assertEquals(60, Preferences(app).minAccuracy)
    }

    private fun send(support: SupportActivity, message: String) {
        support.findViewById<EditText>(R.id.editTextMessage).setText(message)
        support.findViewById<Button>(R.id.buttonSend).performClick()
        idle()
    }

    private fun sentMail(): Intent {
        // Waits until some activity has been started, then takes it. The mail itself travels
        // inside the chooser as EXTRA_INTENT.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun supportMessageGoesToAnEmailApp() {
        val support = Robolectric.buildActivity(SupportActivity::class.java).setup().get()
        val message = "The place I saved yesterday shows up two streets away from my car."
        send(support, message)
        val mail = sentMail()
        assertEquals("message/rfc822", mail.type)
        assertArrayEquals(arrayOf("support@mail.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("ReturnApp Support V. 3.1.1", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        val text = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        // The whole body is passed as the assertion message, so a failure shows it. Only its
        // start, the device-type label and the "|| 35" fragment are checked.
        assertTrue(text, text.startsWith(message) && text.contains("Device Type:") && text.contains("|| 35"))
    }

    @Test
    fun tooShortSupportMessageAsksForMore() {
        val support = Robolectric.buildActivity(SupportActivity::class.java).setup().get()
        // An empty message shows the support_ed_hint snackbar and starts nothing.
        send(support, "")
        assertEquals(string(R.string.support_ed_hint), support.snackbarText().toString())
        // The first hint runs out, so the next one shows at once instead of waiting, held only weakly, behind it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // At 49 characters, a message is still too short: a different snackbar appears and no mail
        // is started.
        send(support, "x".repeat(49))
        assertEquals(string(R.string.toast_describe_problem), support.snackbarText().toString())
        assertNull(shadowOf(app).peekNextStartedActivity())
        // At 50 characters, the message goes out.
        send(support, "x".repeat(50))
        assertEquals("ReturnApp Support V. 3.1.1", sentMail().getStringExtra(Intent.EXTRA_SUBJECT))
    }
}
