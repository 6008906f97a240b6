/*
 * Base activity that keeps fused location updates running while the screen is visible and pushes
 * better fixes into DeviceLocationRepository. Each onStart walks a chain: it checks the foreground
 * location permission and requests it if missing, showing a rationale sheet first when Android
 * asks for one. It then checks the device location settings, resolves them where it can, and only
 * then registers the callback; onStop removes it. Permission and settings answers come back
 * through onRequestPermissionsResult and onActivityResult, matched by the request-code fields, and
 * re-enter the same chain. Denials end in bottom sheets that point the user to the app or location
 * settings.
 */
package com.priralor.returnapp.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.priralor.returnapp.R
import com.priralor.returnapp.databinding.DialogBasicBinding
import com.priralor.returnapp.helper.Util
import com.priralor.returnapp.helper.isBetterLocation
import com.priralor.returnapp.repositories.DeviceLocationRepository

open class LocationBaseActivity : AppCompatActivity() {
    private val activityClassName = "com.priralor.returnapp.activities.LocationBaseActivity"
    /**
     * The client is created on first use, once the activity has a context, and the same client
     * both registers and removes the callback.
     */
    private val fusedLocationClient by lazy { LocationServices.getFusedLocationProviderClient(this) }
    /**
     * Request codes that onRequestPermissionsResult and onActivityResult match to recognize
     * answers to this class's own requests.
     */
    val permissionRequestCode = 69
    val appSettingsRequestCode = 42
    val gpsResolutionRequestCode = 420
    /**
     * Built once, so the settings check and the update registration use the same request.
     */
    private val locationRequest by lazy { createLocationRequest() }
    /**
     * A single callback instance is kept so that removeLocationUpdates in onStop finds the
     * registration made in startLocationUpdates. A batch may hold several fixes, and each one is
     * offered to updateLocation in order.
     */
    private val _locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            for (location in locationResult.locations) {
                if (location != null) updateLocation(location)
            }
        }
    }

    private fun createLocationRequest(): LocationRequest {
        Log.d(activityClassName, "configureLocationRequest")
        // Milliseconds between desired updates, which is about two fixes per second at high
        // accuracy.
        val interval = 500
        return LocationRequest.create().apply {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            this.interval = interval.toLong()
        }
    }

    private fun updateLocation(newLocation: Location) {
        // A fix replaces the repository's location only when isBetterLocation prefers it over the
        // stored one.
        if (newLocation.isBetterLocation(
                DeviceLocationRepository.currentUserLocation.value
            )
        ) {
            DeviceLocationRepository.updateCurrentUserLocation(newLocation)
        }
    }

    private fun openAppSettings() {
        val appSettingsIntent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:$packageName")
        )
        appSettingsIntent.addCategory(Intent.CATEGORY_DEFAULT)
        // The settings page opens in a new task; when the user comes back, onStart runs the
        // permission check again and picks up a newly granted permission.
        appSettingsIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivityForResult(appSettingsIntent, appSettingsRequestCode)
    }

    private fun showEnableGpsDialog() {
        Log.d(activityClassName, "showEnableGpsInSettingsDialog")
        val dialog = BottomSheetDialog(this, R.style.AppBottomSheetDialogTheme)
        val dialogBinding = DialogBasicBinding.inflate(LayoutInflater.from(this))
        dialogBinding.btNeg.text = getText(R.string.later)
        dialogBinding.btPos.text = getText(R.string.dialog_no_gps_pos)
        dialogBinding.tvDialogTitle.text = getText(R.string.dialog_no_gps_title)
        dialogBinding.tvDialogDecription.text = getText(R.string.dialog_no_gps_message)
        // The positive button opens the system location settings, and the next onStart repeats the
        // settings check.
        dialogBinding.btPos.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.cancel()
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                startActivity(intent)
            }
        })
        dialogBinding.btNeg.setOnClickListener(DialogCancelListener(dialog))
        dialog.dismissWithAnimation = true
        dialog.setContentView(dialogBinding.root)
        dialog.show()
    }

    private fun showPermissionDeniedDialog() {
        Log.d(activityClassName, "showPermissionDeniedDialog")
        val dialog = BottomSheetDialog(this, R.style.AppBottomSheetDialogTheme)
        val dialogBinding = DialogBasicBinding.inflate(LayoutInflater.from(this))
        dialogBinding.btNeg.text = getText(R.string.later)
        dialogBinding.btPos.text = getText(R.string.app_settings)
        dialogBinding.tvDialogTitle.text = getText(R.string.dialog_loc_permisson_denied_title)
        dialogBinding.tvDialogDecription.text = ""
            .plus(getText(R.string.dialog_loc_permisson_denied__message))
            .plus(" ").plus(getText(R.string.dialog_location_perm_reason))

        // Sends the user to this app's details page, where a denied permission can be granted by
        // hand.
        dialogBinding.btPos.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.cancel()
                openAppSettings()
            }
        })

        dialogBinding.btNeg.setOnClickListener(DialogCancelListener(dialog))
        dialog.dismissWithAnimation = true
        dialog.setContentView(dialogBinding.root)
        dialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the settings resolution result is handled here. RESULT_OK starts updates directly
        // because the settings now satisfy the request, and any other result, such as the user
        // declining, shows the enable-GPS sheet.
        when (requestCode) {
            gpsResolutionRequestCode -> {
                when (resultCode) {
                    RESULT_OK -> startLocationUpdates()
                    else -> showEnableGpsDialog()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            permissionRequestCode -> {
                // Only the first result, for ACCESS_FINE_LOCATION, is checked, and an empty array
                // from an interrupted request counts as a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PERMISSION_GRANTED) {
                    checkLocationSettingsThenStart()
                } else {
                    showPermissionDeniedDialog()
                }
            }
        }
    }

    /**
     * Paired with onStop so that updates run only while the activity is visible; each start
     * repeats the full permission and settings chain.
     */
    override fun onStart() {
        super.onStart()
        startLocationUpdatesAfterPermissionCheck()
    }

    override fun onStop() {
        super.onStop()
        stopLocationUpdates()
    }

    private fun requestLocationPermission() {
        Log.d(activityClassName, "showPermissionDialog")
        // Android returns true here after an earlier denial, so an explanation is shown before
        // asking again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) {
            showPermissionRationale()
        } else {
            Log.i(activityClassName, "showPermissionDialog -> Requesting permission if possible")
            // Coarse location is requested along with fine, and the answer lands in
            // onRequestPermissionsResult under permissionRequestCode.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                permissionRequestCode
            )
        }
    }

    private fun showPermissionRationale() {
        Log.d(activityClassName, "showPermissionRationale")
        val dialog = BottomSheetDialog(this, R.style.AppBottomSheetDialogTheme)
        val dialogBinding = DialogBasicBinding.inflate(LayoutInflater.from(this))
        dialogBinding.btNeg.text = getText(R.string.later)
        dialogBinding.btPos.text = getText(R.string.allow)
        dialogBinding.tvDialogTitle.text = getText(R.string.dialog_location_perm_rationale_title)
        dialogBinding.tvDialogDecription.text = ""
            .plus(getText(R.string.dialog_location_perm_rationale_message))
            .plus(" ").plus(getText(R.string.dialog_location_perm_reason))

        // Allow closes the rationale and makes the same request as requestLocationPermission, so
        // its answer follows the same path.
        dialogBinding.btPos.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.cancel()
                ActivityCompat.requestPermissions(
                    this@LocationBaseActivity,
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ),
                    permissionRequestCode
                )
            }
        })

        // Later only closes the sheet, and the chain resumes on the next onStart.
        dialogBinding.btNeg.setOnClickListener(DialogCancelListener(dialog))
        dialog.dismissWithAnimation = true
        dialog.setContentView(dialogBinding.root)
        dialog.show()
    }

    /**
     * MissingPermission is suppressed because this is reached only after the permission check or a
     * granted result.
     */
    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        Log.d(activityClassName, "startLocationUpdates")
        // A settings check that answers after onStop starts nothing; the next onStart checks again.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        // A null Looper makes the callback run on the calling thread's looper, which here is the
        // main thread.
        fusedLocationClient.requestLocationUpdates(
            locationRequest,
            _locationCallback,
            null /* Looper */
        )
    }

    private fun checkLocationSettingsThenStart() {
        Log.d(activityClassName, "startLocationUpdatesAfterGPSCheck")
        // Asks whether the device settings can satisfy locationRequest before registering, so
        // updates are not requested while location services are off.
        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(locationRequest)

        val client: SettingsClient = LocationServices.getSettingsClient(this)
        val task: Task<LocationSettingsResponse> = client.checkLocationSettings(builder.build())

        task.addOnSuccessListener { startLocationUpdates() }

        task.addOnFailureListener(object : OnFailureListener {
            override fun onFailure(e: Exception) {
                // Only two status codes lead anywhere; any other status leaves updates stopped
                // until the next onStart.
                when ((e as ApiException).statusCode) {
                    // Opens the system dialog that can switch on the needed settings, and its
                    // answer returns in onActivityResult under gpsResolutionRequestCode. If that
                    // intent cannot be sent, nothing more happens until the next onStart.
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                        val resolvableApiException = e as ResolvableApiException
                        resolvableApiException.startResolutionForResult(
                            this@LocationBaseActivity,
                            gpsResolutionRequestCode
                        )
                    } catch (sendEx: IntentSender.SendIntentException) {
                        //ignore
                    }
                    // When no dialog can change the settings, the GPS state alone decides: if GPS
                    // is on, updates start anyway, and otherwise the user is asked to turn it on.
                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE ->
                        when (Util.isGpsEnabled(this@LocationBaseActivity)) {
                            true -> startLocationUpdates()
                            else -> showEnableGpsDialog()
                        }
                }
            }
        })
    }

    /**
     * Entry point of the chain, also called from onStart; a granted foreground permission skips
     * straight to the settings check.
     */
    fun startLocationUpdatesAfterPermissionCheck() {
        Log.d(activityClassName, "startLocationUpdatesAfterPermissionCheck")
        when (Util.hasLocationForegroundPermission(this)) {
            true -> checkLocationSettingsThenStart()
            else -> requestLocationPermission()
        }
    }

    private fun stopLocationUpdates() {
        Log.d(activityClassName, "stopLocationUpdates")
        // Unregisters using the same callback object that was passed in startLocationUpdates.
        fusedLocationClient.removeLocationUpdates(_locationCallback)
    }
}
