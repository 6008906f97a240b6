package com.priralor.returnapp.db.entity

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * Class storing the user-ignored devices
 */
@Entity(tableName = "bluetooth_devices")
data class BluetoothDevice(
        var name: String,
        var address: String,
        var ignoreTime:Long,
        var ignored:Int,
        var firstDisconnect: Long
) {
        /**
         * Values defined for the ignored setting; the column is a plain Int, so nothing here
         * limits it to these three.
         */
        companion object {
                // Flags for ignoring a device
                @Ignore
                const val IGNORE_DEVICE:Int = 1

                @Ignore
                const val ASK_BEFORE_SAVING:Int = 2

                @Ignore
                const val SAVE_WITHOUT_ASKING:Int = 3
        }

        /**
         * Left at 0 so Room assigns a new id on insert.
         */
        @PrimaryKey(autoGenerate = true)
        var id:Long = 0
}
