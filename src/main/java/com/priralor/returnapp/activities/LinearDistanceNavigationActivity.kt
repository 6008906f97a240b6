/*
 * Shows a saved destination and the user's live position on a map, with a straight geodesic line
 * between them and the distance in km or miles. The destination and the last known user position
 * come in as intent extras built by createIntent. Once the map is ready, setUpMap draws the
 * destination and places the user at that last known position. After that, each update from
 * DeviceLocationRepository goes through updateUserLocation, which animates the user marker, its
 * accuracy circle and the line, and refreshes the distance text. An orientation sensor, registered
 * between onResume and onPause, rotates the user marker.
 */
package com.priralor.returnapp.activities

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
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
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.priralor.returnapp.R
import com.priralor.returnapp.databinding.ActivityLinearNavigationBinding
import com.priralor.returnapp.db.entity.LocationItem
import com.priralor.returnapp.helper.Preferences
import com.priralor.returnapp.helper.Util
import com.priralor.returnapp.helper.isDarkTheme
import com.priralor.returnapp.helper.isMetric
import com.priralor.returnapp.helper.latLng
import com.priralor.returnapp.helper.setCameraPosition
import com.priralor.returnapp.repositories.DeviceLocationRepository
import java.util.Locale

class LinearDistanceNavigationActivity : LocationBaseActivity(), SensorEventListener, OnMapReadyCallback {

    /**
     * Extras are read on first access only; the hard casts throw if the intent lacks the key or
     * holds another type, so the activity must be started with an intent from createIntent.
     */
    private val locationName: String by lazy {
        intent.getSerializableExtra(ARGS_LOCATION_NAME) as String
    }
    private val locationLatitude: Double by lazy {
        intent.getSerializableExtra(ARGS_LOC_LAT) as Double
    }
    private val locationLongitude: Double by lazy {
        intent.getSerializableExtra(ARGS_LOC_LNG) as Double
    }
    /**
     * Destination as a Location so that distanceTo can measure to it; the provider string is only
     * a label.
     */
    private val location: Location by lazy {
        Location("gps").apply {
            latitude = locationLatitude
            longitude = locationLongitude
        }
    }

    private val lastUserLatitude: Double by lazy {
        intent.getSerializableExtra(ARGS_LAST_USER_LOCATION_LAT) as Double
    }

    private val lastUserLongitude: Double by lazy {
        intent.getSerializableExtra(ARGS_LAST_USER_LOCATION_LNG) as Double
    }

    /**
     * The user position known when the activity was opened; it serves as the first user position
     * on the map and as one of the two camera framing points.
     */
    private val lastUserLatLng: LatLng by lazy {
        LatLng(lastUserLatitude, lastUserLongitude)
    }

    private val sensorManager by lazy {
        getSystemService(SENSOR_SERVICE) as SensorManager
    }
    private val preferences by lazy {
        Preferences(this)
    }

    /**
     * Compared with preferences.unitOfLength in updateDistanceText; any other stored value falls
     * back to the default locale's measuring system.
     */
    private val kilometerUnit by lazy {
        getString(R.string.pref_unit_of_length_kilometer_value)
    }
    private val milesUnit by lazy {
        getString(R.string.pref_unit_of_length_miles_value)
    }

    private lateinit var binding: ActivityLinearNavigationBinding

    /**
     * Set only in onMapReady, so code reachable before then checks isInitialized first.
     */
    private lateinit var map: GoogleMap

    /**
     * The line, marker and circle are created together on the first user position drawn after the
     * map is ready, then moved in place rather than re-added.
     */
    private lateinit var polyline: Polyline
    private lateinit var markerUserLocation: Marker
    private lateinit var circleUserLocation: Circle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")

        binding = ActivityLinearNavigationBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.linNavToolbar)

        supportActionBar?.subtitle = locationName
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        binding.linNavToolbar.setNavigationOnClickListener {
            finish()
        }

        // observe device location updates
        DeviceLocationRepository.currentUserLocation.observe(this, Observer { userLocation ->
            if (userLocation != null) {
                // Updates can arrive before the map is ready; then only the distance text changes,
                // and setUpMap later places the marker at the intent's last known position, not at
                // this update.
                updateUserLocation(userLocation)
            }
        })

        // set distance label
        binding.distanceTv.text = getString(R.string.distance) + ":"

        // set up map fragment
        setUpMapFragment()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.opt_settings -> {
                startActivity(Intent(this, PreferenceActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.linear_distance, menu)
        return true
    }

    /**
     * Reapplies the map look after returning to this activity, for example from PreferenceActivity
     * opened via the settings menu item.
     */
    override fun onRestart() {
        super.onRestart()
        handlePreferenceChanges()
    }

    /**
     * Paired with registration in onResume so no sensor events arrive while the activity is not in
     * the foreground.
     */
    override fun onPause() {
        super.onPause()

        // unregister sensor listener
        sensorManager.unregisterListener(this)
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")

        // register orientation sensor listener
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME)
    }

    override fun onSensorChanged(event: SensorEvent) {
        // For the orientation sensor, values[0] is the azimuth in degrees, rounded to a whole
        // degree here, e.g. 123.6 becomes 124.0; the guard drops events that come before the user
        // marker exists.
        val deg = Math.round(event.values[0]).toFloat()

        if (::markerUserLocation.isInitialized) {
            markerUserLocation.rotation = deg
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }

    /**
     * Called through getMapAsync in setUpMapFragment; all map drawing starts here.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        setUpMap()
    }

    private fun handlePreferenceChanges() {
        Log.d(TAG, "handlePossiblePreferenceChanges")
        applyMapTypeAndStyle()
    }

    private fun addDestinationMarker() {
        map.addMarker(
            MarkerOptions()
                .position(location.latLng)
                .draggable(false)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker))
        )
    }

    /**
     * Stored map types 1 to 4 select satellite, hybrid, terrain and normal, and a type is set only
     * when it differs from the current one. Any other number leaves the type unchanged. For the
     * style, null restores the default light look, the follow-theme value picks dark or light from
     * the current theme, and an unmatched value leaves the style as it is.
     */
    private fun applyMapTypeAndStyle() {
        Log.d(TAG, "setMapType")
        when (preferences.mapType) {
            1 -> if (map.mapType != GoogleMap.MAP_TYPE_SATELLITE) map.mapType = GoogleMap.MAP_TYPE_SATELLITE
            2 -> if (map.mapType != GoogleMap.MAP_TYPE_HYBRID) map.mapType = GoogleMap.MAP_TYPE_HYBRID
            3 -> if (map.mapType != GoogleMap.MAP_TYPE_TERRAIN) map.mapType = GoogleMap.MAP_TYPE_TERRAIN
            4 -> if (map.mapType != GoogleMap.MAP_TYPE_NORMAL) map.mapType = GoogleMap.MAP_TYPE_NORMAL
        }
        when (preferences.mapStyle) {
            getString(R.string.pref_map_style_always_dark_value) -> {
                map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_stlye_dark_json))
            }
            getString(R.string.pref_map_style_always_light_value) -> {
                map.setMapStyle(null)
            }
            getString(R.string.pref_map_style_follow_theme_value) -> {
                map.setMapStyle(if (this.isDarkTheme()) MapStyleOptions.loadRawResourceStyle(this, R.raw.map_stlye_dark_json) else null)
            }
        }
    }

    // everything map specific here, e.g. map type, markers to add, etc.
    private fun setUpMap() {
        // Order matters: the destination marker and user marker must exist before the camera is
        // framed, and updateUserLocation needs map to be set.
        Log.d(TAG, "setUpMap")

        // enable map gestures
        map.uiSettings.setAllGesturesEnabled(true)

        // apply map type and style
        applyMapTypeAndStyle()

        // add destination marker
        addDestinationMarker()

        // show the last known user location
        val userLoc = Location("gps").apply {
            latitude = lastUserLatLng.latitude
            longitude = lastUserLatLng.longitude
        }
        updateUserLocation(userLoc)

        // apply padding
        val actionBarHeight = binding.LinearDistanceActivityAppBarLayout.height
        // Top padding of the app bar height plus 15 pixels keeps the framed points and map
        // controls from sitting under the toolbar.
        map.setPadding(0, actionBarHeight + 15, 0, 0)

        // set the camera to show from current position up to the destination
        map.setOnMapLoadedCallback {
            // Framing waits for the map-loaded callback and uses the destination and the intent's
            // last known user position, not any later live update.
            map.setCameraPosition(listOf(location.latLng, lastUserLatLng), false)
        }
    }

    private fun setUpMapFragment() {
        Log.d(TAG, "setUpMapFragment")
        val mapFragment = supportFragmentManager
                .findFragmentById(R.id.map_linear_navigation) as SupportMapFragment
        // The cast throws if the layout has no SupportMapFragment with this id.
        mapFragment.getMapAsync(this)
    }

    private fun updateDistanceText(userLocation: Location) {
        Log.d(TAG, "updateDistanceTV")
        // update distance text
        val distance = userLocation.distanceTo(location)
        val distanceText = when (preferences.unitOfLength) {
            kilometerUnit -> Util.metersToUsableStringMetric(distance)
            milesUnit -> Util.metersToUsableStringUs(distance)
            else -> {
                if (Locale.getDefault().isMetric()) Util.metersToUsableStringMetric(distance) else Util.metersToUsableStringUs(distance)
            }
        }
        binding.distanceInM.text = distanceText
    }

    private fun updatePolyline(userLatLng: LatLng) {
        Log.d(TAG, "updatePolyLine")

        // After the first call the same polyline is kept and only its two points are replaced,
        // user first and destination second.
        if (::polyline.isInitialized) {
            polyline.points = listOf(userLatLng, location.latLng)
        } else {
            polyline = map.addPolyline(PolylineOptions()
                    .width(10f)
                    .color(0xffd32f2f.toInt())
                    .geodesic(true)
                    .add(userLatLng).add(location.latLng))
        }
    }

    private fun updateUserLocation(newLocation: Location) {
        Log.d(TAG, "updateUserLoc")
        if (::map.isInitialized) {
            placeOrUpdateUserMarker(newLocation)
        }
        // Runs even without a map, so the distance label is correct as soon as any position is
        // known.
        updateDistanceText(newLocation)
    }

    private fun placeOrUpdateUserMarker(location: Location) {
        Log.d(TAG, "placeOrUpdateLocationMarkerOnMap")
        if (::map.isInitialized) {
            if (::markerUserLocation.isInitialized) {
                // Moves the marker and circle toward the new fix over 300 ms. The total deltas are
                // fixed at start, and each frame adds the share of the animated value gained since
                // the last frame out of 20. For example, frames at 0, 5, 12 and 20 add 5/20, 7/20
                // and 8/20 of the delta, the full distance in all. The circle radius follows half
                // the accuracy: from 10 m, a fix with 30 m accuracy targets 15 m, so
                // deltaCircleRadius is 5.
                val animator = ValueAnimator.ofFloat(0.0f, 20.0f)
                var previousValue = 0.0f
                val deltaLat: Double = location.latitude - markerUserLocation.position.latitude
                val deltaLng: Double = location.longitude - markerUserLocation.position.longitude
                val deltaCircleRadius: Double = ((location.accuracy / 2).toDouble() - circleUserLocation.radius)
                animator.duration = 300
                animator.addUpdateListener { valueAnimator ->
                    val delta = valueAnimator.animatedValue as Float - previousValue
                    previousValue = valueAnimator.animatedValue as Float
                    val newLatLng = LatLng(markerUserLocation.position.latitude + (deltaLat * delta) / 20, markerUserLocation.position.longitude + (deltaLng * delta) / 20)
                    val newCircleRadius = circleUserLocation.radius + (deltaCircleRadius * delta) / 20
                    markerUserLocation.position = newLatLng
                    circleUserLocation.center = newLatLng
                    circleUserLocation.radius = newCircleRadius
                    // The line end follows each animation frame so it stays attached to the moving
                    // marker.
                    updatePolyline(newLatLng)
                }
                animator.start()
            } else {
                // First placement: the circle radius is half the reported accuracy, and the flat
                // marker is centred on the point so that sensor rotation turns it in place.
                circleUserLocation = map.addCircle(CircleOptions()
                        .center(location.latLng)
                        .radius((location.accuracy / 2).toDouble())
                        .strokeColor(ContextCompat.getColor(this, R.color.red700))
                        .strokeWidth(1.5f)
                        .fillColor(ContextCompat.getColor(this, R.color.red700alpha)))

                markerUserLocation = map.addMarker(MarkerOptions()
                        .flat(true)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_red))
                        .position(location.latLng)
                        .anchor(0.5f, 0.5f))

                updatePolyline(location.latLng)
            }
        }
    }

    companion object {

        private const val TAG = "com.mex.returnapp.LDNA"

        private const val ARGS_LOCATION_NAME = "ARGS_LOCATION_NAME"
        private const val ARGS_LOC_LAT = "ARGS_LOC_LAT"
        private const val ARGS_LOC_LNG = "ARGS_LOC_LNG"
        private const val ARGS_LAST_USER_LOCATION_LAT = "ARGS_LAST_USER_LOCATION_LAT"
        private const val ARGS_LAST_USER_LOCATION_LNG = "ARGS_LAST_USER_LOCATION_LNG"

        /**
         * Writes exactly the extras that the lazy properties read back, with the destination taken
         * from the LocationItem and the start position from lastKnownUserLatLng.
         */
        fun createIntent(context: Context, locationItem: LocationItem,
                         lastKnownUserLatLng: LatLng
        ): Intent {
            return Intent(context, LinearDistanceNavigationActivity::class.java).apply {
                putExtra(ARGS_LOCATION_NAME, locationItem.name)
                putExtra(ARGS_LOC_LAT, locationItem.latitude)
                putExtra(ARGS_LOC_LNG, locationItem.longitude)
                putExtra(ARGS_LAST_USER_LOCATION_LAT, lastKnownUserLatLng.latitude)
                putExtra(ARGS_LAST_USER_LOCATION_LNG, lastKnownUserLatLng.longitude)
            }
        }
    }
}
