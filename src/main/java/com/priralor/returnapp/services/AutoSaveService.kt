package com.priralor.returnapp.services

import android.util.Log
import com.google.android.gms.maps.model.LatLng
import com.priralor.returnapp.db.entity.LocationItem
import com.priralor.returnapp.helper.getFormattedAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AutoSaveService : CoroutineService() {

    private suspend fun handleValidLocation(position: LatLng) {
        Log.d(logTag, "handleValidLocation")
        // The address lookup runs on the IO dispatcher under ioJob, so cancelling ioJob also
        // cancels a lookup still in progress.
        val address = withContext(Dispatchers.IO + ioJob) { getFormattedAddress(position, applicationContext) }
        // The address is resolved once before branching, so every auto-save mode gets the same
        // text.
        when (autoSaveType) {
            AutoSaveType.BT_ASK_BEFORE_SAVE -> postBtSaveLocationNotification(position, address)
            AutoSaveType.BT_SAVE_WITHOUT_ASKING -> saveLocationAtPosition(position, address)
            AutoSaveType.ACTIVITY_RECOGNITION_SAVE_VEHICLE -> postActRecSaveLocationNotification(position, address)
        }
    }

    private suspend fun saveLocation(position: LatLng, address: String) {
        Log.d(logTag, "saveLocationInDbAndPostNotification")
        val savedTimestamp = withContext(Dispatchers.IO + ioJob) {
            locationItemsRepository.saveNewLocationItem(LocationItem(
                    name = btDeviceName,
                    lat = position.latitude,
                    lng = position.longitude,
                    address = address,
                    timestamp = System.currentTimeMillis()))
        }

        // Runs only after the save returns, using the timestamp the repository returned rather
        // than a fresh clock reading.
        postBtSavedLocationNotification(address, savedTimestamp)
    }

}
