/*
 * Runs the settings screen for automatic location saving. It manages an on/off switch, two
 * mutually exclusive trigger choices (activity recognition or bluetooth disconnect) and
 * explanatory info texts. The change listener is registered in onResume and removed in onPause,
 * and it routes each toggle into a permission chain. Turning the switch on first needs background
 * location, and only then, if activity recognition is selected, the activity recognition
 * permission. Permission answers come back through onRequestPermissionsResult, which either
 * continues the chain, starting recognition via ActivityRecognitionHelper, or shows a bottom sheet
 * that leads to the app's system settings.
 */
package com.priralor.returnapp.fragments

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import androidx.core.app.ActivityCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.priralor.returnapp.R
import com.priralor.returnapp.activities.BtDevicePrefActivity
import com.priralor.returnapp.databinding.DialogBasicBinding
import com.priralor.returnapp.helper.ActivityRecognitionHelper
import com.priralor.returnapp.helper.RadioButtonPreference
import com.priralor.returnapp.helper.Util
import com.priralor.returnapp.repositories.BluetoothDevicesRepository
import kotlinx.coroutines.Job

/**
 * Listens to shared preference changes only between onResume and onPause, so toggles made while
 * the screen is paused are not acted on here.
 */
class PrefFragmentAutoSaving : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    private val logTag = PrefFragmentAutoSaving::class.java.name
    /**
     * Casts the host activity once and caches it; the first access must happen while attached,
     * because casting a null activity throws.
     */
    private val activityContext by lazy { activity as Activity }
    /**
     * Each preference lookup is lazy and cached on first access, so it must not be read before
     * onCreatePreferences inflates the screen, or a null would be cached for the fragment's
     * lifetime.
     */
    private val autoSaveLocationPref by lazy {
        findPreference<SwitchPreferenceCompat>(getString(R.string.pref_key_auto_save_location))
    }
    private val activityRecognitionPref by lazy {
        findPreference<RadioButtonPreference>(getString(R.string.pref_key_use_activity_recognition))
    }
    private val bluetoothDisconnectPref by lazy {
        findPreference<RadioButtonPreference>(getString(R.string.pref_key_use_bluetooth_disconnect))
    }
    private val autoSaveInfoPref by lazy {
        findPreference<Preference>(getString(R.string.pref_key_auto_save_info_1))
    }
    private val autoSaveInfoBtPref by lazy {
        findPreference<Preference>(getString(R.string.pref_key_auto_save_info_bt))
    }
    private val autoSaveInfoActRecPref by lazy {
        findPreference<Preference>(getString(R.string.pref_key_auto_save_info_act_rec))
    }
    /**
     * The two request codes must differ so that onRequestPermissionsResult can tell which
     * permission flow a result belongs to.
     */
    private val backgroundLocationRequestCode = 426
    private val activityRecognitionRequestCode = 425

    /**
     * Both jobs are cancelled in onDestroy.
     */
    private val ioJob = Job()
    private val secondaryJob = Job()

    private val btDeviceRepo by lazy { BluetoothDevicesRepository(activityContext.application) }

    /**
     ** opens the app's system settings page
     **/
    private fun navigateToAppSettings() {
        Log.d(logTag, "navToAppSettings")
        // The "package:" URI makes the details screen open for this app rather than a generic
        // settings list.
        val settingsUri = Uri.parse("package:" + activityContext.packageName)
        val intentSettings =
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settingsUri).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        // Request code 1 is used here; onRequestPermissionsResult does not handle settings
        // activity results.
        startActivityForResult(intentSettings, 1)
    }

    /**
     ** informs user that starting activity recognition failed
     **/
    private fun showActivityRecognitionStartFailed() {
        // Unchecking activity recognition flips the radio pair back to bluetooth disconnect before
        // the snackbar explains why.
        setActivityRecognitionChecked(false)
        Snackbar.make(
            listView,
            getText(R.string.snackbar_activity_recog_start_failed),
            Snackbar.LENGTH_LONG
        ).show()
    }

    /**
     ** open the manage bt devices activity
     **/
    private fun openBtDevicePrefs() {
        startActivity(Intent(activityContext, BtDevicePrefActivity::class.java))
    }

    /**
     ** request activity recognition permission
     **/
    private fun requestActivityRecognitionPermission() {
        Log.d(logTag, "requestActivityRecognitionPermission")
        // Below Android Q no request is made at all, so no permission result arrives for this code
        // on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requestPermissions(
                arrayOf(android.Manifest.permission.ACTIVITY_RECOGNITION),
                activityRecognitionRequestCode
            )
        }
    }

    /**
     ** request background location permission
     **/
    private fun requestBackgroundLocationPermission() {
        Log.d(logTag, "requestBackgroundLocationPermission")
        // From Q on, background location can only be requested once foreground location is held.
        // Otherwise coarse and fine location are asked for first, under the same request code, so
        // the result handler treats both cases alike.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            Util.hasLocationForegroundPermission(activityContext)
        ) {
            requestPermissions(
                arrayOf(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                backgroundLocationRequestCode
            )
        } else {
            requestPermissions(
                arrayOf(
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                ),
                backgroundLocationRequestCode
            )
        }
    }

    /**
     ** sets the activity recognition preference checked state and the bt disconnect one to the opposite
     **/
    private fun setActivityRecognitionChecked(value: Boolean) {
        // Keeps the two trigger radios mutually exclusive: true selects activity recognition,
        // false selects bluetooth disconnect. Null preferences are skipped.
        activityRecognitionPref?.isChecked = value
        bluetoothDisconnectPref?.isChecked = !value
    }

    /**
     ** sets the toggle title for the auto save location preference
     **/
    private fun updateAutoSaveLocationTitle() {
        Log.d(logTag, "setAutoSaveLocationToggleTitle")
        // Comparing with true treats a missing preference as unchecked, so the title falls back to
        // the "off" text.
        if (autoSaveLocationPref?.isChecked == true) {
            autoSaveLocationPref?.title = getString(R.string.pref_on)
        } else {
            autoSaveLocationPref?.title = getString(R.string.pref_off)
        }
    }

    /**
     ** sets information texts for the auto save location preference
     **/
    private fun updateInfoTexts() {
        Log.d(logTag, "setInfoText")
        // Each summary joins a general explanation with a notice, separated by blank lines or a
        // line break.
        autoSaveInfoPref?.summary =
            "${getString(R.string.pref_auto_loc_save_expl_general)}\n\n" +
                getString(R.string.auto_loc_save_needs_loc_permission)
        autoSaveInfoBtPref?.summary =
            "${getString(R.string.pref_auto_loc_save_expl_bt)}\n${getString(R.string.pref_auto_loc_save_expl_bt_ignore)}"
        autoSaveInfoActRecPref?.summary =
            "${getString(R.string.pref_auto_loc_save_expl_act_rec)}\n${getString(R.string.activity_recog_beta_notice)}"
    }

    /**
     ** shows a bottom sheet dialog explaining the activity recognition permission was denied
     ** and allows opening app settings
     **/
    private fun showActivityRecognitionDeniedDialog() {
        Log.d(logTag, "showActivityRecognitionDeniedDialog")
        // The denial message is the same rationale text with an extra addition appended after a
        // line break.
        val message = "${getString(R.string.dialog_activity_recog_perm_rationale_message)}\n" +
            getString(R.string.dialog_activity_recog_perm_denied__message_addition)
        val bottomSheetDialog =
            BottomSheetDialog(activityContext, R.style.AppBottomSheetDialogTheme)
        val binBottomSheet = DialogBasicBinding.inflate(LayoutInflater.from(activityContext))
        binBottomSheet.btNeg.text = getText(R.string.no_thanks)
        binBottomSheet.btPos.text = getText(R.string.app_settings)
        binBottomSheet.tvDialogTitle.text =
            getText(R.string.dialog_activity_recog_perm_rationale_title)
        binBottomSheet.tvDialogDecription.text = message
        // The sheet is cancelled before leaving for system settings so it is not still showing
        // when the user returns.
        binBottomSheet.btPos.setOnClickListener {
            bottomSheetDialog.cancel()
            navigateToAppSettings()
        }
        binBottomSheet.btNeg.setOnClickListener { bottomSheetDialog.cancel() }
        bottomSheetDialog.setDismissWithAnimation(true)
        bottomSheetDialog.setContentView(binBottomSheet.root)
        bottomSheetDialog.show()
    }

    /**
     ** shows a bottom sheet dialog rationale for activity recognition
     **/
    private fun showActivityRecognitionRationale() {
        Log.d(logTag, "showActivityRecognitionRationale")
        val message = getString(R.string.dialog_activity_recog_perm_rationale_message)
        val bottomSheetDialog =
            BottomSheetDialog(activityContext, R.style.AppBottomSheetDialogTheme)
        val binBottomSheet = DialogBasicBinding.inflate(LayoutInflater.from(activityContext))
        binBottomSheet.btNeg.text = getText(R.string.no_thanks)
        binBottomSheet.btPos.text = getText(R.string.allow)
        binBottomSheet.tvDialogTitle.text =
            getString(R.string.dialog_activity_recog_perm_rationale_title)
        binBottomSheet.tvDialogDecription.text = message
        binBottomSheet.btPos.setOnClickListener {
            bottomSheetDialog.cancel()
            requestActivityRecognitionPermission()
        }
        binBottomSheet.btNeg.setOnClickListener { bottomSheetDialog.cancel() }
        bottomSheetDialog.setDismissWithAnimation(true)
        bottomSheetDialog.setContentView(binBottomSheet.root)
        bottomSheetDialog.show()
    }

    /**
     ** shows a bottom sheet dialog explaining background location permission was denied
     ** and allows opening app settings
     **/
    private fun showBackLocPermissionDeniedDialog() {
        Log.d(logTag, "showBackLocPermissionDeniedDialog")
        // The if-expression is the last operand of the concatenation. Only on Android R and later
        // is the system's label for the "always allow" option substituted into the instruction
        // text; older versions append an empty string. backgroundPermissionOptionLabel itself only
        // exists from R on.
        val message = getString(R.string.auto_loc_save_needs_loc_permission) +
            "\n\n${getString(R.string.auto_loc_save_bg_loc_data_collected)}\n\n" +
            "${getString(R.string.auto_loc_save_bg_loc_data_used)}\n\n" +
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                String.format(
                    getString(R.string.auto_loc_save_bg_loc_denied_select_always),
                    activityContext.packageManager.backgroundPermissionOptionLabel
                )
            } else ""
        val bottomSheetDialog =
            BottomSheetDialog(activityContext, R.style.AppBottomSheetDialogTheme)
        val binBottomSheet = DialogBasicBinding.inflate(LayoutInflater.from(activityContext))
        binBottomSheet.btNeg.text = getText(R.string.no_thanks)
        binBottomSheet.btPos.text = getText(R.string.app_settings)
        binBottomSheet.tvDialogTitle.text = getText(R.string.auto_loc_save_bg_loc_title)
        binBottomSheet.tvDialogDecription.text = message
        binBottomSheet.btPos.setOnClickListener {
            bottomSheetDialog.cancel()
            navigateToAppSettings()
        }
        binBottomSheet.btNeg.setOnClickListener { bottomSheetDialog.cancel() }
        bottomSheetDialog.setDismissWithAnimation(true)
        bottomSheetDialog.setContentView(binBottomSheet.root)
        bottomSheetDialog.show()
    }

    /**
     ** shows a bottom sheet dialog explaining why background location is needed
     **/
    private fun showBackgroundLocationRationale() {
        Log.d(logTag, "backgroundLocationPermission")
        // Built the same way as the denied dialog's message, but with the "select always" wording
        // meant for a first request rather than a denial.
        val message = getString(R.string.auto_loc_save_needs_loc_permission) +
            "\n\n${getString(R.string.auto_loc_save_bg_loc_data_collected)}\n\n" +
            "${getString(R.string.auto_loc_save_bg_loc_data_used)}\n\n" +
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                String.format(
                    getString(R.string.auto_loc_save_bg_loc_select_always),
                    activityContext.packageManager.backgroundPermissionOptionLabel
                )
            } else {
                ""
            }
        val bottomSheetDialog =
            BottomSheetDialog(activityContext, R.style.AppBottomSheetDialogTheme)
        val binBottomSheet = DialogBasicBinding.inflate(LayoutInflater.from(activityContext))
        binBottomSheet.btNeg.text = getText(R.string.no_thanks)
        binBottomSheet.btPos.text = getText(R.string.allow)
        binBottomSheet.tvDialogTitle.text = getString(R.string.auto_loc_save_bg_loc_title)
        binBottomSheet.tvDialogDecription.text = message
        binBottomSheet.btPos.setOnClickListener {
            bottomSheetDialog.cancel()
            // The permission is requested only after the user accepts the rationale; "no thanks"
            // simply closes the sheet, leaving the switch as it is.
            requestBackgroundLocationPermission()
        }
        binBottomSheet.btNeg.setOnClickListener { bottomSheetDialog.cancel() }
        bottomSheetDialog.setDismissWithAnimation(true)
        bottomSheetDialog.setContentView(binBottomSheet.root)
        bottomSheetDialog.show()
    }

    /**
     ** checks if background location permission is available, if not
     ** shows the rationale or requests it, otherwise enables activity recognition if selected
     **/
    private fun checkBackgroundLocationPermission() {
        Log.d(logTag, "checkForBackgroundLocationPermission")
        // If background location is already held, the chain moves straight to activity
        // recognition, but only when that trigger is the selected one.
        if (!Util.hasLocationBackgroundPermission(activityContext)) {
            // The rationale flag is true after an earlier plain denial. On a first request, or
            // after a permanent denial, it is false and the request goes straight out; a silent
            // system denial then reaches the denied dialog through onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activityContext,
                    android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
                )
            ) {
                showBackgroundLocationRationale()
            } else {
                requestBackgroundLocationPermission()
            }
        } else if (activityRecognitionPref?.isChecked == true) {
            enableActivityRecognitionOrRequestPermission()
        }
    }



    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Info texts are set right after inflation because the summary preferences only exist from
        // this point on.
        setPreferencesFromResource(R.xml.preference_scr_auto_save, rootKey)
        updateInfoTexts()
    }

    override fun onDestroy() {
        // Cancelling here ends any coroutines started under these jobs once the fragment is gone.
        super.onDestroy()
        ioJob.cancel()
        secondaryJob.cancel()
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so the listener is never registered twice.
        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }
    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        // Returning true reports every click as handled, so the base class does nothing further
        // with any preference. Only the manage-devices entry opens another screen.
        if (preference.key == getString(R.string.pref_key_manage_bt_devices)) {
            openBtDevicePrefs()
        }
        return true
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        Log.d(logTag, "onRequestPermissionsResult")
        // An empty grantResults array means the request was interrupted, and it is treated as a
        // denial. Only the first entry is checked; for the coarse-plus-fine request that is coarse
        // location.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == backgroundLocationRequestCode) {
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showBackLocPermissionDeniedDialog()
            } else if (activityRecognitionPref?.isChecked == true) {
                enableActivityRecognitionOrRequestPermission()
            }
        } else if (requestCode == activityRecognitionRequestCode) {
            // On a grant the activity recognition radio, unchecked earlier while waiting, is
            // selected again and recognition starts.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setActivityRecognitionChecked(true)
                enableActivityRecognition()
            } else {
                showActivityRecognitionDeniedDialog()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)

        // The title reflects the stored switch state. If the switch is then forced off below, the
        // change listener refreshes the title again.
        updateAutoSaveLocationTitle()
        // automatically set location switch off if permission was denied
        autoSaveLocationPref?.let { locationPref ->
            if (locationPref.isChecked) {
                // The switch is only ever turned off here, never on. Permission revoked in system
                // settings shows up as the switch turning off. Because the listener is already
                // registered, that change runs the location-key branch of
                // onSharedPreferenceChanged.
                locationPref.isChecked = Util.hasLocationBackgroundPermission(activityContext)
            }
            // The activity recognition check is nested inside the switch preference's let, so it
            // is skipped when the switch preference is missing.
            activityRecognitionPref?.let {
                if (it.isChecked) {
                    // If the permission was revoked outside the app, the selection falls back to
                    // bluetooth disconnect and recognition is stopped.
                    val hasActRecPerm = Util.hasActivityRecognitionPermission(activityContext)
                    setActivityRecognitionChecked(hasActRecPerm)
                    if (!hasActRecPerm) {
                        disableActivityRecognition()
                    }
                }
            }
        }
    }


    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        Log.d(logTag, "onSharedPreferenceChanged")
        // Keys are resolved from resources on each change and compared with the changed key; keys
        // that match none of the three are ignored.
        val locKey = getString(R.string.pref_key_auto_save_location)
        val actRecKey = getString(R.string.pref_key_use_activity_recognition)
        val disconnectKey = getString(R.string.pref_key_use_bluetooth_disconnect)

        if (key == locKey) {
            // Reads the new stored value, with false as the default when the key is absent.
            val isChecked = sharedPreferences.getBoolean(locKey, false)
            if (isChecked) {
                checkBackgroundLocationPermission()
            } else {
                // Turning the switch off stops recognition but keeps the trigger selection, so
                // turning the switch back on restores the same choice.
                if (activityRecognitionPref?.isChecked == true) disableActivityRecognition()
            }
            updateAutoSaveLocationTitle()
        } else if (key == actRecKey) {
            // Selecting activity recognition re-asserts the radio pair before the permission
            // check, which may uncheck it again if the permission is missing.
            if (sharedPreferences.getBoolean(actRecKey, false)) {
                setActivityRecognitionChecked(true)
                enableActivityRecognitionOrRequestPermission()
            } else {
                disableActivityRecognition()
            }
        } else if (key == disconnectKey) {
            if (sharedPreferences.getBoolean(disconnectKey, false)) {
                // Selecting bluetooth disconnect only clears the activity recognition radio;
                // deselecting it is ignored.
                setActivityRecognitionChecked(false)
            }
        }
    }

    /**
     ** stops activity recognition if its permission is granted
     **/
    private fun disableActivityRecognition() {
        Log.d(logTag, "disableActivityRecognition")
        // Stopping is attempted only while the permission is held; without it nothing is stopped
        // here.
        if (Util.hasActivityRecognitionPermission(activityContext)) {
            ActivityRecognitionHelper.stop(activityContext)
        }
    }

    /**
     ** starts activity recognition
     **/
    private fun enableActivityRecognition() {
        Log.d(logTag, "enableActivityRecognition")
        // The lambda runs on a start failure: it reverts the selection to bluetooth disconnect and
        // shows a snackbar.
        ActivityRecognitionHelper.start(activityContext) {
            showActivityRecognitionStartFailed()
        }
    }

    /**
     ** starts activity recognition or requests the permission if it is unavailable
     **/
    private fun enableActivityRecognitionOrRequestPermission() {
        Log.d(logTag, "enableActivityRegocOrRequestPermission")
        // The radio is unchecked before asking, so the screen shows bluetooth disconnect until a
        // grant in onRequestPermissionsResult selects activity recognition again.
        if (!Util.hasActivityRecognitionPermission(activityContext)) {
            setActivityRecognitionChecked(false)
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activityContext, android.Manifest.permission.ACTIVITY_RECOGNITION
                )
            ) {
                showActivityRecognitionRationale()
            } else {
                requestActivityRecognitionPermission()
            }
        } else {
            enableActivityRecognition()
        }
    }

}
