/*
 * Stateless helpers that take everything they need as parameters. They create and delete image
 * files under app-private storage, decode a downsampled bitmap, turn a preference index into a GPS
 * accuracy value, check permissions and the GPS provider, and format distances in metric or US
 * units.
 */
package com.priralor.returnapp.helper

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.LocationManager
import android.os.Build

import androidx.core.content.ContextCompat

import com.priralor.returnapp.fragments.PreferenceFragment

import java.io.File
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date

object Util{

    @Throws(IOException::class)
    fun createImageFile(context:Context): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_${timeStamp}_"
        // Images go in a Pictures folder under the app's private files directory; mkdir creates
        // only that last level, and its result is not checked.
        val storageDir = File("${context.filesDir}/Pictures")
        if(!storageDir.exists()){
            storageDir.mkdir()
        }
        // createTempFile puts random characters between the prefix and ".jpg", so two calls in the
        // same second still get distinct names; the file is created empty on disk.
        return File.createTempFile(imageFileName, ".jpg", storageDir)
    }

    /**
     * Returns true only when the file existed and was removed; a null path returns false without
     * touching the disk. There is no dispatcher switch, so it runs on the caller's context.
     */
    suspend fun deleteFileAtPath(filePath: String?): Boolean {
        return if(filePath != null) {
            File(filePath).delete()
        } else {
            false
        }
    }

     fun getScaledImage(targetWidth:Int,targetHeight: Int, imagePath:String): Bitmap? {
        // First decode with inJustDecodeBounds=true to check dimensions
        return BitmapFactory.Options().run {
            // The first pass reads only the image size into outWidth and outHeight, without
            // allocating pixels.
            inJustDecodeBounds = true
            BitmapFactory.decodeFile(imagePath, this)
            // Example: a 4000x3000 image with a 1000x1000 target gives min(4, 3) = 3. A target
            // larger than the image gives 0, which is clamped to 1. Both targets must be non-zero,
            // or the division throws.
            val (width: Int, height: Int) = this.run { Pair(outWidth, outHeight) }

            // Determine how much to scale down the image
            val scaleFactor: Int = Math.max(1, Math.min(width / targetWidth, height / targetHeight))

            // Decode the image file into a Bitmap sized to fill the view
            this.run {
                inJustDecodeBounds = false
                // The decoder may round the sample size down to a power of two, so the result can
                // be larger than the target.
                inSampleSize = scaleFactor
                inPurgeable = true
            }

            // The second pass returns the decoded bitmap, or null if the file cannot be decoded.
            BitmapFactory.decodeFile(imagePath, this)
        }
    }

    /**
     * The mapping is linear: index 0 gives gpsMinAccurcy, and each further index adds one
     * gpsStepSize.
     */
    fun gpsAccPrefValueToCorrectValue(prefValue:Int): Int {
        return PreferenceFragment.gpsMinAccurcy + prefValue * PreferenceFragment.gpsStepSize
    }


    fun hasActivityRecognitionPermission(context: Context) : Boolean {
        // Before Android 10, activity recognition is not a runtime permission, so it counts as
        // granted.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            true
        } else ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACTIVITY_RECOGNITION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * True only when fine and coarse location are granted and, from Android 10 on, background
     * location is too. Below Android 10 the result is the foreground result.
     */
    fun hasLocationBackgroundPermission(context: Context): Boolean{
        val locationForegroundIsGranted = hasLocationForegroundPermission(context)
        var backGroundIsGranted = true
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
            backGroundIsGranted = (
                    ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                            == PackageManager.PERMISSION_GRANTED)
        }
        return locationForegroundIsGranted && backGroundIsGranted
    }

    /**
     * Both fine and coarse location must be granted; either one alone gives false.
     */
    fun hasLocationForegroundPermission(context: Context): Boolean{
        return  ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) ==    PackageManager.PERMISSION_GRANTED   &&
                ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) ==    PackageManager.PERMISSION_GRANTED

    }

    fun isGpsEnabled(context: Context):Boolean{
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    fun metersToUsableStringMetric(lengthInMeter: Float): String {
        val rounded:BigDecimal
        // Strictly above 1000 m the value is shown in km with two decimals, so 1500 gives "1.50
        // km" and exactly 1000 stays "1000 m". Metres are rounded half-even, so 12.5 gives "12 m".
        return if(lengthInMeter > 1000.0f) {
            rounded = BigDecimal((lengthInMeter / 1000).toDouble())
                .setScale(2, RoundingMode.HALF_EVEN)
            rounded.toString() + " km"
        } else {
            rounded = BigDecimal(lengthInMeter.toDouble())
                .setScale(0, RoundingMode.HALF_EVEN)
            rounded.toString() + " m"
        }
    }

    fun metersToUsableStringUs(lengthInMeter: Float): String {
        val rounded: BigDecimal
        val feet = (lengthInMeter * 3.28084)

        // At 100 ft and above the value switches to miles, so 100 ft shows as "0.02 mi" (100 /
        // 5280 ≈ 0.0189, rounded).
        return if(feet>=100) {
            rounded = BigDecimal(feet / 5280).setScale(
                2,
                RoundingMode.HALF_EVEN
            )
            rounded.toString() + " mi"
        } else {
            rounded = BigDecimal(feet).setScale(
                0,
                RoundingMode.HALF_EVEN
            )
            rounded.toString() + " ft"
        }
    }

}
