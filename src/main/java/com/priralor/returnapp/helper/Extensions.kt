/*
 * Top-level Kotlin extensions used across the app. They cover comparing and formatting locations,
 * reverse geocoding into a display address, turning timestamps into short display text, forcing
 * `LiveData` observers to fire, and positioning a `GoogleMap` camera. Several build on each other:
 * `toShortTimeOrDate` and `toTimeAndDate` combine `formatTime` and `formatDate`, and
 * `getFormattedAddress` wraps `reverseGeocode`. In the same way, `isBetterLocation` uses
 * `hasSameProvider`, and the list form of `setCameraPosition` hands a single point to the `LatLng`
 * form.
 */
package com.priralor.returnapp.helper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.text.format.DateUtils.DAY_IN_MILLIS
import android.text.format.DateUtils.FORMAT_ABBREV_MONTH
import android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE
import android.text.format.DateUtils.FORMAT_NUMERIC_DATE
import android.text.format.DateUtils.FORMAT_SHOW_TIME
import android.text.format.DateUtils.HOUR_IN_MILLIS
import android.text.format.DateUtils.MINUTE_IN_MILLIS
import android.text.format.DateUtils.formatDateTime
import android.text.format.DateUtils.getRelativeTimeSpanString
import android.text.format.DateUtils.isToday
import android.view.View
import androidx.annotation.IdRes
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import java.io.IOException
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs

fun Location.hasSameProvider(otherLocation: Location?): Boolean {
    // Two null providers count as the same; a null provider never matches a non-null one.
    return if (provider == null) {
        otherLocation?.provider == null
    } else {
        provider == otherLocation?.provider
    }
}

@Throws(IOException::class)
suspend fun LatLng.reverseGeocode(context: Context): Address? {
    val geocoder = Geocoder(context.applicationContext)
    // Asks for at most one result and returns its first entry; a null or empty list yields null.
    return geocoder.getFromLocation(latitude, longitude, 1)?.let {
        if (it.isNotEmpty()) it[0] else null
    }
}

fun <T : View> Activity.bind(@IdRes id: Int): Lazy<T> =
    lazy(LazyThreadSafetyMode.NONE) { findViewById<T>(id) }

fun Long.formatDate(context: Context): String {
    val calendar = Calendar.getInstance()
    // Set calendar back one day
    calendar.add(Calendar.DAY_OF_YEAR, -1)

    val calendarDate = Calendar.getInstance()
    calendarDate.timeInMillis = this

    // Comparing year as well as day-of-year keeps this correct across New Year: on January 1, a
    // timestamp from December 31 of the previous year counts as yesterday.
    val isYesterday = calendar.get(Calendar.YEAR) == calendarDate.get(Calendar.YEAR) &&
            calendar.get(Calendar.DAY_OF_YEAR) == calendarDate.get(Calendar.DAY_OF_YEAR)

    val isCurrentYear = Calendar.getInstance().get(Calendar.YEAR) == calendarDate.get(Calendar.YEAR)

    return when {
        // Today and yesterday get relative text at day granularity; other dates in the current
        // year use an abbreviated month, and older ones a numeric date.
        isYesterday || isToday(this) ->
            getRelativeTimeSpanString(
                this,
                System.currentTimeMillis(), DAY_IN_MILLIS
            ).toString()
        isCurrentYear -> formatDateTime(
            context, this,
            FORMAT_ABBREV_MONTH
        )
        else -> formatDateTime(
            context, this,
            FORMAT_NUMERIC_DATE
        )
    }
}

fun Long.formatTime(context: Context): String {
    val diff = System.currentTimeMillis() - this
    // Timestamps less than an hour old, including any in the future since `diff` is then negative,
    // get relative minutes; anything older shows the clock time.
    return if (diff < HOUR_IN_MILLIS) {
        getRelativeTimeSpanString(
            this,
            System.currentTimeMillis(), MINUTE_IN_MILLIS,
            FORMAT_ABBREV_RELATIVE
        ).toString()
    } else {
        formatDateTime(context, this, FORMAT_SHOW_TIME)
    }
}

fun Long.toShortTimeOrDate(context: Context): String {
    if (isToday(this)) return formatTime(context)
    return formatDate(context)
}

/**
 * Puts the time on the first line and the date on the second.
 */
fun Long.toTimeAndDate(context: Context): String = "${this.formatTime(context)}\n${this.formatDate(context)}"

suspend fun LatLng.getFormattedAddress(context: Context): String? {
    // An `IOException` from the geocoder is logged and treated like a missing address, so callers
    // only ever see null.
    val address: Address? = try {
        this.reverseGeocode(context.applicationContext)
    } catch (e: IOException) {
        e.printStackTrace()
        null
    }

    if (address == null) return null

    val street = if (address.thoroughfare != null) "${address.thoroughfare} " else ""
    // For example, street "Main St", number "5", postcode "12345" and locality "Town" give "Main
    // St 5\n12345 Town". Without a number the street still ends its line, and with neither part
    // the first line is dropped.
    val houseNumber = when (address.subThoroughfare == null) {
        true -> if (address.thoroughfare == null) "" else "\n"
        false -> "${address.subThoroughfare}\n"
    }

    val postalCode = if (address.postalCode != null) "${address.postalCode} " else ""
    val locality = if (address.locality != null) address.locality else ""

    return "$street$houseNumber$postalCode$locality"
}

val Location.latLng: LatLng
    get() = LatLng(latitude, longitude)

fun Location.hasGoodAccuracy(context: Context): Boolean {
    val preferences = Preferences(context)
    // Fixes without an accuracy value never pass; otherwise the radius must be at most the
    // preference `minAccuracy`.
    return hasAccuracy() && accuracy <= preferences.minAccuracy
}

