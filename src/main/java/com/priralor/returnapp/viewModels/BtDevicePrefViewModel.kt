/*
 * Feeds a settings screen the stored Bluetooth devices as LiveData and writes back a device's
 * chosen action. The passed row is changed in place, then the repository update runs on the IO
 * dispatcher in viewModelScope, so clearing the ViewModel cancels a pending write.
 */
package com.priralor.returnapp.viewModels

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.priralor.returnapp.db.entity.BluetoothDevice
import com.priralor.returnapp.repositories.BluetoothDevicesRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BtDevicePrefViewModel(
    val application: Application
) : ViewModel() {
    private val repository = BluetoothDevicesRepository(this.application)
    /** Known devices, the most recent first disconnect first (the DAO's order). */
    val allBluetoothDevices: LiveData<List<BluetoothDevice>> = this.repository.allBtDevices.asLiveData()

    /** Stores the action (1 ignore, 2 ask before saving, 3 save without asking) in `ignored`. */
    fun updateBtDeviceAction(btDevice: BluetoothDevice, action: Int) {
        btDevice.ignored = action
        viewModelScope.launch(Dispatchers.IO) { repository.updateBtDevice(btDevice) }
    }
}
