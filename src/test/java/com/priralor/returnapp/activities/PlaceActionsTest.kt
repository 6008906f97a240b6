/*
 * Tests what the main screen does with the place it shows: dragging its map marker and undoing the
 * move, sharing, navigating with several apps, taking, showing, replacing and deleting a photo,
 * centring the map, opening a place from a notification, and loading a photo kept outside the
 * app's own folder. Each test stores a place through PlaceScreen.storePlace, which also makes it
 * the last opened one, then opens the main screen and waits until the bottom sheet names it.
 * Database writes and image loading finish off the main thread, so their results are awaited with
 * waitUntil, while clicks and dialogs are settled with idle.
 */
package com.priralor.returnapp.activities

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.location.Address
import android.net.Uri
import android.provider.MediaStore
import android.widget.ImageView
import com.google.android.gms.maps.model.LatLng
import com.priralor.returnapp.R
import com.priralor.returnapp.TestSupport
import com.priralor.returnapp.activities.PlaceScreen.allowLocation
import com.priralor.returnapp.activities.PlaceScreen.app
import com.priralor.returnapp.activities.PlaceScreen.click
import com.priralor.returnapp.activities.PlaceScreen.clickSnackbarAction
import com.priralor.returnapp.activities.PlaceScreen.held
import com.priralor.returnapp.activities.PlaceScreen.idle
import com.priralor.returnapp.activities.PlaceScreen.map
import com.priralor.returnapp.activities.PlaceScreen.open
import com.priralor.returnapp.activities.PlaceScreen.sendFix
import com.priralor.returnapp.activities.PlaceScreen.sheet
import com.priralor.returnapp.activities.PlaceScreen.snackbarText
import com.priralor.returnapp.activities.PlaceScreen.storePlace
import com.priralor.returnapp.activities.PlaceScreen.stored
import com.priralor.returnapp.activities.PlaceScreen.text
import com.priralor.returnapp.activities.PlaceScreen.waitUntil
import com.priralor.returnapp.db.entity.LocationItem
import com.priralor.returnapp.helper.Preferences
import com.priralor.returnapp.standins.ShadowGeocoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.Locale

/** What the bottom sheet's actions and the map do with the shown place. */
@RunWith(RobolectricTestRunner::class)
class PlaceActionsTest {
    /**
     * The shared place: some tests copy it with another name or image paths, and the undo after a
     * drag must restore exactly this value.
     */
    private val car = LocationItem("Car", "level 2", 48.0, 11.0, "Old Road 1\n80331 Munich", 1000L)

    @Before
    fun setUp() {
        TestSupport.resetProcessState()
        allowLocation()
    }

    @Test
    fun markerDragStoresNewSpotAndUndoRestoresIt() {
        val id = storePlace(car)
        // The geocoder answer for the drag target, so the moved place gets a known address.
        ShadowGeocoder.addAddress(Address(Locale.GERMANY).apply {
            latitude = 48.001; longitude = 11.001; thoroughfare = "New Road"; subThoroughfare = "2"; postalCode = "80331"; locality = "Munich"
        })
        val activity = open("Car").get()
        val map = activity.map(R.id.map)
        // Only the place's marker is draggable; it is dragged onto the coordinates of the address
        // above.
        map.held.dragMarker(map.held.markers.single { it.isDraggable }, LatLng(48.001, 11.001))
        // Waits for both the sheet text and the stored row, because the lookup and the database
        // write finish asynchronously.
        waitUntil { activity.text(R.id.tvBSAddress) == "New Road 2\n80331 Munich" && stored(id).address != null }
        assertEquals(listOf(48.001, 11.001, "New Road 2\n80331 Munich"), stored(id).let { listOf(it.latitude, it.longitude, it.address) })
        assertEquals("Place moved", activity.snackbarText())

        // Undo writes the old place back; the whole row, address included, must equal car again.
        activity.clickSnackbarAction()
        waitUntil { stored(id).latitude == 48.0 }
        assertEquals(car, stored(id))
        assertEquals("Old Road 1\n80331 Munich", activity.text(R.id.tvBSAddress))
    }