/**
 * Decides whether this location fix is better than [oldLocation],
 * based on timeliness, accuracy and provider.
 */
fun Location.isBetterLocation(oldLocation: Location?): Boolean {
    if (oldLocation == null) return true

    // Check whether the new location fix is newer or older
    val timeDelta = time - oldLocation.time
    // Fixes more than 15,000 ms apart are decided on time alone; closer ones fall through to the
    // accuracy checks.
    val isSignificantlyNewer = timeDelta > 15000
    val isSignificantlyOlder = timeDelta < -15000
    val isNewer = timeDelta > 0
    // If it's been more than fifteen seconds since the current location, use the new location
    // because the user has likely moved
    if (isSignificantlyNewer) {
        return true
        // If the new location is more than fifteen seconds older, it must be worse
    } else if (isSignificantlyOlder) {
        return false
    }
    // Check whether the new location fix is more or less accurate
    val accuracyDelta = (accuracy - oldLocation.accuracy).toInt()
    val isLessAccurate = accuracyDelta > 0
    val isMoreAccurate = accuracyDelta < 0
    val isSignificantlyLessAccurate = accuracyDelta > 50
    // Check if the old and new location are from the same provider
    val isFromSameProvider = hasSameProvider(oldLocation)
    // Determine location quality using a combination of timeliness and accuracy
    return when {
        (isMoreAccurate) -> true
        (isNewer && !isLessAccurate) -> true
        (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) -> true
        else -> false
    }
}

fun <T> MutableLiveData<T>.mutation(actions: (MutableLiveData<T>) -> Unit) {
    actions.invoke(this)
    // Setting the value to itself after the in-place edits makes observers fire even though the
    // reference is unchanged; as with any `setValue`, this must run on the main thread.
    value = value
}

fun Context.isDarkTheme(): Boolean {
    return resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}

fun Locale.isMetric(): Boolean {
    // Only the listed country codes count as non-metric; any other code, including an empty
    // country, is treated as metric.
    return when (this.country.toUpperCase(this)) {
        "US", "GB", "MM", "LR" -> false
        else -> true
    }
}

@Suppress("UNCHECKED_CAST")
fun MutableLiveData<out Any?>.propertyChanged() = run { (this as MutableLiveData<Any?>).value = value }

fun GoogleMap.setBottomTopPadding(bottomPadding: Int, topPadding: Int) {
    setPadding(0, topPadding, 0, bottomPadding)
}

fun GoogleMap.setCameraPosition(latLng: LatLng?, useAnimation: Boolean) {
    // Zoom never drops below 18: a current zoom of 15 becomes 18, while 19 stays 19. The bearing
    // is kept and tilt is reset to 0.
    val zoom = if (cameraPosition.zoom > 18f) cameraPosition.zoom
    else 18f
    val position = CameraPosition.Builder()
        .target(latLng)
        .zoom(zoom)
        .bearing(cameraPosition.bearing)
        .tilt(0f)
        .build()

    if (useAnimation) {
        animateCamera(CameraUpdateFactory.newCameraPosition(position))
    } else {
        moveCamera(CameraUpdateFactory.newCameraPosition(position))
    }
}

fun GoogleMap.setCameraPosition(locations: List<LatLng>, useAnimation: Boolean) {
    if (locations.isEmpty()) {
        return
    } else if (locations.size == 1) {
        setCameraPosition(locations[0], useAnimation)
    } else {
        // With two or more points the camera fits the bounds enclosing all of them, with 150
        // pixels of padding on each side.
        val latLngBounds = LatLngBounds.Builder().apply {
            locations.forEach { include(it) }
        }.build()

        if (useAnimation) animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 150))
        else moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 150))
    }
}

fun Activity.startActivityNullSafe(intent: Intent): Boolean {
    // Returns false instead of starting when no activity can handle the intent, which avoids an
    // `ActivityNotFoundException`.
    return if (intent.resolveActivity(packageManager) != null) {
        startActivity(intent)
        true
    } else {
        false
    }
}

fun LatLng.toFormattedString(): String {
    val lat = this.latitude
    val long = this.longitude
    // `FORMAT_SECONDS` gives "degrees:minutes:seconds.fraction", so index 0 is degrees, 1 is
    // minutes and 2 is seconds.
    val latCoordinates = Location.convert(abs(lat), Location.FORMAT_SECONDS)
        .split(":")
        .let {
            // Keeps only the whole seconds by dropping everything after the first dot.
            val seconds = it[2].split("\\.".toRegex())
                .let { secondsParts ->
                    if (secondsParts.isEmpty()) it[2] else secondsParts[0]
                }
            // A latitude of exactly 0 is labelled "S", since only positive values get "N".
            val formatted = (if (lat > 0) "N" else "S") +
                    " ${it[0]}°${it[1]}'${seconds}\""
            formatted
        }

    val longCoordinates = Location.convert(abs(long), Location.FORMAT_SECONDS)
        .split(":")
        .let {
            val seconds = it[2].split("\\.".toRegex())
                .let { secondsParts ->
                    if (secondsParts.isEmpty()) it[2] else secondsParts[0]
                }
            // A longitude of exactly 0 is labelled "W", since only positive values get "E".
            val formatted = (if (long > 0) "E" else "W") +
                    " ${it[0]}°${it[1]}'${seconds}\""
            formatted
        }

    // `trimIndent` strips the common indentation and the blank first and last lines, leaving
    // latitude and longitude on two lines.
    return """
                 $latCoordinates
                 $longCoordinates
                 """.trimIndent()
}
