/*
 * Room entity for saved_locations_table storing a saved place's name, coordinates, optional note,
 * address and image paths, with helpers that substitute a caller-given string for a null address.
 */
package com.priralor.returnapp.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.android.gms.maps.model.LatLng
import com.priralor.returnapp.helper.toFormattedString

@Entity(tableName = "saved_locations_table")
data class LocationItem(

        var name: String,
        var note: String? = null,
        var latitude: Double,
        var longitude: Double,
        var address: String? = null,
        var time: Long,
        var imagePath: String? = null,
        var thumbImagePath: String? = null
) {
    fun getAddressNullSafe(emptyAddressString: String) : String {
        return address ?: emptyAddressString
    }

    fun getAddressOrCoordinates(getAddress:Boolean, emptyAddressString: String) : String{
        // When getAddress is false the stored address is ignored even if set, and the coordinates
        // are shown instead.
        return if(getAddress) address ?: emptyAddressString else latLng.toFormattedString()
    }

    /**
     * Built anew on each access, so later edits to latitude or longitude show up.
     */
    val latLng: LatLng
    get() = LatLng(latitude, longitude)

    /**
     * Only thumbImagePath is checked; imagePath plays no part.
     */
    fun hasLegacyImageSource(): Boolean{
        return thumbImagePath != null
    }

    @PrimaryKey(autoGenerate = true)
    var id: Int = 0

}
