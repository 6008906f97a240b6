package com.priralor.returnapp.fragments

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.priralor.returnapp.R
import com.priralor.returnapp.activities.SupportActivity
import com.priralor.returnapp.helper.Helper
import com.priralor.returnapp.helper.ThemeManager
import com.priralor.returnapp.helper.Util
import com.priralor.returnapp.services.AutoSaveService

/**
 * View-fragment for the preferences screen
 *
 */
class PreferenceFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The summary and seek bar setup look up preferences by key, so they must run after the XML
     * has been loaded.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Create preferences from XML resource
        setPreferencesFromResource(R.xml.preference_scr_general, rootKey)

        // Update about app summary
        updateAboutSummary()

        setupGpsAccuracyPreference()

        // Create notification channels as soon as possible
        AutoSaveService.createNotificationChannels(activity as Activity)
    }

    /**
     * Returning true consumes the click for the keys handled here; any other key falls through to
     * the default handling.
     */
    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        return when (preference.key) {
            getString(R.string.pref_key_about) -> {
                openLicenses()
                true
            }
            getString(R.string.pref_key_share) -> {
                shareApp()
                true
            }
            getString(R.string.pref_key_support) -> {
                openSupport()
                true
            }
            getString(R.string.pref_key_translate) -> {
                openTranslate()
                true
            }
            getString(R.string.pref_key_rate) -> {
                rateApp()
                true
            }
            getString(R.string.pref_key_notifications) -> {
                openNotificationSettings()
                true
            }
            getString(R.string.pref_key_privacy_policy) -> {
                openPrivacyPolicy()
                true
            }
            else -> super.onPreferenceTreeClick(preference)
        }
    }


    /**
     * Register OnSharedPreferenceChangeListener (this)
     */
    override fun onResume() {
        super.onResume()
        // The listener is registered only while the fragment is resumed, so theme changes react
        // only while this screen is visible.
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Removes registered OnSharedPreferenceChangeListener (this)
     */
    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences
                .unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Updates the selected theme immediately after selecting it
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        val themePrefKey = getString(R.string.pref_key_theme)

        if (key == themePrefKey) {
            // Theme preference has been updated
            val selectedTheme = sharedPreferences.getString(themePrefKey, "") ?: return
            // This only runs between onResume and onPause, so the fragment is attached when
            // requireContext is called.
            ThemeManager.applyTheme(requireContext(), selectedTheme)
        }
    }

    /**
     * Shows the settings menu for the app notifications.
     * Does nothing on Apis < O
     */
    private fun openNotificationSettings() {
        // The per-app notification settings screen is opened only on API 26 and above; on older
        // versions the click does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Open app channel settings
            val intent = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
            // This is null when the fragment is not attached to an activity.
            val packageName = this.activity?.applicationContext?.packageName

            intent.putExtra("android.provider.extra.APP_PACKAGE", packageName)
            startActivity(intent)
        }
    }

    /**
     * Opens the activity for showing the open source licences
     */
    private fun openLicenses() {
        startActivity(Intent(this.activity, OssLicensesMenuActivity::class.java))
    }

    /**
     * Opens an activity for sharing the app
     */
    private fun shareApp() {
        // Get package name to access play store entry
        val packageName = requireContext().packageName

        // Create send intent and start with chooser
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_message))
        sendIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=$packageName")
        // The chooser shows the app picker every time instead of reusing a remembered default
        // share target.
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_app)))
    }

    /**
     * Opens the translation website
     */
    private fun openTranslate() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://goo.gl/c89g8o")))
    }

    /**
     * Opens support activity
     */
    private fun openSupport() {
        startActivity(Intent(this.context, SupportActivity::class.java))
    }

    /**
     * Opens the app play store entry for rating the app
     */
    private fun rateApp() {
        val packageName = requireContext().packageName

        // Create new Intent depending on what is installed from the app package
        try {
            // If no app handles market: links, ActivityNotFoundException is caught and the store
            // web page is opened instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (anfe: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    /**
     * Opens the privacy policy webpage
     */
    private fun openPrivacyPolicy() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://policy.example/return/privacy/")))
    }

    /**
     * Updates the about preference summary with the current app version name
     */
    private fun updateAboutSummary() {
        val appVersionName = Helper.getAppVersionName(this.activity)
        val aboutPreference = findPreference<Preference>(getString(R.string.pref_key_about))

        // Update summary text with app version name
        aboutPreference?.summary = getString(R.string.pref_about_summary_text, appVersionName)
    }

    /**
     * Lazy loaded SeekbarPreference for changing the required gps accuracy
     */
    val gpsAccuracyPreference: SeekBarPreference? by lazy {
        // Get SeekbarPreference for setting required accuracy
        findPreference<SeekBarPreference>(getString(R.string.pref_key_gps_accuracy))
    }


    /**
     * Sets up the GPS accuracy seekbar preference for updating the summary when value changes
     */
    private fun setupGpsAccuracyPreference() {

        // Get SeekbarPreference for setting required accuracy
        val seekBarPreferenceRequiredAcc = gpsAccuracyPreference

        // Update summary text
        seekBarPreferenceRequiredAcc?.let {
            // This sets the summary from the stored value, because the change listener only fires
            // on later changes.
            updateGpsAccuracySummary(it.value)
        }

        // Add change listener which is called every time the value changes
        seekBarPreferenceRequiredAcc?.max = (gpsMaxAccuracy - gpsMinAccurcy) / gpsStepSize
        seekBarPreferenceRequiredAcc?.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {

            override fun onPreferenceChange(pref: Preference, newValueObject: Any?): Boolean {
                // SeekBarPreference reports its new value as an Int. Returning true lets the value
                // be stored.
                updateGpsAccuracySummary(newValueObject as Int)
                return true
            }
        }
    }

    /**
     * Updates the GPS Accuracy summary text with the currently selected accuracy
     * @param newAccuracy New accuracy value
     */
    private fun updateGpsAccuracySummary(newAccuracy: Int){
        // The raw seek bar value is passed through Util.gpsAccPrefValueToCorrectValue before it is
        // shown with an m suffix.
        gpsAccuracyPreference?.summary = (
                getString(R.string.pref_set_accuracy_warning_message)
                        + " " + Util.gpsAccPrefValueToCorrectValue(newAccuracy) + "m")
    }

    /**
     * The seek bar max is (gpsMaxAccuracy - gpsMinAccurcy) / gpsStepSize, which is (80 - 5) / 5 =
     * 15. Changing any of these values changes the range of positions that are stored.
     */
    companion object {

        val gpsStepSize = 5
        val gpsMaxAccuracy = 80
        val gpsMinAccurcy = 5
    }
}
