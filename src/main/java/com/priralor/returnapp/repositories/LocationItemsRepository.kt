/*
 * Gives the app one access point to saved location items. The DAO and a Preferences instance are
 * created once in init from the application context. Most operations are suspend functions that
 * call the DAO directly. Deleting everything runs on an AsyncTask instead.
 * transferPreferenceLocItemsToDatabase moves items that were stored in preferences into the
 * database and then clears them from preferences.
 */
package com.priralor.returnapp.repositories

import android.app.Application
import android.os.AsyncTask

import com.priralor.returnapp.db.LocationItemDatabase
import com.priralor.returnapp.db.dao.LocationItemDao
import com.priralor.returnapp.db.entity.LocationItem
import com.priralor.returnapp.helper.Preferences

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

class LocationItemsRepository(application: Application) {

    var locationItemDao: LocationItemDao
    private val preferences: Preferences

    init {
        // The !! assumes getInstance never returns null; if it does, construction throws.
        val database: LocationItemDatabase = LocationItemDatabase.getInstance(application.applicationContext)!!
        locationItemDao = database.locationItemDao()
        preferences = Preferences(application.applicationContext)
    }


    suspend fun saveNewLocationItem(locationItem: LocationItem):Long {
        return locationItemDao.insert(locationItem)
    }

    suspend fun updateLocationItem(locationItem: LocationItem) {
        locationItemDao.updateLocationItem(locationItem)
    }

    suspend fun deleteLocationItem(locItemId: Int) {
        locationItemDao.deleteLocationItemById(locItemId)
    }

        /**
         * Fire-and-forget: this returns before the rows are gone, so a read made right after may
         * still see them.
         */
        fun deleteAllLocationItems() {
            DeleteAllLocationItemsTask(
                locationItemDao
            ).execute()
        }

        private class DeleteAllLocationItemsTask(private val locationItemDao: LocationItemDao): AsyncTask<Unit, Void, Unit>(){

            override fun doInBackground(vararg params: Unit?) {
                locationItemDao.deleteAllLocationItems()
            }

        }

    /**
     * Each preference item is copied field by field into a LocationItem and inserted one at a
     * time. The preference list is deleted only after every insert has finished. If an insert
     * throws, the list stays, including items already copied to the database.
     */
    suspend fun transferPreferenceLocItemsToDatabase() {
        if(preferences.locList!=null) {
            // The loop and the preference deletion run on the IO dispatcher, whatever context the
            // caller uses.
            withContext(Dispatchers.IO) {
                for (locItem in preferences.locList) {
                    val locationItem = LocationItem(
                        locItem.name,
                        locItem.note,
                        locItem.latLng.latitude,
                        locItem.latLng.longitude,
                        locItem.address,
                        locItem.time,
                        locItem.imagePath,
                        locItem.imageThumbPath
                    )
                    this@LocationItemsRepository.saveNewLocationItem(locationItem)
                }
                preferences.deleteLocList()
            }
        }
    }

    /**
     * Only the id of the item is used; its other fields do not affect which row is deleted.
     */
    suspend fun deleteLocationItem(locationItem: LocationItem) {
        locationItemDao.deleteLocationItemById(locationItem.id)
    }

        val allLocationItems: Flow<List<LocationItem>>
            get() = locationItemDao.getAllLocationItems()

    /**
     * The nullable result is passed through unchanged from the DAO.
     */
    suspend fun getLocationItemById(id: Int): LocationItem? {
        return locationItemDao.getLocationItemById(id)
    }

        }
