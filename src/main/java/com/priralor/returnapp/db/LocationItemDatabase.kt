/*
 * Holds the single Room database for saved locations. It is built on the first request and kept in
 * the companion for the rest of the process.
 */
package com.priralor.returnapp.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.priralor.returnapp.db.dao.LocationItemDao
import com.priralor.returnapp.db.entity.LocationItem

@Database(entities = [LocationItem::class], version = 1)
abstract class LocationItemDatabase : RoomDatabase() {
    abstract fun locationItemDao(): LocationItemDao

    companion object {
        @Volatile
        private var instance: LocationItemDatabase? = null

        /**
         * Returns the cached instance when it is set. Otherwise the database is built under a
         * class lock, with a recheck inside the lock so concurrent first callers share one
         * database.
         */
        fun getInstance(context: Context): LocationItemDatabase? {
            if (instance == null) {
                synchronized(LocationItemDatabase::class) {
                    // Because of the destructive fallback, raising the version without a migration
                    // drops all saved locations.
                    if (instance == null) instance = Room.databaseBuilder(
                        context.applicationContext,
                        LocationItemDatabase::class.java, "location_item_database"
                    )
                        .fallbackToDestructiveMigration()
                        .build()
                }
            }
            return instance
        }
    }
}