    @Test
    fun shareChipOffersMapsLinkOfThePlace() {
        storePlace(car)
        // Registers a handler for ACTION_CHOOSER, so the share intent resolves.
        systemHandles(Intent(Intent.ACTION_CHOOSER))
        val activity = open("Car").get()
        activity.click(R.id.chBSShare)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text is a directions link to the place's coordinates.
        assertEquals("http://maps.google.com/maps?f=d&daddr=48.0,11.0", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun navigateChipAsksThenOpensGoogleMaps() {
        storePlace(car)
        val activity = open("Car").get()
        // Navigation first asks for confirmation in a sheet; the maps intent starts only after the
        // positive button.
        activity.click(R.id.chBSNavigate)
        assertEquals(activity.getString(R.string.dialog_start_navigation_title), sheet.text(R.id.tvDialogTitle))
        sheet.click(R.id.btPos)
        val maps = shadowOf(activity).nextStartedActivity
        assertEquals("com.google.android.apps.maps", maps.component!!.packageName)
        assertEquals(Uri.parse("http://maps.google.com/maps?f=d&daddr=48.0,11.0"), maps.data)
    }

    @Test
    fun navigationFallsBackFromSygicToTheStoreAndFromOthersToGeo() {
        storePlace(car)
        val activity = open("Car").get()
        // With checkActivities on, starting an intent that no registered handler resolves fails,
        // so the screen's fallbacks come into play; systemHandles controls which URLs resolve.
        shadowOf(app).checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.sygic.aura"))
        val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.sygic.aura"))
        val geo = Intent(Intent.ACTION_VIEW, Uri.parse("geo:48.0,11.0?q=48.0,11.0(Car)"))
        systemHandles(web)
        systemHandles(geo)
        // Stores the navigation choice under "navType", confirms through the sheet and returns the
        // intent that was started, if any.
        fun navigate(navType: String): Intent? {
            android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("navType", navType).commit()
            activity.click(R.id.chBSNavigate)
            sheet.click(R.id.btPos)
            return shadowOf(activity).nextStartedActivity
        }
        assertEquals(web.data, navigate("2")!!.data) // neither Sygic nor a store app: the store's web page
        // Once the market: URI resolves, it is chosen instead of the web page.
        systemHandles(store)
        assertEquals(store.data, navigate("2")!!.data)
        // navType 3 uses a geo: URI that carries the coordinates and the place name as its label.
        assertEquals(geo.data, navigate("3")!!.data)
    }

    @Test
    fun photoIsTakenIntoAppFileShownOpenedAndOfferedForReplaceOrDelete() {
        val id = storePlace(car)
        val activity = open("Car").get()
        activity.click(R.id.ivBSPicture)
        // The camera is started for a result, with an output URI from the app's FileProvider.
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val uri = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.priralor.returnapp.FileProvider", uri.authority)
        // The URI's /pictures/ path maps to a file under filesDir/Pictures, which must already
        // exist when the camera is started.
        val photo = File(app.filesDir, "Pictures/" + uri.lastPathSegment)
        assertTrue(uri.toString(), uri.path!!.startsWith("/pictures/") && photo.exists())
        // Writes a small real JPEG where the camera would have, so the picture can be decoded.
        photo.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }

        // RESULT_OK makes the screen store the file's path and load the picture; both are awaited
        // because they finish asynchronously.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null)
        waitUntil { stored(id).imagePath == photo.absolutePath }
        val picture = activity.findViewById<ImageView>(R.id.ivBSPicture)
        waitUntil { picture.drawable is BitmapDrawable }

        activity.click(R.id.ivBSPicture)
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(PictureDetailActivity::class.java.name, detail.component!!.className)
        // Built by hand, because Robolectric only records the started intent.
        val shown = Robolectric.buildActivity(PictureDetailActivity::class.java, detail).setup().get()
        waitUntil { shown.findViewById<ImageView>(R.id.image).drawable != null }

        // A long click on a stored photo offers Replace and Delete; Delete must clear the stored
        // path and remove the file.
        picture.performLongClick()
        idle()
        assertEquals(listOf("Replace", "Delete"), listOf(sheet.text(R.id.btPos), sheet.text(R.id.btNeg)))
        sheet.click(R.id.btNeg)
        waitUntil { stored(id).imagePath == null && !photo.exists() }
    }

    @Test
    fun photoThatCannotBeLoadedStillLetsTheDetailScreenIn() {
        val detail = Robolectric.buildActivity(PictureDetailActivity::class.java,
            PictureDetailActivity.createIntent(app, File(app.filesDir, "gone.jpg").path)).setup().get()
        // Reads the framework's transition state by reflection: the detail screen postpones its
        // enter transition, which must resume even when the image cannot be loaded.
        val transition = ReflectionHelpers.getField<Any>(detail, "mActivityTransitionState")
        waitUntil { !ReflectionHelpers.getField<Boolean>(transition, "mIsEnterPostponed") }
    }

    @Test
    fun cancelledCameraLeavesThePlaceWithoutPhoto() {
        val id = storePlace(car)
        val activity = open("Car").get()
        activity.click(R.id.ivBSPicture)
        val capture = shadowOf(activity).nextStartedActivityForResult
        // Cancelled: no path is stored, so a long click afterwards shows no dialog at all.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null)
        activity.findViewById<ImageView>(R.id.ivBSPicture).performLongClick()
        idle()
        assertNull(stored(id).imagePath)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun centresOnUserOnPlaceAndOnBoth() {
        storePlace(car)
        val activity = open("Car").get()
        val map = activity.map(R.id.map)
        sendFix(48.01, 11.01)
        // The location button centres the map on the last fix.
        activity.click(R.id.fabLocUser)
        assertEquals(LatLng(48.01, 11.01), map.cameraPosition.target)
        // A click on the place name centres the map on the place.
        activity.click(R.id.tvBSLocationName)
        assertEquals(LatLng(48.0, 11.0), map.cameraPosition.target)
        // A long click frames both, so the target is their midpoint: (48.0 + 48.01) / 2 = 48.005
        // and (11.0 + 11.01) / 2 = 11.005.
        activity.findViewById<android.view.View>(R.id.tvBSLocationName).performLongClick()
        idle()
        assertEquals(48.005, map.cameraPosition.target.latitude, 1e-6)
        assertEquals(11.005, map.cameraPosition.target.longitude, 1e-6)
    }

    @Test
    fun notificationShowIntentSelectsPlaceAndClearsNotification() {
        // Stored first, so Car, stored second, is the last opened place when the screen starts.
        val id = storePlace(car.copy(name = "Notified"))
        val carId = storePlace(car)
        val notifications = app.getSystemService(NotificationManager::class.java)
        notifications.createNotificationChannel(NotificationChannel("c", "c", NotificationManager.IMPORTANCE_DEFAULT))
        // Posts notification 7, the id the show intent carries, so its removal can be checked.
        notifications.notify(7, Notification.Builder(app, "c").setSmallIcon(R.drawable.ic_marker).build())
        // Cold start, Car opened last: the restore of Car must not land after the notified place.
        val screen = open("Notified", MainPageActivity.createIntentShowLocItem(app, id.toLong(), 7))
        // Gives the restore of the last opened place time to finish, so a restore landing late
        // would be seen overwriting the notified place.
        Thread.sleep(200)
        idle()
        // The notified place is shown and also becomes the last opened one.
        assertEquals(listOf("Notified", id), listOf(screen.get().text(R.id.tvBSLocationName), Preferences(app).lastLocationId))
        assertEquals(0, shadowOf(notifications).allNotifications.size)
        // Already open: the intent arrives through onNewIntent.
        screen.newIntent(MainPageActivity.createIntentShowLocItem(app, carId.toLong(), 7))
        waitUntil { screen.get().text(R.id.tvBSLocationName) == "Car" }
    }

    @Test
    fun legacyPhotoAsksStoragePermissionAndShowsOnceGranted() {
        // A readable JPEG in the cache dir, outside the app's Pictures folder, with a thumb path
        // beside it.
        val legacy = File(app.cacheDir, "old.jpg").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        storePlace(car.copy(imagePath = legacy.path, thumbImagePath = legacy.path + ".thumb"))
        val activity = open("Car").get()
        val request = shadowOf(activity).lastRequestedPermission
        // For such a path the screen asks only for WRITE_EXTERNAL_STORAGE and shows no bitmap
        // before the answer.
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        val picture = activity.findViewById<ImageView>(R.id.ivBSPicture)
        assertTrue(picture.drawable !is BitmapDrawable)

        // Granted in the shadow first and then reported to the screen, which loads the bitmap once
        // it has the grant.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitUntil { picture.drawable is BitmapDrawable }
    }

    /** An app (or the system's chooser) that answers the intent. */
    private fun systemHandles(intent: Intent) {
        // Package and class names are arbitrary; only the match for the intent counts.
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "handler"; name = "handler.Activity" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(intent, info)
    }
}
