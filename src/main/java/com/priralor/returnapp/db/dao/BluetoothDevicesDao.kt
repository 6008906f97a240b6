/*
 * Declares the Room queries for stored Bluetooth devices, and Room generates the implementation.
 * The suspend methods run on Room's own executor. The plain ones must be called from a background
 * thread.
 */
package com.priralor.returnapp.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.priralor.returnapp.db.entity.BluetoothDevice
import kotlinx.coroutines.flow.Flow

@Dao
interface BluetoothDevicesDao {
    /**
     * Returns the row id of the inserted device.
     */
    @Insert
    fun insert(btDevice: BluetoothDevice): Long

    @Update
    suspend fun updateBluetoothDevice(btDevice: BluetoothDevice)

    @Query("DELETE FROM bluetooth_devices WHERE id =:id")
    suspend fun deleteBluetoothDeviceById(id: Long)

    @Query("DELETE FROM bluetooth_devices")
    fun deleteAllBluetoothDevices()

    /**
     * The Flow emits the whole list again whenever the table changes, with the most recent first
     * disconnect first.
     */
    @Query("SELECT * FROM bluetooth_devices ORDER BY firstDisconnect DESC")
    fun getAllBluetoothDevices(): Flow<List<BluetoothDevice>>

    @Query("SELECT * FROM bluetooth_devices WHERE ignored = 1")
    suspend fun getAllIgnoredBluetoothDevices(): List<BluetoothDevice>

    /**
     * Returns a list because nothing here makes address unique. An empty list means the address is
     * unknown.
     */
    @Query("SELECT * FROM bluetooth_devices WHERE address =:btDeviceAddress")
    fun getBluetoothDevicesByAddress(btDeviceAddress: String): List<BluetoothDevice>

    @Query("SELECT * FROM bluetooth_devices WHERE ignored = 1 AND address =:btDeviceAddress")
    fun getIgnoredBluetoothDevicesByAddress(btDeviceAddress: String): List<BluetoothDevice>

    /**
     * Returns a list rather than one item, empty when no row has that id.
     */
    @Query("SELECT * FROM bluetooth_devices WHERE id = :id")
    fun getBluetoothDeviceById(id: Long): List<BluetoothDevice>
}
