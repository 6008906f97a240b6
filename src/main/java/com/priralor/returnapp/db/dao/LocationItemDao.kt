/*
 * Declares the Room queries for saved locations. Inserts, updates and single lookups are suspend
 * calls, and the full list is a live Flow.
 */
package com.priralor.returnapp.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.priralor.returnapp.db.entity.LocationItem
import kotlinx.coroutines.flow.Flow

@Dao
interface LocationItemDao {

    /**
     * Returns the generated row id of the inserted item.
     */
    @Insert
    suspend fun insert(locationItem: LocationItem): Long

    @Update
    suspend fun updateLocationItem(locationItem: LocationItem)

    @Query("DELETE FROM saved_locations_table WHERE id =:id")
    suspend fun deleteLocationItemById(id: Int)

    @Query("DELETE FROM saved_locations_table")
    fun deleteAllLocationItems()

    /**
     * Emits again on every table change, newest time first.
     */
    @Query("SELECT * FROM saved_locations_table ORDER BY time DESC")
    fun getAllLocationItems(): Flow<List<LocationItem>>

    /**
     * Returns null when no row matches the id.
     */
    @Query("SELECT * FROM saved_locations_table WHERE id = :id")
    suspend fun getLocationItemById(id: Int): LocationItem?
}
