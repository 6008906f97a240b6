/*
 * Drives the main map screen. It shows a map with the current saved location and the user's own
 * position, a drawer listing all saved locations, and a bottom sheet with details of the selected
 * one. The activity passes every click, swipe, marker drag and note edit to MainPageViewModel. It
 * reacts only through LiveData it observes: the current item, the full list, the user location,
 * and one-shot events that open dialogs, snackbars, other activities or external apps. The map
 * arrives later through onMapReady, so each map method first checks whether map is initialized,
 * and onMapReady draws the marker for an item selected earlier. onCreate must assign the bindings
 * and the view model before any setup runs, and the orientation sensor is registered only between
 * onStart and onStop.
 */
package com.priralor.returnapp.activities

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityOptionsCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Slide
import androidx.transition.TransitionManager

import com.bumptech.glide.Glide
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.priralor.returnapp.R
import com.priralor.returnapp.adapters.LocationItemsDrawerAdapter
import com.priralor.returnapp.databinding.ActivityMainDrawerBinding
import com.priralor.returnapp.databinding.DialogBasicBinding
import com.priralor.returnapp.databinding.DialogNameLocationItemBinding
import com.priralor.returnapp.databinding.MainAppbarFabBinding
import com.priralor.returnapp.databinding.MainBottomSheetBinding
import com.priralor.returnapp.db.entity.LocationItem
import com.priralor.returnapp.helper.AppRater
import com.priralor.returnapp.helper.Preferences
import com.priralor.returnapp.helper.SwipeToDeleteCallback
import com.priralor.returnapp.helper.isDarkTheme
import com.priralor.returnapp.helper.latLng
import com.priralor.returnapp.helper.setBottomTopPadding
import com.priralor.returnapp.helper.setCameraPosition
import com.priralor.returnapp.helper.startActivityNullSafe
import com.priralor.returnapp.helper.toTimeAndDate
import com.priralor.returnapp.viewModels.MainPageViewModel

import java.io.File
import kotlin.math.roundToInt

/**
 * Implements OnMapReadyCallback and SensorEventListener itself, so the map fragment and the sensor
 * manager are both handed this instance and call back into it directly.
 */
class MainPageActivity : LocationBaseActivity(), OnMapReadyCallback, SensorEventListener {

    /**
     * Used as the tag of every Log.d call in this class.
     */
    private val logTag = "com.priralor.returnapp.Activities.MainPageActivity"

    // VIEW, DATA, AND UTIL VARS
    private val storagePermissionRequestCode = 1133
    /**
     * Passed to startActivityForResult in takePicture and matched in onActivityResult. Only a
     * RESULT_OK result with this code refreshes the picture. storagePermissionRequestCode plays
     * the same role for the permission request and its result.
     */
    private val imageCaptureRequestCode = 1

    /**
     * Created with the activity, before any binding exists. Besides the list it tracks the
     * selected item, the click callback and the one item removed by a swipe that is still waiting
     * for undo or deletion.
     */
    private val drawerAdapter = LocationItemsDrawerAdapter()

    /**
     * The three bindings are assigned at the top of onCreate. The lazy drawerLayout and
     * bottomSheetBehavior, and every setup method, read them, so none of these may be touched
     * earlier.
     */
    private lateinit var bindMain: ActivityMainDrawerBinding
    private lateinit var bindAppBarFab: MainAppbarFabBinding
    private lateinit var bindBottomSheet: MainBottomSheetBinding

    private lateinit var viewModel: MainPageViewModel
    private lateinit var map: GoogleMap
    /**
     * Created together on the first user location fix and then only moved.
     * updateUserLocationMarker therefore treats a non-null marker as proof that the circle exists
     * too.
     */
    private var markerUserLocation: Marker? = null
    private var circleUserLocation: Circle? = null
    /**
     * The draggable marker of the current LocationItem and the position it was drawn at. The
     * position lets placeOrUpdateLocationMarker skip redrawing when the same coordinates arrive
     * again, and it is cleared whenever the marker is removed.
     */
    private var markerNewLocation: Marker? = null
    private var latLngNewLocation: LatLng? = null
    /**
     * Once true, a later user location fix no longer moves the camera. Showing an item marker sets
     * it too, so the camera stays on the item instead of jumping to the user.
     */
    private var cameraPositioned = false

    /**
     * Lazy because bindMain is lateinit. The first access must come after onCreate has inflated
     * the layout.
     */
    private val drawerLayout: DrawerLayout by lazy {
        bindMain.drawerLayout
    }
    /**
     * Links the toolbar's home button to the drawer. It has to be added as drawer listener and
     * kept in sync, which setUpToolbar and onPostCreate do, and it receives menu and configuration
     * calls first.
     */
    private val drawerToggle: ActionBarDrawerToggle by lazy {
        ActionBarDrawerToggle(
            this,
            drawerLayout,
            bindAppBarFab.toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
    }
    /**
     * Only used to register and unregister this activity for orientation updates in onStart and
     * onStop.
     */
    private val sensorManager: SensorManager by lazy {
        getSystemService(SENSOR_SERVICE) as SensorManager
    }
    // Schedules the delayed deletion of swiped drawer items
    private val handler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }
    /**
     * Resolves the behavior attached to the bottom sheet view in the layout. Its state is both set
     * from the current item observer and reported back through the callback in
     * setUpBottomSheetBehaviour.
     */
    private val bottomSheetBehavior: BottomSheetBehavior<ConstraintLayout> by lazy {
        BottomSheetBehavior.from(bindBottomSheet.bottomSheet)
    }
    /**
     * Settings are read through this object each time a method runs, so navType, mapType, mapStyle
     * and showAddress reflect the values at that moment rather than at launch.
     */
    private val preferences: Preferences by lazy {
        Preferences(application)
    }

