/*
 * Runs under native graphics mode so that drawing yields real pixels. It builds the activity named
 * by the launch intent through create, start, resume and visible, then drains the main looper. It
 * then forces a 1080 by 1920 layout on the decor view and draws it into a bitmap of the same size.
 */
package com.priralor.returnapp

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): does the host's part as Android does when the app's icon is tapped: resolves the launcher
 * activity from the manifest, starts it, lets its first frame settle and saves the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        // Runs posted work, such as first data loads, so the frame shows the screen after it has
        // run.
        shadowOf(Looper.getMainLooper()).idle()
        val screen = activity.window.decorView
        // No display lays out the test window, so measure and layout are done here with exact
        // specs that match the bitmap.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        screen.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the run's working directory, and the target folder must exist or
        // opening the stream throws.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
