/*
 * Shows the stored Bluetooth devices in a list and lets the user set an action for each one. The
 * view model's LiveData feeds the adapter, and the adapter's change callback writes edits back
 * through the view model. onCreate must inflate the binding and build the view model before
 * setupRecyclerView, because that method uses both.
 */
package com.priralor.returnapp.activities

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.priralor.returnapp.adapters.AdapterBtDevicesPref
import com.priralor.returnapp.databinding.ActivityBtDevicePrefBinding
import com.priralor.returnapp.db.entity.BluetoothDevice
import com.priralor.returnapp.viewModels.BtDevicePrefViewModel

class BtDevicePrefActivity : AppCompatActivity() {
    private val activityClassName = "com.priralor.returnapp.Activities.BtDevicePrefActivity"
    private lateinit var mainBinding: ActivityBtDevicePrefBinding
    private lateinit var viewModel: BtDevicePrefViewModel
    private val devicesAdapter = AdapterBtDevicesPref()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(activityClassName, "onCreate")
        mainBinding = ActivityBtDevicePrefBinding.inflate(layoutInflater)
        setContentView(mainBinding.root)
        // This is constructed directly with the Application, so every onCreate makes a new
        // instance.
        viewModel = BtDevicePrefViewModel(application)

        setupActionBar()
        setupRecyclerView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow enabled in setupActionBar just closes this screen.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun setupActionBar() {
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeButtonEnabled(true)
        }
    }

    private fun setupRecyclerView() {
        mainBinding.recyclerView.layoutManager = LinearLayoutManager(this)
        mainBinding.recyclerView.adapter = devicesAdapter

        // With this activity as the owner, list updates arrive only while it is at least started,
        // and observation ends when it is destroyed.
        viewModel.allBluetoothDevices.observe(this, object : Observer<List<BluetoothDevice>> {
            override fun onChanged(btDevices: List<BluetoothDevice>) {
                devicesAdapter.setBluetoothDevices(btDevices)
            }
        })

        // Each edit made in a row is passed, with its device, to the view model to persist.
        devicesAdapter.onChangeBtDeviceActionListener = { updatedBtDevice, action ->
            viewModel.updateBtDeviceAction(
                updatedBtDevice,
                action
            )
        }
    }
}