    companion object {
        /**
         * Builds the intent a notification uses to open this screen. FLAG_ACTIVITY_SINGLE_TOP lets
         * an instance already on top receive it in onNewIntent instead of creating a new one, and
         * the notification id is read back in handleIntentExtras to cancel it.
         */
        fun createIntentOpenApp(context: Context, notifId: Int): Intent {
            return Intent(context, MainPageActivity::class.java)
                .putExtra("ARGS_NOTIF_ID", notifId)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }

        /**
         * Like createIntentOpenApp but also carries the id of the item to show. The id is stored
         * as a Long, which is the type handleIntentExtras casts it back to.
         */
        fun createIntentShowLocItem(context: Context, locItemId: Long, notifId: Int): Intent {
            return Intent(context, MainPageActivity::class.java)
                .putExtra("ARGS_NOTIF_ID", notifId)
                .putExtra("ARGS_LOC_ITEM_ID", locItemId)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
    }

    // ======================
    // === SYSTEM METHODS ===
    // ======================

    override fun onCreate(savedInstanceState: Bundle?) {
        // The bindings are assigned before any setup call, because every setUp and observe method
        // below reads them.
        super.onCreate(savedInstanceState)
        Log.d(logTag, "onCreate")

        bindMain = ActivityMainDrawerBinding.inflate(layoutInflater)
        setContentView(bindMain.root)
        bindAppBarFab = bindMain.incAppBarFab
        bindBottomSheet = bindAppBarFab.incBottomSheet

        // The view model is created directly here, so it is tied to this activity instance and not
        // kept across a configuration change.
        viewModel = MainPageViewModel(application)


        // Setup order matters. The map fragment is requested early so it can load while the rest
        // is wired, and intent extras are handled last, once all observers exist to show the
        // chosen item.
        setUpToolbar()
        setUpMapFragment()
        setUpDrawerList()
        setUpBottomSheetBehaviour()
        setUpNoteTextWatcher()
        observeDialogEvents()
        setUpBottomSheetButtonClickListeners()
        observeSnackbarEvents()
        observeNavigationEvents()
        // Handles a notification intent that started the activity. Later intents arrive through
        // onNewIntent.
        handleIntentExtras(intent)

        // The single place that fills the bottom sheet. Every change of the current item,
        // including one started by a drawer click, a notification or a hidden sheet, passes
        // through here.
        viewModel.currentLocationItem.observe(this, Observer {
            // Tell the drawerAdapter which LocationItem is currently selected
            drawerAdapter.setSelectedItem(it)

            if (it != null) {
                Log.d(logTag, "Current LocationItem is " + it.name)
                bindBottomSheet.tvBSLocationName.text = it.name
                bindBottomSheet.etBSNote.setText(it.note)
                bindBottomSheet.tvBSTime.text = it.time.toTimeAndDate(this)
                setAddressText(it)
                loadItemPicture(it)
                // Passes cameraPositioned as the animate flag. On the very first item the camera
                // jumps instantly; once something has positioned the camera, later items are
                // animated to.
                placeOrUpdateLocationMarker(it.latLng, cameraPositioned)

                // Reveals the sheet in its collapsed form when an item appears, but leaves an
                // expanded sheet as it is.
                if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_HIDDEN) {
                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                }

            } else {
                Log.d(logTag, "Current LocationItem is null")
                bindBottomSheet.tvBSLocationName.text = ""
                bindBottomSheet.etBSNote.setText("")
                bindBottomSheet.tvBSAddress.text = ""
                removeLocationMarker()
                // Hiding the sheet also fires STATE_HIDDEN in the bottom sheet callback, which
                // reports no selection to the view model. That is harmless here, because the item
                // is already null.
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            }
        })

        // Null fixes are ignored, so the user marker keeps its last position until a real location
        // arrives.
        viewModel.userLocation.observe(this, Observer {
            if (it != null) {
                updateUserLocationMarker(it)
            }
        })

        // Reports this launch to AppRater, which handles counting launches.
        AppRater.appLaunched(this)
    }

    override fun onRestart() {
        super.onRestart()
        // Runs when the activity comes back after being stopped, for example on return from
        // PreferenceActivity, so changed address or map settings take effect without recreating
        // the activity.
        applyPreferenceChanges()
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Log.d(logTag, "onOptionItemSelected")
        // The drawer toggle gets the item first, so the home button opens and closes the drawer
        // before any menu id is checked.
        val drawerToggleSelected = drawerToggle.onOptionsItemSelected(item)
        if (drawerToggleSelected) return true

        return when (item.itemId) {
            R.id.opt_settings -> {
                startActivity(Intent(this, PreferenceActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Lets the toggle adjust its icon after a configuration change.
        drawerToggle.onConfigurationChanged(newConfig)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Syncs the toggle icon with the drawer state once the activity has restored its instance
        // state, which onCreate alone is too early to see.
        drawerToggle.syncState()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // With FLAG_ACTIVITY_SINGLE_TOP a notification tap reaches a running instance here, so the
        // same extras handling as in onCreate is applied.
        handleIntentExtras(intent)
    }

    override fun onStart() {
        super.onStart()
        // Listens for orientation updates only while the activity is visible. The readings rotate
        // the user marker in onSensorChanged.
        sensorManager.registerListener(
            this,
            sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
            SensorManager.SENSOR_DELAY_UI
        )
    }

    override fun onStop() {
        super.onStop()
        // Pairs with the registration in onStart, so no sensor updates are delivered while the
        // activity is stopped.
        sensorManager.unregisterListener(this)
    }

    private fun handleIntentExtras(intent: Intent) {
        Log.d(logTag, "handlePossibleIntentAction")

        // Each extra is optional. A missing key yields null through the nullable casts, and that
        // step is then skipped. For example, an intent from createIntentOpenApp only cancels its
        // notification.
        val locItemId = intent.getSerializableExtra("ARGS_LOC_ITEM_ID") as Long?
        val notifId = intent.getSerializableExtra("ARGS_NOTIF_ID") as Int?

        if (notifId != null)
            cancelNotification(notifId)

        if (locItemId != null) {
            // The id arrives as Long but the view model takes an Int, so it is narrowed here.
            viewModel.onChangeCurrLocItemById(locItemId.toInt())
        }
    }

    private fun applyPreferenceChanges() {
        Log.d(logTag, "handlePossiblePreferenceChanges")

        viewModel.currentLocationItem.value?.let {
            // The address line depends on the showAddress preference, so it is rebuilt for the
            // current item. With no item selected there is nothing to refresh.
            setAddressText(it)
        }
        setMapType()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any other result, such as the user backing out of the camera, leaves the current picture
        // unchanged.
        if (requestCode == imageCaptureRequestCode && resultCode == Activity.RESULT_OK) {
            // The camera app returned successfully
            refreshLocationPicture()
        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the storage request is handled here. An empty or denied result leaves the view
        // model uninformed.
        when (requestCode) {
            storagePermissionRequestCode -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty()
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    // Permission is granted
                    viewModel.onGrantedStorageAccess()
                }
            }
        }
    }


    // ================
    // === LISTENER METHODS ===
    // ================

    override fun onSensorChanged(event: SensorEvent) {
        // values[0] is the heading in degrees and is rounded to whole degrees before rotating the
        // flat user marker. For example, 123.6 becomes 124.0.
        val orientation = event.values[0].roundToInt().toFloat()
        markerUserLocation?.rotation = orientation
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        // Not used (needed for SensorEventListener interface)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // From here on the isInitialized checks in the map methods pass.
        map = googleMap

        setMapType()
        // setMapType must run after map is set, because it returns early while map is
        // uninitialized.
        setUpMapListeners()

        // An item may have been selected before the map existed. Its marker was skipped then, so
        // it is drawn now without animation.
        viewModel.currentLocationItem.value?.let {
            placeOrUpdateLocationMarker(it.latLng, false)
        }


    }


    // ==================
    // === NAV METHODS ===
    // ==================

    private fun startLinearDistanceNavigation(locationItem: LocationItem, userLatLng: LatLng) {
        Log.d(logTag, "navLinearDistance")

        startActivity(
            LinearDistanceNavigationActivity.createIntent(this, locationItem, userLatLng)
        )
    }

    private fun openPictureInGallery(imgPath: String) {
        Log.d(logTag, "navOpenPictureInGallery")

        val intent = PictureDetailActivity.createIntent(this, imgPath)

        // Uses the bottom sheet picture as a shared element. The shared transition name must match
        // the one used by the picture detail screen for the animation to connect.
        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
            this,
            bindBottomSheet.ivBSPicture,
            bindBottomSheet.ivBSPicture.transitionName
        )
        startActivity(intent, options.toBundle())
    }

    private fun shareLocationLink(latLng: LatLng) {
        Log.d(logTag, "navShareLinkToLocation")

        // Builds "latitude,longitude". For example, 48.1 and 11.5 become "48.1,11.5", which is
        // appended as the destination of a directions link.
        val location = latLng.latitude.toString() +
                ',' +
                latLng.longitude.toString()

        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        val shareSub = getString(R.string.share_route_message)
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub)
        sharingIntent.putExtra(
            Intent.EXTRA_TEXT,
            "http://maps.google.com/maps?f=d&daddr=$location"
        )
        val chooserIntent =
            Intent.createChooser(
                sharingIntent,
                getString(R.string.share_route_to_latlng)
            )
        // The chooser lets the user pick the app that receives the plain text link.
        // startActivityNullSafe is used for the start.
        startActivityNullSafe(chooserIntent)
    }

    private fun startNavigationApp(locationItem: LocationItem) {
        val locLat = locationItem.latitude.toString()
        val locLong = locationItem.longitude.toString()
        val locName = locationItem.name

        // navType picks the app: 1 is the maps app, 2 is the second navigation app, and any other
        // value falls back to a generic geo intent.
        when (preferences.navType) {
            1 -> {
                Log.d(logTag, "case1")
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    "http://maps.google.com/maps?f=d&daddr=$locLat,$locLong".toUri()
                )
                // Targets the maps app's activity explicitly. If that app is missing,
                // startActivity throws ActivityNotFoundException and the catch below opens a geo
                // URI instead.
                intent.component = ComponentName(
                    "com.google.android.apps.maps",
                    "com.google.android.maps.MapsActivity"
                )
                try {
                    startActivity(intent)
                } catch (ex: ActivityNotFoundException) {
                    // The geo URI both centers on the point and labels it. For example, 48.1, 11.5
                    // and "Car" give geo:48.1,11.5?q=48.1,11.5(Car).
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            "geo:$locLat,$locLong?q=$locLat,$locLong($locName)".toUri()
                        )
                    )
                }
            }

