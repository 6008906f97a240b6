package com.priralor.returnapp

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.DetectedActivity
import com.priralor.returnapp.helper.ActivityRecognitionHelper
import com.priralor.returnapp.services.AutoSaveService
import com.priralor.returnapp.standins.ShadowActivityRecognition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootAndActivityRecognitionTest {
    @Before
    fun setUp() {
        TestSupport.resetProcessState()
        // Bluetooth is left off, so only activity recognition can start the service.
        setUpAutoSave(activityRecognition = true)
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
    }

    /** What the device reports when the user leaves a vehicle (or gets off a bicycle). */
    private fun leave(activityType: Int = DetectedActivity.IN_VEHICLE) {
        // An EXIT transition stamped with the current realtime clock.
        ShadowActivityRecognition.sendTransitions(app, ActivityTransitionEvent(activityType,
            ActivityTransition.ACTIVITY_TRANSITION_EXIT, SystemClock.elapsedRealtimeNanos()))
        // Runs the receiver that gets the transition, which may start the service.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun boot() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun inVehicleExit_asksHaveYouJustParked_andSavesCarPark() {
        // As the auto-save settings register it when activity recognition is chosen.
        ActivityRecognitionHelper.start(app) {}
        leave()
        val service = startedService()!!
        waitFor { shadowOf(service).lastForegroundNotificationId == AutoSaveService.NOTIF_ID_PERSISTENT_SERVICE }
        sendFix()
        finished(service)
        assertEquals(listOf("Have you just parked?", "You left a vehicle",
            "You left a vehicle. Save your position? \"$ADDRESS\" This detection is in beta.", "Save"), shown()!!.seen())
        tap(shown()!!, "Save")
        finished(startedService()!!)
        assertEquals(listOf("Car park", ADDRESS), places().single().run { listOf(name, address) })
        assertNull(shown())
    }

    @Test
    fun otherActivityTypes_endWithNothingPosted() {
        ActivityRecognitionHelper.start(app) {}
        leave(DetectedActivity.ON_BICYCLE)
        // An exit from cycling starts no service.
        assertNull(shadowOf(app).nextStartedService)
        // The service itself ends at once for any type but IN_VEHICLE.
        val service = Robolectric.buildService(AutoSaveService::class.java,
            AutoSaveService.createStartFromActivityRecognition(app, DetectedActivity.ON_BICYCLE)).create().startCommand(0, 1).get()
        finished(service)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun bootRegistersActivityRecognitionAgain() {
        // No explicit start here: the boot broadcast alone has to register.
        boot()
        leave()
        assertEquals(AutoSaveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun boot_withoutPermissionOrWithActivityRecognitionOff_registersNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        // Booting without the permission registers nothing, and granting the permission afterwards
        // does not register either.
        boot()
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        leave()
        // Booting with only Bluetooth chosen registers nothing, and turning activity recognition
        // back on in the stored settings alone does not register.
        setUpAutoSave(bluetooth = true)
        boot()
        setUpAutoSave(activityRecognition = true)
        leave()
        // Neither exit started a service.
        assertNull(shadowOf(app).nextStartedService)
    }
}
