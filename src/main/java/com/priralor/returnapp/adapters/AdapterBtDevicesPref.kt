/*
 * A RecyclerView adapter lists Bluetooth devices, each row showing the name and three chips:
 * ignore, ask before saving, or save without asking. setBluetoothDevices swaps in a new list and
 * redraws every row, and binding checks the chip that matches the device's ignored value. When the
 * user checks a chip, the row's holder takes the device at its layout position and passes it, with
 * the matching BluetoothDevice constant, to onChangeBtDeviceActionListener if one is set.
 */
package com.priralor.returnapp.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.priralor.returnapp.R
import com.priralor.returnapp.db.entity.BluetoothDevice

class AdapterBtDevicesPref : RecyclerView.Adapter<AdapterBtDevicesPref.BluetoothDeviceItemHolder>() {

    /**
     * Starts empty, so getItemCount returns 0 until setBluetoothDevices is called.
     */
    private var _btDevices: List<BluetoothDevice> = ArrayList()

    fun setBluetoothDevices(btDevices: List<BluetoothDevice>) {
        _btDevices = btDevices
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = _btDevices.size

    override fun onBindViewHolder(holder: BluetoothDeviceItemHolder, position: Int) {
        val btDevice = _btDevices[position]
        holder.tvBtName.text = btDevice.name
        // A value outside the three constants checks no chip here, so a reused row keeps the chip
        // it showed before.
        btDevice.ignored.let {
            when (it) {
                BluetoothDevice.IGNORE_DEVICE -> holder.chipIgnore.isChecked = true
                BluetoothDevice.ASK_BEFORE_SAVING -> holder.chipAskBefore.isChecked = true
                BluetoothDevice.SAVE_WITHOUT_ASKING -> holder.chipDontAskBefore.isChecked = true
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BluetoothDeviceItemHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_bt_device, parent, false)
        return BluetoothDeviceItemHolder(view)
    }

    /**
     * Set by the owner; it receives the row's device and one of IGNORE_DEVICE, ASK_BEFORE_SAVING
     * or SAVE_WITHOUT_ASKING.
     */
    var onChangeBtDeviceActionListener: ((btDevice: BluetoothDevice, action: Int) -> Unit)? = null

    inner class BluetoothDeviceItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvBtName: TextView = itemView.findViewById(R.id.tvBtName)
        val chipGroup: ChipGroup = itemView.findViewById(R.id.cgBtDevicesListItem)
        val chipIgnore: Chip = itemView.findViewById(R.id.chIgnore)
        val chipAskBefore: Chip = itemView.findViewById(R.id.chAskBefore)
        val chipDontAskBefore: Chip = itemView.findViewById(R.id.chDontAskBefor)

        init {
            // Any other checked id, such as the one given when no chip is checked, calls nothing.
            chipGroup.setOnCheckedChangeListener { _, checkedId ->
                when (checkedId) {
                    R.id.chAskBefore -> {
                        // layoutPosition indexes _btDevices directly, so the list must match the
                        // rows as drawn.
                        onChangeBtDeviceActionListener?.invoke(
                            _btDevices[layoutPosition],
                            BluetoothDevice.ASK_BEFORE_SAVING
                        )
                    }
                    R.id.chDontAskBefor -> {
                        onChangeBtDeviceActionListener?.invoke(
                            _btDevices[layoutPosition],
                            BluetoothDevice.SAVE_WITHOUT_ASKING
                        )
                    }
                    R.id.chIgnore -> {
                        onChangeBtDeviceActionListener?.invoke(
                            _btDevices[layoutPosition],
                            BluetoothDevice.IGNORE_DEVICE
                        )
                    }
                }
            }
        }
    }
}
