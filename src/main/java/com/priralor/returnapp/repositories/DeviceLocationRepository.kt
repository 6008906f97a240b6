/*
 * A process-wide holder for the latest device location. Writers push updates through
 * updateCurrentUserLocation, and observers get it only as read-only LiveData.
 */
package com.priralor.returnapp.repositories

import android.location.Location

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

object DeviceLocationRepository {

    private val locationLiveData = MutableLiveData<Location>()
    private val currentUserLocationData: LiveData<Location> = locationLiveData

    fun updateCurrentUserLocation(newUserLocation:Location){
        // LiveData.setValue must be called on the main thread and throws on other threads.
        locationLiveData.value = newUserLocation
    }

    val currentUserLocation: LiveData<Location>
        get() = currentUserLocationData

}
