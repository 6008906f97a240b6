package com.priralor.returnapp

import androidx.lifecycle.LiveData
import androidx.room.RoomDatabase
import com.priralor.returnapp.db.BluetoothDevicesDatabase
import com.priralor.returnapp.db.LocationItemDatabase
import com.priralor.returnapp.repositories.DeviceLocationRepository

/** Shared by the tests: every test starts from the state of a new app process. */
object TestSupport {
    /** Forgets the process-wide singletons (the databases and the last user fix) that outlive Robolectric's app. */
    fun resetProcessState() {
        for (database in listOf(LocationItemDatabase::class.java, BluetoothDevicesDatabase::class.java)) {
            val instance = database.getDeclaredField("instance").apply { isAccessible = true }
            (instance.get(null) as RoomDatabase?)?.close()
            instance.set(null, null)
        }
        val liveData = DeviceLocationRepository.currentUserLocation
        val notSet = LiveData::class.java.getDeclaredField("NOT_SET").apply { isAccessible = true }.get(null)
        LiveData::class.java.getDeclaredField("mData").apply { isAccessible = true }.set(liveData, notSet)
        LiveData::class.java.getDeclaredField("mVersion").apply { isAccessible = true }.setInt(liveData, -1)
    }
}
