package com.priralor.returnapp

import android.Manifest
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.amulyakhare.textdrawable.TextDrawable
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.priralor.returnapp.activities.MainPageActivity
import com.priralor.returnapp.db.LocationItemDatabase
import com.priralor.returnapp.db.entity.LocationItem
import com.priralor.returnapp.helper.Preferences
import com.priralor.returnapp.helper.isDarkTheme
import com.priralor.returnapp.standins.ShadowGeocoder
import com.priralor.returnapp.standins.ShadowGoogleMap
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.util.Locale

/** The main screen's jobs, from the launcher activity to what the user sees or what is stored. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * A getter, so it follows the application Robolectric sets up for each test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The double bang fails the test if getInstance gives null.
     */
    private val dao get() = LocationItemDatabase.getInstance(app)!!.locationItemDao()
    private val march2020 = 1583064000000L // 2020-03-01 12:00 UTC
    private lateinit var screen: MainPageActivity
    /**
     * One canvas is reused for every frame of a test.
     */
    private val frame by lazy { Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)) }

    @Before
    fun setUp() {
        TestSupport.resetProcessState()
        ShadowGeocoder.reset()
    }

    // --- input and what the user sees ---

    private fun place(name: String, time: Long = march2020, address: String? = null, photo: String? = null,
                      lat: Double = 52.52, lng: Double = 13.405) =
        runBlocking { dao.insert(LocationItem(name, null, lat, lng, address, time, photo)) }.toInt()

    private fun stored() = runBlocking { dao.getAllLocationItems().first() }

    /**
     * Written under the app's files folder so that deletion tests can check that it is gone.
     */
    private fun photo() = File(app.filesDir, "Pictures/p.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(8)) }

    /**
     * The screen shows this entry as "Hauptstr. 12\n10115 Berlin".
     */
    private fun address(lat: Double, lng: Double) = ShadowGeocoder.addAddress(Address(Locale.GERMANY).apply {
        latitude = lat; longitude = lng; thoroughfare = "Hauptstr."; subThoroughfare = "12"; postalCode = "10115"; locality = "Berlin"
    })

    /**
     * Grants only the foreground permissions, which the screen asks for.
     */
    private fun allowLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /**
     * Stamped with the current time on both clocks; idle lets the screen's listener take the fix.
     */
    private fun fix(lat: Double, lng: Double, accuracy: Float) {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; this.accuracy = accuracy
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle()
    }

    /** Starts the launcher activity as Android does, with [lastOpened] as the place opened last. */
    private fun start(lastOpened: Int = -1) {
        // Stored before the activity is built, because the screen reads it when it starts.
        Preferences(app).saveLastLocationId(lastOpened)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        screen = Robolectric.buildActivity(MainPageActivity::class.java, launch).setup().get()
        idle()
    }

    /** Runs what is due, then lays out and draws the screen as a frame does (the drawer settles while drawn). */
    private fun idle() {
        // The first idle runs posted work before layout, and the second, after draw, runs what
        // drawing posted.
        shadowOf(Looper.getMainLooper()).idle()
        screen.window.decorView.apply {
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 1920)
            draw(frame)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun pass(millis: Long) {
        // Moves the looper's clock on by millis, running delayed tasks that fall due, then draws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        idle()
    }

    /**
     * Each round between checks runs idle, so UI that settles only when drawn can meet the
     * condition.
     */
    private fun waitUntil(condition: () -> Boolean) = TestSupport.waitUntil(idle = ::idle, condition = condition)

    private fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = screen.findViewById<View>(id).performClick().also { idle() }
    private val sheetState get() = BottomSheetBehavior.from(screen.findViewById<View>(R.id.incBottomSheet)).state
    /**
     * The drawer is found as the DrawerLayout that holds the app bar include.
     */
    private val drawer get() = screen.findViewById<View>(R.id.incAppBarFab).parent as DrawerLayout
    /**
     * Only rows attached as children, which are the ones laid out by the last idle.
     */
    private val rows get() = screen.findViewById<RecyclerView>(R.id.drawer_recycler_view).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private val names get() = rows.map { it.text(R.id.name) }
    /**
     * The double bang fails if no dialog was shown.
     */
    private val dialog: Dialog get() = ShadowDialog.getLatestDialog()!!
    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Dialog.click(id: Int) = findViewById<View>(id).performClick().also { idle() }
    private fun Dialog.enterName(name: String) = findViewById<TextView>(R.id.etName).setText(name)
    /**
     * getMapAsync delivers the map through the main looper, so idle must run before map holds it;
     * each read asks again.
     */
    private val map: GoogleMap get() {
        var map: GoogleMap? = null
        (screen.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        idle()
        return map!!
    }
    private val markers get() = (Shadow.extract(map) as ShadowGoogleMap).markers

    /**
     * Searches depth first for the snackbar's text view and returns the first text found, or null.
     */
    private fun snackbarText(view: View): String? =
        if (view.id == com.google.android.material.R.id.snackbar_text) (view as TextView).text.toString()
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { snackbarText(group.getChildAt(it)) } }

    /** The text of the snackbar once it is shown: task by task, as a full idle plays its 2.75 s through. */
    private fun snackbar(): String? {
        // Gives null if 100 tasks pass without a snackbar.
        repeat(100) { snackbarText(screen.window.decorView)?.let { return it }; shadowOf(Looper.getMainLooper()).runOneTask() }
        return null
    }

    /** A finger's swipe from the left edge of the drawer [row] to its right edge. */
    private fun swipe(row: View) {
        val list = row.parent as RecyclerView
        val y = row.top + row.height / 2f
        val down = SystemClock.uptimeMillis()
        // All events share the down time as one gesture, and each event's time is the down time
        // plus at milliseconds.
        fun touch(action: Int, x: Float, at: Long) = list.dispatchTouchEvent(MotionEvent.obtain(down, down + at, action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, 1f, 0)
        // Ten moves 20 ms apart cross the list in tenths; for a list 600 px wide that is 60, 120,
        // up to 600 px.
        for (step in 1..10) touch(MotionEvent.ACTION_MOVE, step * list.width / 10f, step * 20L)
        touch(MotionEvent.ACTION_UP, list.width.toFloat(), 220)
        // Gives the swipe's animation 500 ms to end.
        pass(500)
    }

    // --- one test per job ---

    @Test
    fun startAppliesThemeListsPlacesNewestFirstAndRestoresTheLastOpened() {
        // The theme is stored before onCreate runs again, so the application reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("theme", "dark").commit()
        (app as ReturnApplication).onCreate() // the process start, now with a saved theme
        val older = place("Car", time = march2020)
        // It is a minute newer, so the list shows it first.
        place("Bike", time = march2020 + 60_000)
        start(lastOpened = older)
        waitUntil { text(R.id.tvBSLocationName) == "Car" }
        assertTrue(screen.isDarkTheme())
        assertNotNull(screen.findViewById<Toolbar>(R.id.toolbar).navigationIcon) // the drawer toggle
        assertEquals(listOf("Bike", "Car"), names)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.no_item).visibility)
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState)
    }

    @Test
    fun placesOfAnOlderVersionMoveIntoTheDatabase() {
        val prefs = app.getSharedPreferences("returnPreferences", 0)
        prefs.edit().putString("locList", """[{"name":"Car","note":"Level 2","latlng":{"latitude":52.5,"longitude":13.4},
            "time":$march2020,"addess":"Hauptstr. 12"}]""").commit()
        start()
        waitUntil { names == listOf("Car") }
        val moved = stored().single()
        assertEquals(listOf("Level 2", 52.5, 13.4, "Hauptstr. 12", march2020),
            listOf(moved.note, moved.latitude, moved.longitude, moved.address, moved.time))
        // After the move the old list is left as an empty string, not removed.
        assertEquals("", prefs.getString("locList", null))
    }

    @Test
    fun addFabWithAnAccurateFixSavesItUnderTheNameWithItsAddress() {
        allowLocation()
        address(48.1, 11.5)
        start()
        // An accuracy of 5 m goes straight to the name dialog, while 200 m opens the low accuracy
        // dialog in another test.
        fix(48.1, 11.5, accuracy = 5f)
        click(R.id.fabAddLoc)
        assertEquals(app.getString(R.string.save_new_location), dialog.text(R.id.tvDialogTitle))
        dialog.enterName("Car")
        dialog.click(R.id.btPos)
        waitUntil { text(R.id.tvBSLocationName) == "Car" && text(R.id.tvBSAddress) == "Hauptstr. 12\n10115 Berlin" }
        val saved = stored().single()
        assertEquals(listOf("Car", 48.1, 11.5, "Hauptstr. 12\n10115 Berlin"), listOf(saved.name, saved.latitude, saved.longitude, saved.address))
    }

    @Test
    fun longPressOnTheMapSavesThatPoint() {
        address(48.1, 11.5)
        start()
        val mapView = screen.supportFragmentManager.findFragmentById(R.id.map)!!.requireView()
        val shownMap = map // the getter runs the main looper, which must wait here
        shownMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(LatLng(48.1, 11.5), 18f)))
        mapView.performLongClick() // a first point, left for another one before its found address is handed in
        // Waits 200 ms of wall clock time, which the paused main looper does not count.
        Thread.sleep(200)
        shownMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(LatLng(40.0, -3.7), 18f)))
        mapView.performLongClick() // this one has no address
        idle()
        dialog.enterName("Hotel")
        dialog.click(R.id.btPos)
        waitUntil { text(R.id.tvBSLocationName) == "Hotel" }
        val saved = stored().single()
        // Only the second point is stored, and the map shows a single marker for it.
        assertEquals(LatLng(40.0, -3.7), LatLng(saved.latitude, saved.longitude))
        assertEquals(null, saved.address)
        assertEquals(LatLng(40.0, -3.7), markers.single().position)
    }

    @Test
    fun drawerRowsShowThePlacesAndATapShowsOne() {
        place("car", address = "Hauptstr. 12")
        place("Bike", time = march2020 + 60_000, photo = photo().path, lat = 40.0, lng = -3.7)
        start()
        waitUntil { names == listOf("Bike", "car") }
        val (bike, car) = rows
        // 3/1/2020 is march2020 written month first, in the default test locale.
        assertEquals(listOf("Hauptstr. 12", "3/1/2020"), listOf(car.text(R.id.address), car.text(R.id.time)))
        assertEquals(app.getString(R.string.no_address), bike.text(R.id.address))
        // A row without a photo shows a letter drawable.
        assertTrue(car.findViewById<ImageView>(R.id.imageList).drawable is TextDrawable)
        // The photo loads later, so the test waits until a drawable other than the letter one is
        // set.
        waitUntil { bike.findViewById<ImageView>(R.id.imageList).drawable.let { it != null && it !is TextDrawable } }
        // false skips the animation, so the drawer is open at once.
        drawer.openDrawer(Gravity.START, false)
        bike.performClick()
        // Gives the drawer a second to close after the tap.
        pass(1000)
        assertFalse(drawer.isDrawerOpen(Gravity.START))
        waitUntil { text(R.id.tvBSLocationName) == "Bike" }
        assertEquals(LatLng(40.0, -3.7), markers.single().position)
    }

    @Test
    fun aSwipedRowIsDeletedWithItsPhotoAfterTheUndoBar() {
        val photo = photo()
        place("Car", photo = photo.path)
        start()
        waitUntil { names == listOf("Car") }
        swipe(rows.single())
        // The row leaves the list at once, but the place stays stored while the undo bar shows.
        assertEquals(emptyList<String>(), names)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.cv_item_delete_undo).visibility)
        assertEquals(1, stored().size)
        // After 3 s the bar has gone, and both the row and its photo are deleted.
        pass(3000)
        waitUntil { stored().isEmpty() && !photo.exists() }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.cv_item_delete_undo).visibility)
    }

    @Test
    fun bottomSheetShowsThePlaceAndStoresTheNoteAsTyped() {
        val id = place("Car", address = "Hauptstr. 12")
        start(lastOpened = id)
        waitUntil { text(R.id.tvBSLocationName) == "Car" }
        assertEquals("Hauptstr. 12", text(R.id.tvBSAddress))
        assertTrue(text(R.id.tvBSTime).endsWith("2020"))
        // Sets the text as typing would; no save button is involved.
        screen.findViewById<TextView>(R.id.etBSNote).text = "Level 2"
        waitUntil { stored().single().note == "Level 2" }
    }

    @Test
    fun renameChipStoresTheNewName() {
        val id = place("Car")
        start(lastOpened = id)
        waitUntil { text(R.id.tvBSLocationName) == "Car" }
        click(R.id.chBSRenameLocation)
        assertEquals("Car", dialog.text(R.id.etName))
        dialog.enterName("My car")
        dialog.click(R.id.btPos)
        waitUntil { stored().single().name == "My car" }
        assertEquals("My car", text(R.id.tvBSLocationName))
    }

    @Test
    fun deleteChipDeletesThePlaceAndItsPhotoAndHidesTheSheet() {
        val photo = photo()
        val id = place("Car", photo = photo.path)
        start(lastOpened = id)
        waitUntil { text(R.id.tvBSLocationName) == "Car" }
        click(R.id.chBSDelete)
        assertEquals(app.getString(R.string.dialog_delete_loc_title), dialog.text(R.id.tvDialogTitle))
        dialog.click(R.id.btPos)
        waitUntil { stored().isEmpty() && !photo.exists() }
        pass(1000)
        // With the only place deleted, the sheet is hidden and the empty note shows.
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.no_item).visibility)
    }

    // --- rules and branches the jobs rest on ---

    @Test
    fun startWithoutPlacesShowsTheEmptyDrawerAndNoSheet() {
        start()
        waitUntil { screen.findViewById<View>(R.id.no_item).visibility == View.VISIBLE }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.drawer_recycler_view).visibility)
        // Lets a second pass so that any sheet animation ends.
        pass(1000)
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState)
    }

    @Test
    fun aPoorFixOpensTheLowAccuracySheetWhoseSaveStoresItAnywayAndWaitCloses() {
        allowLocation()
        start()
        fix(48.1, 11.5, accuracy = 200f)
        click(R.id.fabAddLoc)
        // A fix of 200 m opens the low accuracy dialog instead of the name dialog.
        assertEquals(app.getString(R.string.dialog_low_accuracy_title), dialog.text(R.id.tvDialogTitle))
        // Wait only closes the dialog, and nothing is stored.
        dialog.click(R.id.btNeg)
        assertTrue(shadowOf(dialog).hasBeenDismissed())
        click(R.id.fabAddLoc)
        // Saving anyway opens the name dialog next.
        dialog.click(R.id.btPos)
        dialog.click(R.id.btPos) // the name dialog, left empty
        waitUntil { stored().size == 1 }
        // A name left empty is stored as the no_name string.
        assertEquals(listOf(app.getString(R.string.no_name), 48.1), stored().single().let { listOf(it.name, it.latitude) })
    }

    @Test
    fun withoutAFixTheAddFabAsksForThePermissionOrShowsTheWaitingSnackbar() {
        start()
        // Any permission request made at launch, kept to compare with the next one.
        val atStart = shadowOf(screen).lastRequestedPermission
        click(R.id.fabAddLoc)
        assertNotSame(atStart, shadowOf(screen).lastRequestedPermission)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(screen).lastRequestedPermission.requestedPermissions)
        allowLocation()
        // No idle after this click, so snackbar can read the text before the queued tasks run its
        // timeout.
        screen.findViewById<View>(R.id.fabAddLoc).performClick()
        assertEquals(app.getString(R.string.toast_waiting_for_signal_title), snackbar())
        assertTrue(stored().isEmpty())
    }

    @Test
    fun undoPutsTheSwipedRowBackAndASecondSwipeFinishesTheFirst() {
        place("Car")
        place("Bike", time = march2020 + 60_000)
        start()
        waitUntil { names == listOf("Bike", "Car") }
        swipe(rows[0])
        // A tap while the undo bar shows opens the tapped row, not the swiped one still stored.
        rows.single().performClick()
        waitUntil { text(R.id.tvBSLocationName) == "Car" }
        click(R.id.btItemDeleteUndo)
        pass(3000)
        // Undo put Bike back, and after 3 s both places are still stored.
        assertEquals(listOf("Bike", "Car"), names)
        assertEquals(2, stored().size)
        swipe(rows[0])
        // The second swipe, on Car, makes Bike's pending deletion final at once, while Car stays
        // stored until its own undo bar ends.
        swipe(rows[0])
        waitUntil { stored().map { it.name } == listOf("Car") }
        assertEquals(emptyList<String>(), names)
        pass(3000)
        waitUntil { stored().isEmpty() }
    }

    @Test
    fun anEmptyNewNameIsIgnored() {
        val id = place("Car")
        start(lastOpened = id)
        waitUntil { text(R.id.tvBSLocationName) == "Car" }
        click(R.id.chBSRenameLocation)
        dialog.enterName("")
        dialog.click(R.id.btPos)
        // Gives the empty name half a second to be refused.
        pass(500)
        assertEquals("Car", stored().single().name)
        assertEquals("Car", text(R.id.tvBSLocationName))
    }

    @Test
    fun withShowAddressOffTheSheetShowsTheCoordinates() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showAddress", false).commit()
        val id = place("Car", address = "Hauptstr. 12", lat = 52.5, lng = 13.25)
        start(lastOpened = id)
        waitUntil { text(R.id.tvBSLocationName) == "Car" }
        // 52.5 degrees is 52°30'0" and 13.25 degrees is 13°15'0", each on its own line with its
        // hemisphere letter.
        assertEquals("N 52°30'0\"\nE 13°15'0\"", text(R.id.tvBSAddress))
    }
}
