/*
 * Wraps the Bluetooth device DAO for callers that hold an Application. The DAO is taken once in
 * init from the database singleton. Address lookups return the first match or null.
 * shouldBtDeviceBeIgnored treats a null address as ignored.
 */
package com.priralor.returnapp.repositories

import android.app.Application

import com.priralor.returnapp.db.BluetoothDevicesDatabase
import com.priralor.returnapp.db.dao.BluetoothDevicesDao
import com.priralor.returnapp.db.entity.BluetoothDevice

import kotlinx.coroutines.flow.Flow

class BluetoothDevicesRepository(application: Application) {

    var btDeviceDao: BluetoothDevicesDao

    init {
        // The !! assumes getInstance never returns null here; if it does, constructing the
        // repository throws.
        val database: BluetoothDevicesDatabase = BluetoothDevicesDatabase.getInstance(application.applicationContext)!!
        btDeviceDao = database.btDeviceDao()
    }

    fun saveNewBtDevice(btDevice: BluetoothDevice): Long {
        return btDeviceDao.insert(btDevice)
    }

    suspend fun updateBtDevice(btDevice: BluetoothDevice) {
        btDeviceDao.updateBluetoothDevice(btDevice)
    }

    suspend fun deleteAllBluetoothDevicesInDB(){
        btDeviceDao.deleteAllBluetoothDevices()
    }

    val allBtDevices: Flow<List<BluetoothDevice>>
        get() = btDeviceDao.getAllBluetoothDevices()

    fun getBtDeviceByAddress(btAddress: String?): BluetoothDevice? {
        if (btAddress != null) {
            val btItemList = btDeviceDao.getBluetoothDevicesByAddress(btAddress)
            if (btItemList.isNotEmpty()) {
                // If several rows share the address, only the first one the DAO returns is used.
                return btItemList[0]
            }
        }
        return null
    }

    /**
     * Returns false only for a non-null address with no ignored entry. A null address, or any
     * ignored row for the address, gives true.
     */
    fun shouldBtDeviceBeIgnored(btAddress: String?): Boolean {
        if (btAddress != null) {
            val btDeviceList = btDeviceDao.getIgnoredBluetoothDevicesByAddress(btAddress)
            if (btDeviceList.isNotEmpty()) {
                return true
            }
            return false
        }
        return true
    }



}
