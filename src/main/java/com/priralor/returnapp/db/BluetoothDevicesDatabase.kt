/*
 * Provides one process-wide Room database for the bluetooth_devices table. It is built lazily on
 * first access and shared through the companion.
 */
package com.priralor.returnapp.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.priralor.returnapp.db.dao.BluetoothDevicesDao
import com.priralor.returnapp.db.entity.BluetoothDevice

@Database(entities = [BluetoothDevice::class], version = 1)
abstract class BluetoothDevicesDatabase : RoomDatabase() {
    abstract fun btDeviceDao(): BluetoothDevicesDao

    companion object {
        @Volatile
        private var instance: BluetoothDevicesDatabase? = null

        fun getInstance(context: Context): BluetoothDevicesDatabase? {
            // Double-checked locking: the unlocked check avoids taking the lock once the database
            // exists, and @Volatile makes a newly built instance visible to other threads.
            if (instance == null) {
                synchronized(BluetoothDevicesDatabase::class) {
                    // The second check inside the lock stops two first callers from both building
                    // a database. The application context keeps a short-lived caller from being
                    // retained. Destructive fallback means a version bump without a migration
                    // wipes the stored devices.
                    if (instance == null) instance = Room.databaseBuilder(
                        context.applicationContext,
                        BluetoothDevicesDatabase::class.java, "bluetooth_devices_database"
                    )
                        .fallbackToDestructiveMigration()
                        .build()
                }
            }
            return instance
        }
    }
}