            2 -> {
                Log.d(logTag, "case2")
                try {
                    // This app's URI takes longitude before latitude, the reverse of the other
                    // branches, separated by '|', with walk as the routing mode.
                    val uri = "com.sygic.aura://coordinate|$locLong|$locLat|walk"
                    startActivity(Intent(Intent.ACTION_VIEW, uri.toUri()))
                } catch (e: Exception) {
                    // If the navigation app cannot be started, its store page is opened instead,
                    // first through the market scheme.
                    try {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                "market://details?id=com.sygic.aura".toUri()
                            )
                        )
                    } catch (anf: ActivityNotFoundException) {
                        // When no app handles the market scheme, the same page is opened on the
                        // web through startActivityNullSafe.
                        startActivityNullSafe(
                            Intent(
                                Intent.ACTION_VIEW,
                                "http://play.google.com/store/apps/details?id=com.sygic.aura".toUri()
                            )
                        )
                    }
                }
            }

            else -> {
                Log.d(logTag, "case3")
                // The generic geo intent lets any installed map app handle the location.
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        "geo:$locLat,$locLong?q=$locLat,$locLong($locName)".toUri()
                    )
                )
            }
        }
    }

    private fun takePicture() {
        Log.d(logTag, "navTakePicture")

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        try {
            // The view model decides where the photo is stored. When it returns null, no camera
            // intent is sent at all.
            val newFile = viewModel.getNewPictureFile()
            if (newFile != null) {
                // The camera app writes to a content URI from the FileProvider. The authority
                // string must match the provider declared for this app, or getUriForFile throws.
                intent.putExtra(
                    MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                        this,
                        "com.priralor.returnapp.FileProvider", newFile
                    )
                )
                // Its result comes back in onActivityResult with imageCaptureRequestCode.
                startActivityForResult(intent, imageCaptureRequestCode)
            }
        } catch (ex: ActivityNotFoundException) {
            Log.d(logTag, "navTakePicture ActivityNotFoundException")
        }
    }

    // =======================
    // === COMMAND METHODS ===
    // ======================

    /**
     * Executed after the user swiped to delete a specific LocationItem. Will change the apps UI accordingly.
     * @param viewHolder A RecyclerView.ViewHolder which holds the swiped item which should be undoable.
     */
    private fun deleteItemWithUndo(viewHolder: RecyclerView.ViewHolder) {
        // Must be read before removeItemAtPos, which makes the newly swiped item the adapter's
        // removed item.
        val previousDeleteItemId = drawerAdapter.getRemovedItemId()
        // The row leaves the list at once, but the item is only deleted from storage when the
        // runnable below runs or a newer swipe forces it.
        val currentDeleteItemId = drawerAdapter.removeItemAtPos(viewHolder.adapterPosition)

        // Runs after the undo window closes. It hides the bar and only then deletes the swiped
        // item through the view model.
        val dismissUndoBarRunnable = Runnable {
            Log.d(logTag, "dismissUndoBarRunnable execute")
            showUndoBar(false)
            viewModel.onClickDeleteLocationItemById(currentDeleteItemId)
        }


        // A previous deletion is still pending, so finish it right away
        if (bindMain.cvItemDeleteUndo.visibility == View.VISIBLE) {
            // A visible undo bar means the previous swipe is still pending. Its delayed deletion
            // is cancelled and carried out immediately, so at most one item waits for undo at any
            // time.
            handler.removeCallbacksAndMessages(null)
            viewModel.onClickDeleteLocationItemById(previousDeleteItemId)
        }
        showUndoBar(true)

        // Replaced on every swipe, so Undo always refers to the latest removed item. It cancels
        // the pending deletion and puts the row back.
        bindMain.btItemDeleteUndo.setOnClickListener {
            showUndoBar(false)
            bindMain.cvItemDeleteUndo.removeCallbacks(dismissUndoBarRunnable)
            handler.removeCallbacksAndMessages(null)
            drawerAdapter.undoRemovedItem()
        }

        // The undo window lasts 3000 ms. After that the runnable deletes the item and hides the
        // bar.
        handler.postDelayed(dismissUndoBarRunnable, 3000)

    }


    // ====================
    // === ACTION METHODS ===
    // ===================

    private fun refreshLocationPicture() {
        // The camera has written into the file the view model handed out, so it is asked to update
        // the current item's picture. The observer then reloads the image.
        viewModel.updatePictureOfCurrentLocationItem()
    }

    // ====================
    // === NORMAL METHODS ===
    // ===================

    /**
     * Places the marker of the current LocationItem at [loc] and moves the camera there.
     * @param loc The position of the marker.
     * @param moveToPos Whether the camera movement is animated.
     */
    fun placeOrUpdateLocationMarker(loc: LatLng, moveToPos: Boolean) {
        Log.d(logTag, "placeOrUpdateLocationMarkerOnMap")
        // Set even when the map is not ready yet, so an early user fix will not pull the camera
        // away from the item's position.
        cameraPositioned = true

        // Before onMapReady nothing can be drawn. onMapReady calls this again for the current
        // item.
        if (!this::map.isInitialized)
            return

        // Skips a redraw when the same position arrives again, for example when only the name or
        // note of the item changed, so the camera is not moved back.
        if (latLngNewLocation != null && loc == latLngNewLocation)
            return

        latLngNewLocation = loc
        // Only one item marker exists at a time. The old one is removed before the new one is
        // added.
        markerNewLocation?.remove()
        markerNewLocation = map.addMarker(
            MarkerOptions()
                .position(loc)
                .draggable(true)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker))
        )
        // moveToPos selects whether the camera move is animated. The marker is draggable so the
        // drag listener from setUpMapListeners can move the location.
        map.setCameraPosition(loc, moveToPos)

    }

    private fun removeLocationMarker() {
        Log.d(logTag, "removeLocationMarkerOnMap")

        if (this::map.isInitialized)
            markerNewLocation?.remove()

        // Cleared even without a map, so the same position can be shown again later and is not
        // skipped as a duplicate.
        latLngNewLocation = null
    }

    private fun updateUserLocationMarker(loc: Location) {
        if (!this::map.isInitialized)
            return


        // After the first fix, the existing pin and circle are animated to the new fix instead of
        // being recreated.
        if (markerUserLocation != null) {

            val pinIcon = markerUserLocation!!
            val accCircle = circleUserLocation!!

            // Move the pin and the accuracy circle smoothly to the new location
            ValueAnimator.ofFloat(0f, 20f).apply {
                // The animator runs from 0 to 20 over 300 ms. On each frame only the change since
                // the previous frame is applied, as that fraction of 20 of the remaining offsets
                // captured here, so the frames add up to the whole move.
                var startValue = 0f
                val latDist = loc.latitude - pinIcon.position.latitude
                val longDist = loc.longitude - pinIcon.position.longitude
                // The circle's target radius is half the reported accuracy. For example, accuracy
                // 30 m aims for a radius of 15 m.
                val radiusDiff = loc.accuracy / 2 - accCircle.radius
                duration = 300
                addUpdateListener {
                    // startValue holds the previous frame's animated value, so diff is the step
                    // for this frame only.
                    val diff = it.animatedValue as Float - startValue
                    startValue = it.animatedValue as Float
                    // Example: latDist 0.002 and a frame step of 5 give dLat = 5 × 0.002 / 20 =
                    // 0.0005. Over the full 0 to 20 run the steps add up to 0.002.
                    val dLat = diff.toDouble() * latDist * 1 / 20
                    val dLong = diff.toDouble() * longDist * 1 / 20
                    val deltaRadius = diff.toDouble() * radiusDiff * 1 / 20
                    val newPos = LatLng(pinIcon.position.latitude + dLat, pinIcon.position.longitude + dLong)
                    val newRadius = accCircle.radius + deltaRadius
                    pinIcon.position = newPos
                    accCircle.center = newPos
                    // A step that would make the radius negative is dropped, and the circle keeps
                    // its current radius.
                    accCircle.radius =
                        if (newRadius >= 0) newRadius else accCircle.radius
                }
                start()
            }

        } else {

            // First fix: the radius is half the accuracy in meters, with 100 used if that half is
            // negative.
            val size: Double = if ((loc.accuracy / 2) >= 0) (loc.accuracy / 2).toDouble()
            else 100.toDouble()

            // The circle shows the accuracy area around the user. It is kept in circleUserLocation
            // so later fixes can animate it.
            circleUserLocation = map.addCircle(
                CircleOptions()
                    .center(loc.latLng)
                    .radius(size)
                    .strokeColor(ContextCompat.getColor(this, R.color.red700))
                    .strokeWidth(1.5f)
                    .fillColor(ContextCompat.getColor(this, R.color.red700alpha))
            )
            // Flat and anchored at its center, so the heading rotation from onSensorChanged turns
            // the pin around the user's exact position.
            markerUserLocation = map.addMarker(
                MarkerOptions()
                    .flat(true)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_red))
                    .position(loc.latLng).anchor(0.5f, 0.5f)
            )

        }

        // Only the first positioning of the camera happens here. After that, or after an item
        // marker was shown, user fixes no longer move the camera.
        if (!cameraPositioned) {
            map.setCameraPosition(loc.latLng, false)
            cameraPositioned = true
        }
    }

    private fun cancelNotification(notificationIdToCancel: Int) {
        // Removes the notification that opened this screen, using the id carried in the intent
        // extras.
        NotificationManagerCompat.from(this).cancel(notificationIdToCancel)
    }

    private fun setAddressText(locationItem: LocationItem) {
        Log.d(logTag, "setAddressText")
        // The item decides between address and coordinates based on the showAddress setting, with
        // the no_address string as its fallback text.
        bindBottomSheet.tvBSAddress.text =
            locationItem.getAddressOrCoordinates(preferences.showAddress(), getString(R.string.no_address))
    }

    private fun loadItemPicture(locItem: LocationItem) {

        // A real picture is loaded when a path exists and either the image does not come from the
        // legacy source or storage permission is granted.
        if (locItem.imagePath != null &&
            (!locItem.hasLegacyImageSource() ||
                    ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    == PackageManager.PERMISSION_GRANTED)
        ) {
            // Remove any padding in case a placeholder icon is used
            bindBottomSheet.ivBSPicture.setPadding(0, 0, 0, 0)
            // The image view is reused between items. Padding is reset to 0 first, so a
            // placeholder's inset does not shrink the photo.
            Glide.with(this)
                .load(File(locItem.imagePath!!))
                .centerCrop()
                .into(bindBottomSheet.ivBSPicture)

        } else if (
            locItem.hasLegacyImageSource() &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_DENIED
        ) {

            // Set placeholder icon and apply padding
            val padding = (this.resources.displayMetrics.widthPixels / 20)
            // Legacy image without storage permission shows a broken image icon, inset by one
            // twentieth of the screen width. For example, 1080 px gives 54 px on each side.
            bindBottomSheet.ivBSPicture.setPadding(padding, padding, padding, padding)
            bindBottomSheet.ivBSPicture.setImageDrawable(
                resources
                    .getDrawable(R.drawable.ic_baseline_broken_image_24, null)
            )
        } else {

            // Set placeholder icon and apply padding
            val padding = (this.resources.displayMetrics.widthPixels / 20)
            // Reached when there is no picture path, including a legacy item with permission but
            // no path. The add photo icon invites taking one, with the same inset as above.
            bindBottomSheet.ivBSPicture.setPadding(padding, padding, padding, padding)
            bindBottomSheet.ivBSPicture.setImageDrawable(
                resources
                    .getDrawable(R.drawable.ic_add_a_photo_black_52dp, null)
            )
        }
    }

    private fun setMapType() {
        Log.d(logTag, "setMapType")

        if (!this::map.isInitialized)
            return

        // Values 1 to 4 map to satellite, hybrid, terrain and normal. Any other value leaves the
        // current type unchanged, and each type is only set when it differs from the current one.
        when (preferences.mapType) {
            1 ->
                if (map.mapType != GoogleMap.MAP_TYPE_SATELLITE)
                    map.mapType = GoogleMap.MAP_TYPE_SATELLITE
            2 ->
                if (map.mapType != GoogleMap.MAP_TYPE_HYBRID)
                    map.mapType = GoogleMap.MAP_TYPE_HYBRID
            3 ->
                if (map.mapType != GoogleMap.MAP_TYPE_TERRAIN)
                    map.mapType = GoogleMap.MAP_TYPE_TERRAIN
            4 ->
                if (map.mapType != GoogleMap.MAP_TYPE_NORMAL)
                    map.mapType = GoogleMap.MAP_TYPE_NORMAL
        }

        // Compared against the three style values from string resources. A value matching none of
        // them leaves the map style as it is.
        val selectedMapStyle = preferences.mapStyle

        // Always dark loads the bundled dark style JSON from raw resources.
        if (selectedMapStyle == getString(R.string.pref_map_style_always_dark_value)) {
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_stlye_dark_json))
        } else if (selectedMapStyle == getString(R.string.pref_map_style_always_light_value)) {
            // A null style restores the map's default look.
            map.setMapStyle(null)
        } else if (selectedMapStyle == getString(R.string.pref_map_style_follow_theme_value)) {
            // Follow theme picks the dark style or the default depending on isDarkTheme. Since
            // this runs in onMapReady and onRestart, a theme change is applied at those points.
            map.setMapStyle(
                if (isDarkTheme()) MapStyleOptions.loadRawResourceStyle(
                    this,
                    R.raw.map_stlye_dark_json
                )
                else null
            )
        }
    }

    // ============================
    // === SETUP/INIT FUNCTIONS ===
    // ============================

    /**
     * Will set up the app bar, making it the Apps ActionBar/Toolbar, and attach the DrawerToggle
     * to the drawer.
     */
    private fun setUpToolbar() {
        // The toolbar must become the action bar before the toggle syncs, so the toggle can draw
        // its icon on it.
        setSupportActionBar(bindAppBarFab.toolbar)
        val apl = supportActionBar
        // The toggle as drawer listener animates its icon while the drawer slides.
        drawerLayout.addDrawerListener(drawerToggle)
        drawerToggle.syncState()

        if (apl != null) {
            apl.setDisplayHomeAsUpEnabled(true)
            apl.setHomeButtonEnabled(true)
        }
    }

    /**
     * Will set up the callbacks and animations for the BottomSheet.
     */
    private fun setUpBottomSheetBehaviour() {
        Log.d(logTag, "setUpBottomSheetBehaviour")

        // The callback keeps the fab, the app bar and the map padding consistent with the sheet's
        // position.
        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {


            override fun onSlide(bottomSheet: View, slideOffset: Float) {

                // Offsets above 0 mean the sheet is between collapsed and expanded. Negative
                // offsets, between collapsed and hidden, change nothing here.
                if (slideOffset > 0) {
                    // Shrink the fab and slide the app bar out while the sheet expands

                    bindAppBarFab.fabLocUser.animate()
                        .scaleX(1 - slideOffset)
                        .scaleY(1 - slideOffset)
                        .setDuration(0)
                        .start()

                    // At offset 0.25 the fab is scaled to 0.75 and the app bar moves up by a
                    // quarter of its height. At 1.0 the fab vanishes and the bar is fully off
                    // screen. A duration of 0 makes each step follow the finger instantly.
                    bindAppBarFab.mainActivityAppBarLayout.animate()
                        .translationY(-slideOffset * bindAppBarFab.mainActivityAppBarLayout.height)
                        .setDuration(0)
                        .start()

                }
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // The +15 keeps some spacing between the map controls and the surrounding views
                when (newState) {
                    // Hidden sheet: only the app bar covers the map. With a 168 px bar the padding
                    // is 15 at the bottom and 183 at the top.
                    BottomSheetBehavior.STATE_HIDDEN -> {
                        map.setBottomTopPadding(15, bindAppBarFab.mainActivityAppBarLayout.height + 15)
                        bindAppBarFab.fabLocUser.show()
                        // Hiding the sheet by hand clears the selection in the view model, so the
                        // hidden state and a null current item stay in step.
                        viewModel.onClickNoLocationItemSelected()
                    }
                    BottomSheetBehavior.STATE_EXPANDED -> {

                        bindAppBarFab.fabLocUser.hide()
                        // The expanded sheet covers the bottom and the app bar has slid away, so
                        // only the top keeps the plain 15.
                        map.setBottomTopPadding(bindBottomSheet.bottomSheet.height + 15, 15)

                    }
                    BottomSheetBehavior.STATE_COLLAPSED -> {

                        bindAppBarFab.fabLocUser.show()
                        // Collapsed: the bottom padding covers only the peek height, and the app
                        // bar is visible again.
                        map.setBottomTopPadding(
                            bottomSheetBehavior.peekHeight + 15,
                            bindAppBarFab.mainActivityAppBarLayout.height + 15
                        )
                    }
                    BottomSheetBehavior.STATE_DRAGGING -> {

                        // Happens whenever the sheet is being touched
                        bindAppBarFab.fabLocUser.show()
                    }
                }
            }
        })
    }

    /**
     * Prepares the Listeners for the elements in BottomSheet. Will not execute any function/animations, simply
     * the method to be executed on click.
     */
    private fun setUpBottomSheetButtonClickListeners() {
        Log.d(logTag, "setUpBottomSheetButtonClickListeners")

        // Every listener only forwards to the view model. Any resulting dialog, navigation or
        // change comes back through the observed events.
        bindBottomSheet.chBSNavigate.setOnClickListener { viewModel.onClickStartNavigation() }

        bindBottomSheet.chBSDelete.setOnClickListener { viewModel.onClickDeleteCurrentLocationItem() }

        bindBottomSheet.chBSShare.setOnClickListener { viewModel.onClickShareLocationItemLink() }

        bindBottomSheet.chBSDistance.setOnClickListener { viewModel.onClickStartLinNavigationActivity() }

        // A tap on the picture and a long press on it trigger separate view model actions.
        bindBottomSheet.ivBSPicture.setOnClickListener { viewModel.onClickImageView() }

        bindBottomSheet.ivBSPicture.setOnLongClickListener {
            viewModel.onLongClickImageView()
            true
        }

        // The fab and the long press on the name ask the view model to center the map. The result
        // arrives through centerLocationsOnMap.
        bindAppBarFab.fabLocUser.setOnClickListener {
            viewModel.onClickCenterUserLocation()
        }

        // Saving the user's position goes through a prepare step. The view model may answer with
        // the name dialog, the low accuracy dialog or the waiting for GPS snackbar.
        bindAppBarFab.fabAddLoc.setOnClickListener {
            viewModel.onPrepareSaveCurrentUserLocation()
        }

        bindBottomSheet.tvBSLocationName.setOnClickListener {
            viewModel.onClickCenterCurrentLocationItem()
        }

        // Returning true consumes the long press, so the normal click handler does not also run.
        bindBottomSheet.tvBSLocationName.setOnLongClickListener {
            viewModel.onClickCenterCurrentLocationItemAndUserLoc()
            true
        }

        bindBottomSheet.chBSRenameLocation.setOnClickListener {
            viewModel.onClickChangeLocationName()
        }

        // Swallow clicks on the sheet itself
        bindBottomSheet.bottomSheet.setOnClickListener { }
    }


    /**
     * Attaches the observers for the dialog events sent by this activities viewModel and shows
     * the matching dialog for each event.
     */
    private fun observeDialogEvents() {
        Log.d(logTag, "setUpDialogEventObservers")

        // Each observer acts only when getContentIfNotHandled yields content. For every event
        // except rename and low accuracy the content itself is unused, and only its presence
        // matters.
        viewModel.showAskForNameDialog.observe(this, Observer {
            val showDialog = it.getContentIfNotHandled()
            if (showDialog != null) {
                showAskForLocationNameDialog()
            }
        })

        viewModel.showStartNavigationDialog.observe(this, Observer {
            val showDialog = it.getContentIfNotHandled()
            if (showDialog != null) {
                showStartNavigationDialog()
            }
        })

        viewModel.showRenameLocationDialog.observe(this, Observer {
            val showDialog = it.getContentIfNotHandled()
            if (showDialog != null) {
                // The content is the current name, which prefills the rename field.
                showRenameLocationDialog(showDialog)
            }
        })

        viewModel.showConfirmDeleteLocationDialog.observe(this, Observer {
            val showDialog = it.getContentIfNotHandled()
            if (showDialog != null) {
                showConfirmDeleteDialog()
            }
        })

        viewModel.showChangePictureDialog.observe(this, Observer {
            val showDialog = it.getContentIfNotHandled()
            if (showDialog != null) {
                showChangePictureDialog()
            }
        })

        viewModel.showGpsAccuracyLowDialog.observe(this, Observer {
            val showDialog = it.getContentIfNotHandled()
            if (showDialog != null) {
                // The content is the position that was measured with low accuracy. It is kept so
                // Save can still store it.
                showGpsAccuracyLowDialog(showDialog)
            }
        })

        viewModel.showStoragePermissionDialog.observe(this, Observer {
            val showDialog = it.getContentIfNotHandled()
            if (showDialog != null) {
                // The view model asks for storage access. The answer arrives in
                // onRequestPermissionsResult.
                requestStoragePermission()
            }
        })

        viewModel.showLocPermAndGpsDialog.observe(this, Observer {
            val showDialog = it.getContentIfNotHandled()
            if (showDialog != null) {
                // Calls the inherited implementation from LocationBaseActivity explicitly, which
                // takes care of the location permission and GPS checks.
                super.startLocationUpdatesAfterPermissionCheck()
            }
        })
    }

    /**
     * Attaches/sets up an observer for the drawers LiveData<List<LocationItems>> in the viewModel.
     * This is the way of getting the entries for the drawer list. The method also attaches a SwipeToDelete
     * helper to the list, enabling swiping functionality.
     */
    private fun setUpDrawerList() {
        bindMain.drawerRecyclerView.layoutManager = LinearLayoutManager(this)
        bindMain.drawerRecyclerView.adapter = drawerAdapter

        // Each list update first toggles between the list and the empty placeholder, then hands
        // the items to the adapter.
        viewModel.allLocationItems.observe(this, Observer {
            updateDrawerEmptyState(it.isEmpty())
            drawerAdapter.setLocationItem(it)
        })


        // A swipe in either direction the callback allows leads to the undo flow in
        // deleteItemWithUndo.
        val swipeToDeleteHelper = object : SwipeToDeleteCallback(
            this
        ) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, i: Int) {

                deleteItemWithUndo(viewHolder)
            }
        }
        // Attaching the helper to the drawer's RecyclerView is what enables swiping its rows.
        val itemTouchHelper = ItemTouchHelper(swipeToDeleteHelper)
        itemTouchHelper.attachToRecyclerView(bindMain.drawerRecyclerView)

        setUpDrawerItemClickListener()
    }

    private fun setUpMapFragment() {
        // getMapAsync returns at once. The map is delivered later to onMapReady, and until then
        // map stays uninitialized.
        Log.d(logTag, "setUpMapFragment")
        (this.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(
            this
        )
    }

    /**
     * Sets the long click listener for the map and the drag listener for the location marker,
     * and observes requests to center locations on the map.
     */
    private fun setUpMapListeners() {
        // A long press on the map starts saving a new location at the pressed point, through the
        // same prepare step the low accuracy dialog uses.
        map.setOnMapLongClickListener {
            viewModel.onPrepareSaveNewLocation(it)

        }

        // Only the item marker is draggable, so these callbacks concern moving the saved location.
        map.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener {
            override fun onMarkerDragStart(marker: Marker) {

                // A 25 ms pulse confirms that the drag has started, but only on devices that
                // report a vibrator.
                val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                if (vibrator.hasVibrator()) {
                    vibrator.vibrate(25)
                }
            }

            override fun onMarkerDrag(marker: Marker) {
                // Not needed
            }

            // The same pulse marks the drop. The final marker position is then sent to the view
            // model as the item's new location.
            override fun onMarkerDragEnd(marker: Marker) {
                val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                if (vibrator.hasVibrator()) {
                    vibrator.vibrate(25)
                }
                viewModel.onChangeLocation(marker.position)
            }
        })

        // Registered only once the map exists, so center requests are never applied to an
        // uninitialized map. An empty list is ignored.
        viewModel.centerLocationsOnMap.observe(this, Observer {
            val event = it.getContentIfNotHandled()
            if (event != null && event.isNotEmpty()) {
                map.setCameraPosition(event, true)
            }
        })
    }

    /**
     * Attaches the observers for the navigation events sent by the viewModel, which open other
     * activities or apps (navigation, sharing, camera, picture view).
     */
    private fun observeNavigationEvents() {
        Log.d(logTag, "setUpNavigationEventObservers")

        // Each navigation event carries its data: the item, a position, an image path or a pair of
        // item and user location. The observer only acts when content is present.
        viewModel.navEventStartNavigationApp.observe(this, Observer {
            val locItem = it.getContentIfNotHandled()
            if (locItem != null) {
                startNavigationApp(locItem)
            }
        })

        viewModel.navEventShareLocationLink.observe(this, Observer {
            val position = it.getContentIfNotHandled()
            if (position != null) {
                shareLocationLink(position)
            }
        })

        viewModel.navEventOpenPicture.observe(this, Observer {
            val imagePath = it.getContentIfNotHandled()
            if (imagePath != null) {
                openPictureInGallery(imagePath)
            }
        })

        viewModel.navEventTakePicture.observe(this, Observer {
            val action = it.getContentIfNotHandled()
            if (action != null) {
                takePicture()
            }

        })

        // first is the LocationItem and second is the user's LatLng, matching the parameters of
        // startLinearDistanceNavigation.
        viewModel.navEventLinearDistanceNavigation.observe(this, Observer {
            val contentIfNotHandled = it.getContentIfNotHandled()
            if (contentIfNotHandled != null) {
                startLinearDistanceNavigation(contentIfNotHandled.first, contentIfNotHandled.second)
            }
        })
    }


    private fun setUpNoteTextWatcher() {
        Log.d(logTag, "setUpNoteEtChangeListener")
        // Sends every note edit to the view model. There is no debounce, so each keystroke
        // produces a call.
        bindBottomSheet.etBSNote.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
                // Not used
            }

            // This also fires when the current item observer calls setText with the stored note,
            // so the view model receives the loaded note as well.
            override fun afterTextChanged(editable: Editable) {
                Log.d(logTag, "afterTextChanged")
                viewModel.onChangedNoteText(editable.toString())
            }

            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {
                //not used
            }
        })
    }

    private fun setUpDrawerItemClickListener() {
        Log.d(logTag, "setUpDrawerListOnItemClickListener")
        // A tap on a drawer row closes the drawer and makes that item current. The sheet then
        // updates through the currentLocationItem observer.
        drawerAdapter.onItemClickId = {
            drawerLayout.closeDrawer(GravityCompat.START)

            viewModel.onChangeCurrLocItemById(it)
        }
    }

    private fun observeSnackbarEvents() {
        Log.d(logTag, "setUpDialogEventObservers")

        // Only the presence of content matters for both snackbar events.
        viewModel.showUndoLocationMoveSnackbar.observe(this, Observer {
            if (it.getContentIfNotHandled() != null) {
                showUndoMoveSnackbar()
            }
        })

        viewModel.showWaitingForGpsSnackbar.observe(this, Observer {
            if (it.getContentIfNotHandled() != null) {
                showWaitingForGpsSnackbar()
            }
        })
    }

    // ============================
    // === DIALOG / SNACKBAR / ETC FUNCTIONS ===
    // ===========================

    private fun showAskForLocationNameDialog() {
        Log.d(logTag, "showAskForLocationNameDialog")

        // Every dialog here is a fresh BottomSheetDialog with its own binding, so nothing is kept
        // between showings.
        val dialog = BottomSheetDialog(this, R.style.AppBottomSheetDialogTheme)
        val bind = DialogNameLocationItemBinding.inflate(LayoutInflater.from(this))

        bind.btNeg.text = getText(R.string.cancel)
        bind.btPos.text = getText(R.string.ok)
        bind.tvDialogTitle.text = getText(R.string.save_new_location)
        bind.textInputLayout.hint = getText(R.string.dialog_save_marker_hint)

        // The dialog is closed before the name is passed on. An empty text is passed as it is.
        bind.btPos.setOnClickListener {
            dialog.cancel()
            viewModel.onSaveNewLocationItem(bind.etName.text.toString())
        }
        bind.btNeg.setOnClickListener { dialog.cancel() }
        // The keyboard's Done action does the same as OK. Other IME actions return false, so
        // default handling still applies.
        bind.etName.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    dialog.cancel()
                    viewModel.onSaveNewLocationItem(bind.etName.text.toString())
                    true
                }
                else -> false
            }
        }
        // setDismissWithAnimation makes cancel slide the sheet away instead of removing it at
        // once.
        dialog.setDismissWithAnimation(true)
        dialog.setContentView(bind.root)
        dialog.show()
    }

    private fun showStartNavigationDialog() {
        Log.d(logTag, "showAskForNavigationDialog")

        val dialog = BottomSheetDialog(this, R.style.AppBottomSheetDialogTheme)
        val bind = DialogBasicBinding.inflate(LayoutInflater.from(this))

        bind.btNeg.text = getText(R.string.cancel)
        bind.btPos.text = getText(R.string.ok)
        bind.tvDialogTitle.text =
            getText(R.string.dialog_start_navigation_title)
        bind.tvDialogDecription.text =
            (getText(R.string.dialog_start_navigation_message))

        // Only OK tells the view model to start navigation. Cancel just closes the dialog.
        bind.btPos.setOnClickListener {
            dialog.cancel()
            viewModel.onClickStartNavigationConfirmed()
        }
        bind.btNeg.setOnClickListener { dialog.cancel() }
        dialog.setDismissWithAnimation(true)
        dialog.setContentView(bind.root)
        dialog.show()
    }

    private fun showChangePictureDialog() {
        Log.d(logTag, "showChangeOrDeletePictureDialog")

        val dialog = BottomSheetDialog(this, R.style.AppBottomSheetDialogTheme)
        val bind = DialogBasicBinding.inflate(LayoutInflater.from(this))

        bind.btNeg.text = getText(R.string.delete)
        bind.btPos.text = getText(R.string.replace)
        bind.tvDialogTitle.text = getText(R.string.dialog_change_photo_title)
        bind.tvDialogDecription.text = getText(R.string.dialog_change_photo_message)

        // Replace asks the view model to change the current picture.
        bind.btPos.setOnClickListener {
            dialog.cancel()
            viewModel.onClickChangePicture()
        }
        // The negative button deletes the picture rather than cancelling, so closing without a
        // choice is only possible by dismissing the dialog.
        bind.btNeg.setOnClickListener {
            dialog.cancel()
            viewModel.onClickDeleteCurrentPicture()
        }

        dialog.setDismissWithAnimation(true)
        dialog.setContentView(bind.root)
        dialog.show()

    }

    private fun showConfirmDeleteDialog() {
        Log.d(logTag, "showConfirmDeleteLocationItemDialog")

        val dialog = BottomSheetDialog(this, R.style.AppBottomSheetDialogTheme)
        val bind = DialogBasicBinding.inflate(LayoutInflater.from(this))

        bind.btNeg.text = getText(R.string.cancel)
        bind.btPos.text = getText(R.string.ok)
        bind.tvDialogTitle.text = getText(R.string.dialog_delete_loc_title)
        bind.tvDialogDecription.text = getText(R.string.dialog_delete_loc_message)

        // The location is deleted only after this confirmation. The current item observer then
        // clears the sheet when the view model publishes the change.
        bind.btPos.setOnClickListener {
            dialog.cancel()
            viewModel.onClickConfirmDeleteCurrentLocationItem()
        }
        bind.btNeg.setOnClickListener { dialog.cancel() }

        dialog.setDismissWithAnimation(true)
        dialog.setContentView(bind.root)
        dialog.show()

    }

    private fun showGpsAccuracyLowDialog(latLng: LatLng) {
        Log.d(logTag, "showGpsAccuracyLowDialog")

        val dialog = BottomSheetDialog(this, R.style.AppBottomSheetDialogTheme)
        val bind = DialogBasicBinding.inflate(LayoutInflater.from(this))

        bind.btNeg.text = getText(R.string.wait)
        bind.btPos.text = getText(R.string.save)
        bind.tvDialogTitle.text =
            getText(R.string.dialog_low_accuracy_title)
        bind.tvDialogDecription.text =
            getText(R.string.dialog_low_accuracy_message)

        // Save keeps the low accuracy position and passes it through the same prepare step as a
        // map long press.
        bind.btPos.setOnClickListener {
            dialog.cancel()
            viewModel.onPrepareSaveNewLocation(latLng)
        }
        // Wait only closes the dialog, so a better fix can be awaited before saving again.
        bind.btNeg.setOnClickListener { dialog.cancel() }
        dialog.setDismissWithAnimation(true)
        dialog.setContentView(bind.root)
        dialog.show()
    }

    private fun updateDrawerEmptyState(isListEmpty: Boolean) {
        // An empty list hides the RecyclerView and shows the noItem view in its place.
        if (isListEmpty) {
            bindMain.drawerRecyclerView.visibility = View.GONE
            bindMain.noItem.visibility = View.VISIBLE
        } else {
            bindMain.drawerRecyclerView.visibility = View.VISIBLE
            bindMain.noItem.visibility = View.GONE
        }
    }

    private fun showUndoBar(show: Boolean) {
        // The slide is limited to the undo card and lasts 200 ms, so other children of the parent
        // layout are not animated.
        val slideTransition = Slide(Gravity.BOTTOM)
        slideTransition.duration = 200
        slideTransition.addTarget(bindMain.cvItemDeleteUndo)

        // beginDelayedTransition must come before the visibility change, so the change is captured
        // and animated as a slide from the bottom.
        TransitionManager.beginDelayedTransition(bindMain.clUndoBarParent, slideTransition)
        bindMain.cvItemDeleteUndo.visibility = if (show) View.VISIBLE else View.GONE

    }

    private fun showUndoMoveSnackbar() {
        // Offered after the item's marker was moved by a drag. The long duration gives time to
        // press Undo.
        val snack = Snackbar
            .make(
                bindAppBarFab.coordinatorLayout, getText(R.string.undo_pin_moved),
                Snackbar.LENGTH_LONG
            )
            .setAction(getText(R.string.undo)) {
                // Restores the previous position through the view model, then confirms with a
                // short snackbar.
                viewModel.onUndoChangeLocation()
                Snackbar.make(
                    bindAppBarFab.coordinatorLayout,
                    getText(R.string.succ_undone),
                    Snackbar.LENGTH_SHORT
                ).show()
            }
        snack.show()
    }

    private fun showRenameLocationDialog(currentName: String) {
        Log.d(logTag, "showRenameLocationDialog")
        val dialog = BottomSheetDialog(this, R.style.AppBottomSheetDialogTheme)
        val bind = DialogNameLocationItemBinding.inflate(LayoutInflater.from(this))

        bind.btNeg.text = getText(R.string.cancel)
        bind.btPos.text = getText(R.string.ok)
        bind.tvDialogTitle.text =
            getText(R.string.dialog_edit_name_title)
        bind.textInputLayout.hint = getText(R.string.dialog_save_marker_hint)
        // The current name is prefilled. OK and Done both send the edited text.
        bind.etName.setText(currentName)

        bind.btPos.setOnClickListener {
            dialog.cancel()
            viewModel.onChangedLocationName(bind.etName.text.toString())
        }
        bind.btNeg.setOnClickListener { dialog.cancel() }
        bind.etName.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    dialog.cancel()
                    viewModel.onChangedLocationName(bind.etName.text.toString())
                    true
                }
                else -> false
            }
        }
        dialog.setDismissWithAnimation(true)
        dialog.setContentView(bind.root)
        dialog.show()
    }

    private fun requestStoragePermission() {
        // Runtime permission requests exist only from Android M on. On older versions nothing is
        // requested and no result callback follows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                storagePermissionRequestCode
            )
        }
    }

    private fun showWaitingForGpsSnackbar() {
        // A long snackbar that only informs and offers no action.
        val snack = Snackbar
            .make(
                bindAppBarFab.coordinatorLayout, getText(R.string.toast_waiting_for_signal_title),
                Snackbar.LENGTH_LONG
            )
        snack.show()
    }

}
