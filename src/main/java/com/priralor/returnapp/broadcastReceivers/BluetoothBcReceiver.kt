/*
 * Starts AutoSaveService in the foreground when a Bluetooth device disconnects and Bluetooth
 * auto-save is on in preferences. The disconnected device is handed to the service.
 */
package com.priralor.returnapp.broadcastReceivers

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.priralor.returnapp.helper.Preferences
import com.priralor.returnapp.services.AutoSaveService

class BluetoothBcReceiver : BroadcastReceiver() {
    private val logTag = "com.priralor.returnapp.broadcastReceivers.BluetoothBroadcast"

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(logTag, "onReceive BluetoothBroadcast")

        val btAction = intent.action
        val preferences = Preferences(context)

        // A finished disconnect and a disconnect request both count. One disconnect can therefore
        // deliver two broadcasts and start the service twice.
        if ((preferences.isAutoSaveBtEnabled)
            && ((btAction == BluetoothDevice.ACTION_ACL_DISCONNECTED)
                    || (btAction == BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED))
        ) {
            Log.d(logTag, "BT disconnected")
            val bluetoothDevice: BluetoothDevice? =
                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)

            // Without a device extra there is no device to pass on, so the broadcast is ignored.
            if (bluetoothDevice != null) {
                ContextCompat.startForegroundService(
                    context, AutoSaveService.createStartFromBluetoothIntent(
                        context,
                        bluetoothDevice
                    )
                )
            }
        }
    }
}
