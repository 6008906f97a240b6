/*
 * Resets process-wide static state between Robolectric tests and waits for the app's asynchronous
 * work. resetProcessState runs at the start of each test, before any activity or database is
 * touched, so caches and singletons from an earlier test don't carry over into a new app instance.
 * waitUntil alternates draining the main looper with checking a condition, because the app's
 * background work finishes off the main thread and posts its results back to it.
 */
package com.priralor.returnapp

import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.FileProvider
import androidx.lifecycle.LiveData
import androidx.room.RoomDatabase
import com.priralor.returnapp.db.BluetoothDevicesDatabase
import com.priralor.returnapp.db.LocationItemDatabase
import com.priralor.returnapp.repositories.DeviceLocationRepository
import org.robolectric.Shadows.shadowOf

/** Shared by the tests: every test starts from the state of a new app process. */
object TestSupport {
    /** Forgets the process-wide state (night mode, FileProvider's roots, the current snackbar, the databases, the last user fix) that outlives Robolectric's app. */
    fun resetProcessState() {
        // The delegates of earlier tests' activities would be recreated by a night-mode change.
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
            .get(null) as MutableCollection<*>).clear()
        // Back to the follow-system default, so a night mode chosen in an earlier test doesn't
        // carry over.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        // FileProvider caches the roots (under the old app's files dir) it read from the manifest.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // A snackbar left current by an earlier test holds the next one back, weakly held, so a GC loses it.
        Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
            .apply { isAccessible = true }.set(null, null)
        // Each Room singleton is closed before its field is nulled, so no connection to the old
        // app's database stays open and the next access finds no cached instance.
        for (database in listOf(LocationItemDatabase::class.java, BluetoothDevicesDatabase::class.java)) {
            val instance = database.getDeclaredField("instance").apply { isAccessible = true }
            (instance.get(null) as RoomDatabase?)?.close()
            instance.set(null, null)
        }
        // Rewinds the shared LiveData to its never-set state: with mData back at NOT_SET its value
        // reads null, and -1 is LiveData's starting version, so observers added later receive no
        // fix left over from an earlier test.
        val liveData = DeviceLocationRepository.currentUserLocation
        val notSet = LiveData::class.java.getDeclaredField("NOT_SET").apply { isAccessible = true }.get(null)
        LiveData::class.java.getDeclaredField("mData").apply { isAccessible = true }.set(liveData, notSet)
        LiveData::class.java.getDeclaredField("mVersion").apply { isAccessible = true }.setInt(liveData, -1)
    }

    /** Runs the main looper ([idle]), then waits for the app's background work until [condition] holds. */
    fun waitUntil(seconds: Long = 5, idle: () -> Unit = { shadowOf(Looper.getMainLooper()).idle() }, condition: () -> Boolean) {
        // Deadline in nanoseconds; with the default of 5 s it is now plus 5_000_000_000.
        val end = System.nanoTime() + seconds * 1_000_000_000
        while (true) {
            // The looper is idled before every check so callbacks posted by background work can
            // run, and the condition is checked before the deadline, so one that already holds
            // never times out; the short real sleep gives background threads time to progress.
            idle()
            if (condition()) return
            check(System.nanoTime() < end) { "timed out" }
            Thread.sleep(10)
        }
    }
}
