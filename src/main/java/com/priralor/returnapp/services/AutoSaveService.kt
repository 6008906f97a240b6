/*
 * Records where the user stopped, triggered by a Bluetooth device event or an activity-recognition
 * result, and runs the database actions behind its own notification buttons. onStartCommand
 * dispatches each action to a handler coroutine on the main thread, and that coroutine moves
 * repository work to the IO dispatcher. Triggers enter the foreground, request high-accuracy
 * updates and race a 25-second timer. A fresh, accurate fix reaches handleValidLocation, which
 * geocodes it and then saves it or posts a prompt, while timer expiry posts a no-signal notice.
 * autoSaveType and the Bluetooth name and address fields carry state from trigger to result, and
 * onDestroy cancels ioJob and mainJob.
 */
package com.priralor.returnapp.services

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.priralor.returnapp.R
import com.priralor.returnapp.activities.MainPageActivity
import com.priralor.returnapp.db.entity.BluetoothDevice
import com.priralor.returnapp.db.entity.LocationItem
import com.priralor.returnapp.helper.Preferences
import com.priralor.returnapp.helper.Util
import com.priralor.returnapp.helper.getFormattedAddress
import com.priralor.returnapp.helper.hasGoodAccuracy
import com.priralor.returnapp.helper.latLng
import com.priralor.returnapp.repositories.BluetoothDevicesRepository
import com.priralor.returnapp.repositories.LocationItemsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A started service that cannot be bound. Callers build intents with the companion factories and
 * start it. One instance handles successive commands and keeps per-trigger state in fields between
 * the location request and its result.
 */
class AutoSaveService : Service() {

    /**
     * Action strings and extra keys shared by the intent factories below and the readers in
     * onStartCommand and its handlers. A factory and its reader must use the same key, or the
     * reader falls back to its default value.
     */
    companion object {
        private const val INTENT_ACTION_IGNORE_BT_DEVICE = "INTENT_ACTION_IGNORE_BT_DEVICE__"
        private const val ARGS_BT_DEVICE_ADDRESS = "ARGS_BT_DEVICE_ADDRESS"

        private const val INTENT_ACTION_DELETE_LOC_ITEM = "INTENT_ACTION_DELETE_LOC_ITEM__"
        private const val ARGS_LOC_ITEM_ID = "ARGS_LOC_ITEM_ID__"

        private const val INTENT_ACTION_SAVE_LOC_ITEM = "INTENT_ACTION_SAVE_LOC_ITEM__"
        private const val ARGS_SAVE_LOC_NAME = "ARGS_SAVE_LOC_NAME"
        private const val ARGS_SAVE_LOC_ADDRESS = "ARGS_SAVE_LOC_ADDRESS"
        private const val ARGS_SAVE_LOC_LAT = "ARGS_SAVE_LOC_LAT"
        private const val ARGS_SAVE_LOC_LNG = "ARGS_SAVE_LOC_LNG"
        private const val ARGS_SAVE_LOC_TIME = "ARGS_SAVE_LOC_TIME"

        /**
         * Carried by every notification-button intent so onStartCommand can cancel the
         * notification the tapped button belongs to. A missing extra reads as 0.
         */
        private const val ARGS_NOTIFICATION_ID = "ARGS_NOTIFICATION_ID"

        private const val INTENT_ACTION_SAVE_CAR_PARK_FROM_BT = "INTENT_ACTION_SAVE_CAR_PARK_FROM_BT__"
        private const val ARGS_BT_DEVICE_NAME = "ARGS_BT_DEVICE_NAME"

        private const val INTENT_ACTION_SAVE_CAR_PARK_FROM_ACTIVITY_RECOGNITION = "INTENT_ACTION_SAVE_CAR_PARK_FROM_ACTIVITY_RECOGNITION__"
        private const val ARGS_ACTIVITY_TYPE = "ARGS_ACTIVITY_TYPE__"

        /**
         * These channel ids must match those registered in createNotificationChannels. On Android
         * O and later, a notification posted to an unregistered channel is not shown.
         */
        const val CHANNEL_ID_PERSISTENT_SERVICE = "CHANNEL_ID_PERSISTENT_SERVICE__"

        const val CHANNEL_ID_NO_PERMISSION_OR_GPS = "CHANNEL_ID_NO_PERMISSION_OR_GPS__"
        const val NOTIF_ID_NO_PERMISSION_OR_GPS = 699
        const val NOTIF_ID_PERSISTENT_SERVICE = 599

        const val CHANNEL_ID_BT_SAVED_LOCATION = "CHANNEL_ID_BT_SAVED_LOCATION__"
        const val NOTIF_ID_BT_SAVED_LOCATION = 499

        const val CHANNEL_ID_ACT_REC_SAVED_LOCATION = "CHANNEL_ID_ACT_REC_SAVED_LOCATION__"
        /**
         * Shares the value 499 with NOTIF_ID_BT_SAVED_LOCATION, so the two kinds of prompt use one
         * notification slot and a later one replaces an earlier one still showing.
         */
        const val NOTIF_ID_ACT_REC_SAVED_LOCATION = 499

        /**
         * Intent for the Bluetooth trigger. The device travels as a Parcelable under the platform
         * EXTRA_DEVICE key, which saveLocationFromBt reads back.
         */
        fun createStartFromBluetoothIntent(context: Context, btDevice: android.bluetooth.BluetoothDevice): Intent {
            val intent = Intent(context, AutoSaveService::class.java)
            intent.action = INTENT_ACTION_SAVE_CAR_PARK_FROM_BT
            intent.putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, btDevice)
            return intent
        }

        /**
         * Intent for the activity-recognition trigger. activityType is a DetectedActivity type,
         * and only IN_VEHICLE leads to a location request.
         */
        fun createStartFromActivityRecognition(context: Context, activityType: Int): Intent {
            val intent = Intent(context, AutoSaveService::class.java)
            intent.action = INTENT_ACTION_SAVE_CAR_PARK_FROM_ACTIVITY_RECOGNITION
            intent.putExtra(ARGS_ACTIVITY_TYPE, activityType)
            return intent
        }

        /**
         * Builds the Ignore button intent. The name is stored as well, but
         * ignoreBtDeviceFromIntent looks the device up by address alone and returns early if the
         * address is null.
         */
        fun createIgnoreBTDeviceIntent(context: Context, btDeviceName: String?, btDeviceAddress: String?, notificationId: Int): Intent {
            val intent = Intent(context, AutoSaveService::class.java)
            intent.action = INTENT_ACTION_IGNORE_BT_DEVICE
            intent.putExtra(ARGS_BT_DEVICE_NAME, btDeviceName)
            intent.putExtra(ARGS_BT_DEVICE_ADDRESS, btDeviceAddress)
            intent.putExtra(ARGS_NOTIFICATION_ID, notificationId)
            return intent
        }

        /**
         * Builds the Save button intent. The coordinates travel as two double extras that
         * saveLocationFromIntent reads back separately. The save time is fixed here, when the
         * prompt is built, not when the user taps the button.
         */
        fun createSaveLocationIntent(context: Context,
                                     locItemName: String,
                                     locItemAddress: String?,
                                     locItemLatLng: LatLng,
                                     locItemSaveTime: Long,
                                     notificationId: Int): Intent {
            val intent = Intent(context, AutoSaveService::class.java)
            intent.action = INTENT_ACTION_SAVE_LOC_ITEM
            intent.putExtra(ARGS_SAVE_LOC_NAME, locItemName)
            intent.putExtra(ARGS_SAVE_LOC_ADDRESS, locItemAddress)
            intent.putExtra(ARGS_SAVE_LOC_LAT, locItemLatLng.latitude)
            intent.putExtra(ARGS_SAVE_LOC_LNG, locItemLatLng.longitude)
            intent.putExtra(ARGS_SAVE_LOC_TIME, locItemSaveTime)
            intent.putExtra(ARGS_NOTIFICATION_ID, notificationId)
            return intent
        }

        /**
         * Builds the Delete button intent for a saved item. The id is read back as a Long and
         * converted to Int before the repository call.
         */
        fun createDeleteLocationIntent(context: Context,
                                       locItemId: Long,
                                       notificationId: Int): Intent {
            val intent = Intent(context, AutoSaveService::class.java)
            intent.action = INTENT_ACTION_DELETE_LOC_ITEM
            intent.putExtra(ARGS_LOC_ITEM_ID, locItemId)
            intent.putExtra(ARGS_NOTIFICATION_ID, notificationId)
            return intent
        }

        /**
         * Registers the four channels this service posts to and deletes the channel with id
         * NotificationChannelReturn. Below Android O channels do not exist and nothing happens.
         * Calling createNotificationChannel with an existing id does not change that channel's
         * importance, so repeated calls from onCreate leave existing channels as they are.
         */
        fun createNotificationChannels(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the NotificationChannel
                var channel = NotificationChannel(CHANNEL_ID_PERSISTENT_SERVICE,
                        context.resources.getString(R.string.notification_channel_name_foreground_service),
                        NotificationManager.IMPORTANCE_LOW)
                // The persistent progress channel is low importance, has no lights, badge or
                // vibration, and is hidden on the lock screen.
                channel.enableLights(false)
                channel.setShowBadge(false)
                channel.lockscreenVisibility = Notification.VISIBILITY_SECRET
                channel.enableVibration(false)
                // Register the channel with the system.
                val notificationManager = NotificationManagerCompat.from(context)
                notificationManager.createNotificationChannel(channel)

                // The three user-facing channels share default importance, badges, vibration and
                // public lock-screen visibility.
                channel = NotificationChannel(CHANNEL_ID_NO_PERMISSION_OR_GPS,
                        context.resources.getString(R.string.notification_channel_name_no_gps_perm),
                        NotificationManager.IMPORTANCE_DEFAULT)
                channel.setShowBadge(true)
                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                channel.enableVibration(true)
                notificationManager.createNotificationChannel(channel)

                channel = NotificationChannel(CHANNEL_ID_BT_SAVED_LOCATION,
                        context.resources.getString(R.string.notification_channel_name_bluetooth),
                        NotificationManager.IMPORTANCE_DEFAULT)
                channel.setShowBadge(true)
                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                channel.enableVibration(true)
                notificationManager.createNotificationChannel(channel)

                channel = NotificationChannel(CHANNEL_ID_ACT_REC_SAVED_LOCATION,
                        context.resources.getString(R.string.notification_channel_name_activity),
                        NotificationManager.IMPORTANCE_DEFAULT)
                channel.setShowBadge(true)
                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                channel.enableVibration(true)
                notificationManager.createNotificationChannel(channel)

                // Deleting an id that does not exist has no effect, so this line is repeated on
                // every call without change.
                val oldChannelId = "NotificationChannelReturn"
                notificationManager.deleteNotificationChannel(oldChannelId)
            }

        }
    }


    private val logTag = "com.priralor.returnapp.services.AutoSaveService"

    /**
     * Selects the text of the notice in postNoGpsOrPermissionNotification. Missing permission and
     * disabled GPS are detected before updates are requested, while NoGPSSignal is used only when
     * the 25-second timer runs out.
     */
    enum class AutoSaveFailureReason {
        MissingBgLocationPermission,
        GPSDisabled,
        NoGPSSignal
    }

    /**
     * Set by each trigger before location updates start, then read by handleValidLocation and
     * postNoGpsOrPermissionNotification. Reading it before any trigger has assigned it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var autoSaveType: AutoSaveType
    /**
     * Assigned only in saveLocationFromBt, so only Bluetooth-type branches read btDeviceName and
     * btDeviceAddress. The activity-recognition texts and actions do not use them.
     */
    private lateinit var btDeviceName: String
    private lateinit var btDeviceAddress: String
    /**
     * Database row for the triggering device, loaded in saveLocationFromBt. Its ignored value
     * decides autoSaveType.
     */
    private var btDevice: BluetoothDevice? = null

    /**
     * Created on first use, with the service as context.
     */
    private val fusedLocationClient: FusedLocationProviderClient by lazy { LocationServices.getFusedLocationProviderClient(this) }
    /**
     * Built once by createLocationRequest and reused by every startLocationUpdates call.
     */
    private val locationRequest: LocationRequest by lazy { createLocationRequest() }
    private val preferences: Preferences by lazy { Preferences(this) }

    /**
     * Parent jobs. Every handler coroutine runs under mainJob and every withContext block under
     * ioJob, so the cancels in onDestroy stop pending database work and the coroutines waiting on
     * it. Passing ioJob into withContext makes it the block's parent in place of the calling
     * coroutine.
     */
    private val ioJob = Job()
    private val mainJob = Job()

    private val bluetoothDevicesRepository by lazy { BluetoothDevicesRepository(application) }
    private val locationItemsRepository by lazy { LocationItemsRepository(application) }

    /**
     * Time limit for a location fix: 25000 ms in total, with 1000 ms ticks that do nothing. It is
     * started in startForegroundNotification and cancelled in stopForeGroundService, so it fires
     * only when no accepted fix arrives first.
     */
    private val timeOutTimer by lazy {
        object : CountDownTimer(25000, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                // Do nothing
            }

            /**
             * On expiry, the updates are removed and the foreground notification dropped before
             * the no-signal notice is posted. That notice then calls stopSelf.
             */
            override fun onFinish() {
                stopForeGroundService()
                postNoGpsOrPermissionNotification(AutoSaveFailureReason.NoGPSSignal)
            }
        }
    }


    /**
     * Receives fixes requested by startLocationUpdates. A fix is accepted only if it is non-null,
     * passes hasGoodAccuracy, and is less than 5 seconds old by the elapsed-realtime clock, which
     * is unaffected by wall-clock changes. Example: a fix stamped at 100.0 s and read at 103.2 s
     * is 3.2e9 ns old and accepted. Read at 106 s it is rejected, and the request keeps waiting.
     */
    private val locationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            locationResult.locations.forEach { location ->
                if (location != null && location.hasGoodAccuracy(applicationContext)) {
                    if (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos <
                        5_000_000_000 //Too old 5 seconds
                    ) {
                        // Updates and the timer stop before the fix is handled, so the timer
                        // cannot also post a no-signal notice for the same trigger.
                        stopForeGroundService()
                        handleValidLocation(location.latLng)
                    }
                }
            }
        }
    }


    /**
     * Decides how a found fix is used. The BT values come from the stored device setting, and
     * ACTIVITY_RECOGNITION_SAVE_VEHICLE from startSaveFromActivityRecognition. With
     * ACTIVITY_RECOGNITION_SAVE_BICYCLE, handleValidLocation only stops the service.
     */
    enum class AutoSaveType {
        BT_ASK_BEFORE_SAVE, BT_SAVE_WITHOUT_ASKING, ACTIVITY_RECOGNITION_SAVE_VEHICLE,
        ACTIVITY_RECOGNITION_SAVE_BICYCLE
    }

    /**
     * Returning null means clients cannot bind. The service is driven only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Channels are created here, before any command can call startForeground or post a
     * notification on them.
     */
    override fun onCreate() {
        super.onCreate()
        // Create necessary channels for foreground and user notifications
        createNotificationChannels(this)
    }

    /**
     * Stops updates, the timer and the foreground state, then cancels both parent jobs so
     * coroutines still running for this instance end.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopForeGroundService()
        ioJob.cancel()
        mainJob.cancel()
    }

    /**
     * Dispatches each command by its action. The three notification-button actions first cancel
     * the notification they came from, using the id extra. The two trigger actions start the
     * foreground lookup. Unknown actions are ignored. START_REDELIVER_INTENT asks the system to
     * restart the service with the delivered intent if it is killed before finishing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null or action-less intent returns at once, without calling stopSelf.
        if (intent == null || intent.action == null) return Service.START_REDELIVER_INTENT

        Log.d(logTag, intent.action.toString())

        when (intent.action) {
            INTENT_ACTION_SAVE_LOC_ITEM -> {
                cancelNotification(
                        intent.getIntExtra(ARGS_NOTIFICATION_ID, 0))
                saveLocationFromIntent(intent)
            }
            INTENT_ACTION_IGNORE_BT_DEVICE -> {
                cancelNotification(
                        intent.getIntExtra(ARGS_NOTIFICATION_ID, 0))
                ignoreBtDeviceFromIntent(intent)
            }
            INTENT_ACTION_DELETE_LOC_ITEM -> {
                cancelNotification(
                        intent.getIntExtra(ARGS_NOTIFICATION_ID, 0))
                deleteLocationItemFromIntent(intent)
            }
            INTENT_ACTION_SAVE_CAR_PARK_FROM_BT -> {
                saveLocationFromBt(intent)
            }
            INTENT_ACTION_SAVE_CAR_PARK_FROM_ACTIVITY_RECOGNITION -> {
                startSaveFromActivityRecognition(intent)
            }
        }

        return Service.START_REDELIVER_INTENT
    }

    /**
     * Deletes the saved item named by the id extra. The default of -1 means the extra was missing,
     * and the coroutine then returns without deleting and without calling stopSelf.
     */
    private fun deleteLocationItemFromIntent(intent: Intent): Job {
        return CoroutineScope(Dispatchers.Main + mainJob).launch {
            Log.d(logTag, "actionDeleteLocationInDataBase")
            val locationItemToRemoveID = intent.getLongExtra(ARGS_LOC_ITEM_ID, -1).toInt()
            if (locationItemToRemoveID == -1) return@launch

            // The delete runs on the IO dispatcher, and the coroutine resumes on main before
            // stopSelf.
            withContext(Dispatchers.IO + ioJob) {
                locationItemsRepository
                        .deleteLocationItem(locationItemToRemoveID)
            }
            this@AutoSaveService.stopSelf()
        }
    }

    /**
     * Marks the device with this address as IGNORE_DEVICE, so later Bluetooth triggers from it
     * stop in saveLocationFromBt. With no address the coroutine returns early. An address with no
     * stored row changes nothing but still reaches stopSelf.
     */
    private fun ignoreBtDeviceFromIntent(intent: Intent): Job {
        return CoroutineScope(Dispatchers.Main + mainJob).launch {
            Log.d(logTag, "ignoreBTDeviceInTheFuture")
            val deviceAddressToIgnore = intent
                    .getStringExtra(ARGS_BT_DEVICE_ADDRESS) ?: return@launch

            withContext(Dispatchers.IO + ioJob) {
                // The read and the update run in one IO block. apply keeps the fetched row as
                // this, so the same object is written back.
                bluetoothDevicesRepository.getBtDeviceByAddress(deviceAddressToIgnore)?.apply {
                    // Mark the device as ignored
                    ignored = BluetoothDevice.IGNORE_DEVICE
                    bluetoothDevicesRepository.updateBtDevice(this)
                }
            }
            this@AutoSaveService.stopSelf()
        }
    }

    /**
     * Saves the location carried by a Save-button intent. Missing extras fall back to a fixed
     * name, a null address, coordinates of 0.0 and the current time.
     */
    private fun saveLocationFromIntent(intent: Intent): Job {
        return CoroutineScope(Dispatchers.Main + mainJob).launch {
            Log.d(logTag, "actionSaveLocationInDataBase")
            val locationItemName = intent.getStringExtra(ARGS_SAVE_LOC_NAME)
                    ?: "auto saved location"
            val locationItemAddress: String? = intent.getStringExtra(ARGS_SAVE_LOC_ADDRESS)
            val locationItemLat = intent.getDoubleExtra(ARGS_SAVE_LOC_LAT, 0.0)
            val locationItemLng = intent.getDoubleExtra(ARGS_SAVE_LOC_LNG, 0.0)
            val locationItemTime = intent
                    .getLongExtra(ARGS_SAVE_LOC_TIME, System.currentTimeMillis())

            withContext(Dispatchers.IO + ioJob) {
                // Construction and insert both run on the IO dispatcher. The returned id is not
                // used on this path.
                val mLocItem = LocationItem(locationItemName, null, locationItemLat,
                        locationItemLng, locationItemAddress, locationItemTime, null,
                        null)
                locationItemsRepository.saveNewLocationItem(mLocItem)
            }
            this@AutoSaveService.stopSelf()
        }
    }

    /**
     * Handles a Bluetooth trigger in order: enter the foreground, validate the device, choose
     * autoSaveType from the stored row, then check permission and GPS before requesting updates.
     * The foreground notification and timer start first, so every early return below calls
     * stopForeGroundService and stopSelf to clear them.
     */
    private fun saveLocationFromBt(intent: Intent): Job {
        return CoroutineScope(Dispatchers.Main + mainJob).launch {
            Log.d(logTag, "saveLocationFromBT")
            startForegroundNotification()

            // Get the BT Device from the intent and validate it
            val device: android.bluetooth.BluetoothDevice = intent
                    .getParcelableExtra<android.bluetooth.BluetoothDevice>(android.bluetooth.BluetoothDevice.EXTRA_DEVICE) ?:
                    kotlin.run {
                        // With no device extra, the service leaves the foreground and stops
                        // without touching the database.
                        stopForeGroundService()
                        this@AutoSaveService.stopSelf()
                        return@launch
                    }

            // A device whose class reports 0 is dropped before it is stored. A null bluetoothClass
            // skips this check, and the device continues.
            device.bluetoothClass?.let {
                if (it.deviceClass == 0) {
                    // Make sure we don't register a bluetooth device that has no clue of what
                    // device is it
                    stopForeGroundService()
                    this@AutoSaveService.stopSelf()
                    return@launch
                }
            }

            // On Android R and later, the user-set alias is preferred, then the reported name,
            // then a generic string. Older versions skip the alias. The chosen value becomes the
            // notification text and the saved item's name.
            btDeviceName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                device.alias ?: device.name ?: resources
                        .getString(R.string.bluetooth_device)
            } else {
                device.name ?: resources.getString(R.string.bluetooth_device)
            }

            // The address is the key for every repository call on this device and for the Ignore
            // action.
            btDeviceAddress = device.address // mac address


            // The repository is asked first whether to ignore the device. If not, the stored row
            // is read to choose between saving directly and asking first.
            val deviceShouldBeIgnored = withContext(Dispatchers.IO + ioJob) {
                bluetoothDevicesRepository
                        .shouldBtDeviceBeIgnored(btDeviceAddress)
            }

            if (deviceShouldBeIgnored) {
                Log.d(logTag, "This device should be ignored")
                stopForeGroundService()
                this@AutoSaveService.stopSelf()
                return@launch
            } else {
                // The row is kept in the btDevice field, and its ignored value selects the branch
                // below.
                this@AutoSaveService.btDevice = withContext(Dispatchers.IO + ioJob) {
                    bluetoothDevicesRepository.getBtDeviceByAddress(btDeviceAddress)
                }
                if (this@AutoSaveService.btDevice != null) {
                    val ignored = this@AutoSaveService.btDevice!!.ignored
                    if (ignored == BluetoothDevice.IGNORE_DEVICE) {
                        // Device is ignored
                        Log.d(logTag, "This device {" + this@AutoSaveService.btDevice!!.name + "} should be ignored")
                        stopForeGroundService()
                        this@AutoSaveService.stopSelf()
                        return@launch
                    }
                    else if (ignored == BluetoothDevice.SAVE_WITHOUT_ASKING) {
                        // Save without asking
                        autoSaveType = AutoSaveType.BT_SAVE_WITHOUT_ASKING
                    }
                    else if (ignored == BluetoothDevice.ASK_BEFORE_SAVING) {
                        // Ask before saving
                        autoSaveType = AutoSaveType.BT_ASK_BEFORE_SAVE
                    }
                } else { // Insert new Bluetooth device
                    // A first-time device is stored as asking before saving, so it prompts until the
                    // user chooses otherwise.
                    val mBtDevice = BluetoothDevice(btDeviceName, btDeviceAddress,
                            System.currentTimeMillis(), BluetoothDevice.ASK_BEFORE_SAVING, System.currentTimeMillis())

                    // The insert runs on IO and completes before autoSaveType is set and before
                    // the permission check below.
                    withContext(Dispatchers.IO + ioJob) {
                        bluetoothDevicesRepository.saveNewBtDevice(mBtDevice)
                    }
                    autoSaveType = AutoSaveType.BT_ASK_BEFORE_SAVE
                }
            }

            // Check that app can access accurately your current GPS position.
            if (Util.hasLocationBackgroundPermission(applicationContext)) {
                // Permission is checked before GPS, so a user lacking both sees only the
                // permission notice.
                if (Util.isGpsEnabled(applicationContext)) {
                    Log.d(logTag, "Locate User and post notification")
                    startLocationUpdates()
                } else {
                    Log.d(logTag, "NO GPS notification")
                    postNoGpsOrPermissionNotification(AutoSaveFailureReason.GPSDisabled)
                    // Stop foreground service and remove the notification.
                    stopForeground(true)
                    // Location updates were never requested on this path. stopSelf leads to
                    // onDestroy, which cancels the timer.
                    this@AutoSaveService.stopSelf()
                }
            } else {
                Log.d(logTag, "No location Permission notification")
                // postNoGpsOrPermissionNotification already calls stopSelf. The calls after it
                // clear the foreground state and the timer.
                postNoGpsOrPermissionNotification(AutoSaveFailureReason.MissingBgLocationPermission)
                stopForeGroundService()
                this@AutoSaveService.stopSelf()
            }

        }
    }

    /**
     * Handles an activity-recognition trigger. Only IN_VEHICLE continues; any other type leaves
     * the foreground and stops. The permission and GPS checks then match saveLocationFromBt, but
     * no Bluetooth fields are set on this path.
     */
    private fun startSaveFromActivityRecognition(intent: Intent): Job {
        return CoroutineScope(Dispatchers.Main + mainJob).launch {
            Log.d(logTag, "actionStartSaveLocationFromAcRec")
            startForegroundNotification()

            val activityType = intent.getIntExtra(ARGS_ACTIVITY_TYPE, 0)
            if (activityType != DetectedActivity.IN_VEHICLE) {
                stopForeGroundService()
                this@AutoSaveService.stopSelf()
                return@launch
            }

            // Set correct auto save type
            autoSaveType = AutoSaveType.ACTIVITY_RECOGNITION_SAVE_VEHICLE

            // Same order as the Bluetooth path: permission first, then GPS. If both pass, updates
            // are requested and the timer or the callback decides the outcome.
            if (Util.hasLocationBackgroundPermission(applicationContext)) {
                if (Util.isGpsEnabled(applicationContext)) {
                    Log.d(logTag, "Locate User and post notification")
                    startLocationUpdates()
                } else {
                    Log.d(logTag, "NO GPS notification")
                    postNoGpsOrPermissionNotification(AutoSaveFailureReason.GPSDisabled)
                    // Stop foreground service and remove the notification.
                    stopForeground(true)
                    this@AutoSaveService.stopSelf()
                }
            } else {
                Log.d(logTag, "No location Permission notification")
                postNoGpsOrPermissionNotification(AutoSaveFailureReason.MissingBgLocationPermission)
                stopForeGroundService()
                this@AutoSaveService.stopSelf()
            }
        }
    }

    /**
     * Enters the foreground with an indeterminate progress notification on the persistent channel,
     * whose tap opens MainPageActivity, then starts the 25-second timer. Both trigger paths call
     * this before any check.
     */
    private fun startForegroundNotification() {
        val contentIntent = Intent(this, MainPageActivity::class.java)

        // PendingIntent that leads to the main screen
        val pendingContentIntent = PendingIntent.getActivity(this, 0,
                contentIntent, 0)

        val notification = NotificationCompat.Builder(this, CHANNEL_ID_PERSISTENT_SERVICE)
                .setContentTitle(resources.getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_stat_ic_not_bt)
                .setColor(ContextCompat.getColor(this, R.color.red700))
                .setContentIntent(pendingContentIntent)
                .setWhen(System.currentTimeMillis())
                .setProgress(0, 100, true)
                .build()

        // On Android Q and later, the location foreground-service type is declared in this call,
        // which location access from a foreground service requires on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Start foreground service.
            startForeground(NOTIF_ID_PERSISTENT_SERVICE, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIF_ID_PERSISTENT_SERVICE, notification)
        }

        // Start the timeout timer
        timeOutTimer.start()
    }

    /**
     * Requests high-accuracy updates every 500 ms, so about fifty intervals fit inside the
     * 25-second timeout (25000 / 500).
     */
    private fun createLocationRequest(): LocationRequest {
        Log.d(logTag, "configureLocationRequest")

        return LocationRequest.create().apply {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            interval = 500
        }
    }

    /**
     * Reverse-geocodes the fix off the main thread, then acts on autoSaveType. BT_ASK_BEFORE_SAVE
     * and ACTIVITY_RECOGNITION_SAVE_VEHICLE post a prompt carrying the fix. BT_SAVE_WITHOUT_ASKING
     * saves at once and posts a confirmation. The bicycle type only stops the service. The address
     * may be null, and each branch accepts that.
     */
    internal fun handleValidLocation(latLng: LatLng): Job {
        return CoroutineScope(Dispatchers.Main + mainJob).launch {
            Log.d(logTag, "handleValidLocation")
            val address = withContext(Dispatchers.IO + ioJob) { latLng.getFormattedAddress(applicationContext) }
            when (autoSaveType) {
                AutoSaveType.BT_ASK_BEFORE_SAVE -> {
                    // we need to ask the user if he wants to save the location
                    postBtSaveLocationNotification(latLng, address)
                }
                AutoSaveType.BT_SAVE_WITHOUT_ASKING -> {
                    // save the location without asking the user
                    saveLocationAtPosition(latLng, address)
                }
                AutoSaveType.ACTIVITY_RECOGNITION_SAVE_VEHICLE -> {
                    // we need to ask the user if he wants to save the location
                    postActRecSaveLocationNotification(latLng, address)
                }
                AutoSaveType.ACTIVITY_RECOGNITION_SAVE_BICYCLE -> {
                    this@AutoSaveService.stopSelf()
                }
            }
        }
    }

    /**
     * Asks whether to store the fix for a Bluetooth trigger. The long text puts the quoted address
     * in its second format slot when there is one, and an empty string otherwise, then appends the
     * ignore hint. The Save button stores the fix under btDeviceName.
     */
    private fun postBtSaveLocationNotification(latLng: LatLng, address: String?) {
        Log.d(logTag, "postNotificationLocationSaved")

        val contentTitle = resources
                .getString(R.string.notif_have_you_just_parked)
        val contentText = String.format(resources
                .getString(R.string.notif_save_loc_bt_content_short, btDeviceName))

        val contentLongText = if (address != null) {
            val textWithAddress = String.format(resources.getString(R.string.notif_save_loc_bt_content_long),
                    btDeviceName, "\"$address\"")
            textWithAddress + " " + resources.getString(R.string.notif_bt_ignore_addidition)
        } else {
            String.format(resources.getString(R.string.notif_save_loc_bt_content_long),
                    btDeviceName, "") + " " +
                    resources.getString(R.string.notif_bt_ignore_addidition)
        }

        // Create main screen Pending Intent
        val contentIntent = Intent(this, MainPageActivity::class.java)
        // PendingIntent that leads to the main screen
        val pendingContentIntent = PendingIntent.getActivity(this, 0,
                contentIntent, 0)

        // Both button intents go to this service with request code 0 and FLAG_UPDATE_CURRENT.
        // PendingIntent matching includes the action, so Save and Ignore stay distinct. A later
        // PendingIntent with the same action updates the extras of the existing one.
        val pendingIntentSaveLocItem = PendingIntent.getService(this, 0,
                createSaveLocationIntent(this, btDeviceName, address, latLng,
                        System.currentTimeMillis(), NOTIF_ID_BT_SAVED_LOCATION), PendingIntent.FLAG_UPDATE_CURRENT)

        val pendingIntentIgnoreBtDevice = PendingIntent.getService(this, 0,
                createIgnoreBTDeviceIntent(this, btDeviceName, btDeviceAddress, NOTIF_ID_BT_SAVED_LOCATION), PendingIntent.FLAG_UPDATE_CURRENT)

        // Build the notification
        val builder = NotificationCompat.Builder(this, CHANNEL_ID_BT_SAVED_LOCATION).apply {
            setContentTitle(contentTitle)
            setContentText(contentText)
            setSmallIcon(R.drawable.ic_stat_ic_not_bt)
            setColor(ContextCompat.getColor(this@AutoSaveService, R.color.red700))
            setContentIntent(pendingContentIntent)
            setWhen(System.currentTimeMillis())
            setStyle(NotificationCompat.BigTextStyle().bigText(contentLongText))
            // Save Location Action
            addAction(R.drawable.ic_action_accept,
                    resources.getString(R.string.notif_action_save_location),
                    pendingIntentSaveLocItem)
            // Ignore Bt Device Action
            addAction(R.drawable.ic_action_remove,
                    resources.getString(R.string.notif_action_ignore_bt_device),
                    pendingIntentIgnoreBtDevice)
        }

        // The notification is posted and then the service stops. The buttons start it again later
        // with their own intents.
        val notificationManager = NotificationManagerCompat.from(this)
        // Issue the notification
        notificationManager.notify(NOTIF_ID_BT_SAVED_LOCATION, builder.build())
        // Our job here is done.
        this.stopSelf()
    }

    /**
     * Confirms a Bluetooth save that has already happened, where id is the stored row. Delete
     * sends createDeleteLocationIntent for that id with NOTIF_ID_BT_SAVED_LOCATION, so
     * onStartCommand cancels this notification. The Show intent is given the same notification id.
     */
    private fun postBtSavedLocationNotification(address: String?, id: Long) {
        Log.d(logTag, "postNotificationSavedBTLocation")

        val contentTitle = resources
                .getString(R.string.notif_saved_loc_bt_title)
        val contentText = String.format(resources
                .getString(R.string.notif_saved_loc_bt_content_short, btDeviceName))

        val contentLongText = if (address != null) {
            String.format(resources.getString(R.string.notif_saved_loc_bt_content_long),
                    btDeviceName, "\"$address\"")
        } else {
            String.format(resources.getString(R.string.notif_saved_loc_bt_content_long),
                    btDeviceName, "")
        }

        // Create main screen Pending Intent for showing the location
        val contentIntentShowLocation = MainPageActivity.createIntentShowLocItem(this, id, NOTIF_ID_BT_SAVED_LOCATION)
        // The same PendingIntent serves as both the body tap and the Show action.
        val pendingContentIntentShowLocation = PendingIntent.getActivity(this, 0,
                contentIntentShowLocation, PendingIntent.FLAG_UPDATE_CURRENT)

        val pendingIntentDeleteLocItem = PendingIntent.getService(this, 0,
                createDeleteLocationIntent(this, id, NOTIF_ID_BT_SAVED_LOCATION), PendingIntent.FLAG_UPDATE_CURRENT)

        // Build the notification
        val builder = NotificationCompat.Builder(this, CHANNEL_ID_BT_SAVED_LOCATION).apply {
            setContentTitle(contentTitle)
            setContentText(contentText)
            setSmallIcon(R.drawable.ic_stat_ic_not_bt)
            setColor(ContextCompat.getColor(this@AutoSaveService, R.color.red700))
            setContentIntent(pendingContentIntentShowLocation)
            setWhen(System.currentTimeMillis())
            setStyle(NotificationCompat.BigTextStyle().bigText(contentLongText))
            // Show Location Action
            addAction(R.drawable.ic_action_accept,
                    resources.getString(R.string.show_location),
                    pendingContentIntentShowLocation)
            // Delete Location Item Action
            addAction(R.drawable.ic_action_remove,
                    resources.getString(R.string.delete),
                    pendingIntentDeleteLocItem)
        }

        val notificationManager = NotificationManagerCompat.from(this)
        // Issue the notification
        notificationManager.notify(NOTIF_ID_BT_SAVED_LOCATION, builder.build())
        // Our job here is done.
        this.stopSelf()
    }

    /**
     * Asks whether to store a fix from activity recognition. The only action is Save, which uses
     * the car_park string as the item name. The long text quotes the address or leaves its slot
     * empty, then appends a notice string.
     */
    private fun postActRecSaveLocationNotification(latLng: LatLng, address: String?) {
        Log.d(logTag, "postNotificationSaveActRecLocation")

        val contentTitle = resources
                .getString(R.string.notif_have_you_just_parked)
        val contentText = resources
                .getString(R.string.notif_save_loc_act_rec_content_short)

        val contentLongText = if (address != null) {
            val textWithAddress = String.format(resources.getString(R.string.notif_save_loc_act_rec_content_long),
                    "\"$address\"")
            textWithAddress + " " + resources.getString(R.string.activity_recog_beta_notice)
        } else {
            String.format(resources.getString(R.string.notif_save_loc_act_rec_content_long),
                    "") + " " + resources.getString(R.string.activity_recog_beta_notice)
        }

        // Create main screen Pending Intent
        val contentIntent = Intent(this, MainPageActivity::class.java)
        // PendingIntent that leads to the main screen
        val pendingContentIntent = PendingIntent.getActivity(this, 0,
                contentIntent, 0)

        val carPark: String = resources.getString(R.string.car_park)

        // NOTIF_ID_ACT_REC_SAVED_LOCATION is the id onStartCommand cancels when Save is tapped.
        val pendingIntentSaveLocItem = PendingIntent.getService(this, 0,
                createSaveLocationIntent(this, carPark, address, latLng,
                        System.currentTimeMillis(), NOTIF_ID_ACT_REC_SAVED_LOCATION), PendingIntent.FLAG_UPDATE_CURRENT)

        // Build the notification
        val builder = NotificationCompat.Builder(this, CHANNEL_ID_ACT_REC_SAVED_LOCATION).apply {
            setContentTitle(contentTitle)
            setContentText(contentText)
            setSmallIcon(R.drawable.ic_stat_ic_not_bt)
            setColor(ContextCompat.getColor(this@AutoSaveService, R.color.red700))
            setContentIntent(pendingContentIntent)
            setWhen(System.currentTimeMillis())
            setStyle(NotificationCompat.BigTextStyle().bigText(contentLongText))
            // Save Location Action
            addAction(R.drawable.ic_action_accept,
                    resources.getString(R.string.notif_action_save_location),
                    pendingIntentSaveLocItem)
        }

        val notificationManager = NotificationManagerCompat.from(this)
        // Issue the notification
        notificationManager.notify(NOTIF_ID_ACT_REC_SAVED_LOCATION, builder.build())
        // Our job here is done.
        this.stopSelf()
    }

    /**
     * Builds the failure notice from autoSaveType and reason. Bluetooth types use texts formatted
     * with btDeviceName, except for NoGPSSignal. The vehicle type uses fixed texts. Other types
     * leave title and texts empty. The body and the add-manually button open the app with this
     * notification's id, and only BT_ASK_BEFORE_SAVE adds an Ignore button.
     */
    private fun postNoGpsOrPermissionNotification(reason: AutoSaveFailureReason) {
        var mContentTitle = ""
        var mContentText = ""
        var mContentLongText = ""
        val mNotificationID = NOTIF_ID_NO_PERMISSION_OR_GPS

        // autoSaveType must already be assigned when this runs, since it is a lateinit property.
        when (autoSaveType) {
            AutoSaveType.BT_ASK_BEFORE_SAVE, AutoSaveType.BT_SAVE_WITHOUT_ASKING -> {
                mContentTitle = resources
                        .getString(R.string.notif_no_gps_bt_title)
                when (reason) {
                    AutoSaveFailureReason.GPSDisabled -> {
                        mContentText = resources
                                .getString(R.string.notif_no_gps_content_short)
                        mContentLongText = String.format(resources
                                .getString(R.string.notif_no_gps_bt_content_long), btDeviceName) +
                                " " +
                                resources.getString(R.string.notif_save_loc_manually_addidtion) +
                                " " +
                                resources.getString(R.string.notif_bt_ignore_addidition)
                    }
                    AutoSaveFailureReason.MissingBgLocationPermission -> {
                        mContentText = resources
                                .getString(R.string.notif_no_loc_perm_content_short)
                        mContentLongText = String.format(resources
                                .getString(R.string.notif_no_loc_perm_bt_content_long), btDeviceName) +
                                " " +
                                resources.getString(R.string.notif_save_loc_manually_addidtion) +
                                " " +
                                resources.getString(R.string.notif_bt_ignore_addidition)

                    }
                    AutoSaveFailureReason.NoGPSSignal -> {
                        mContentText = resources
                                .getString(R.string.notif_bad_gps_signal_content_short)
                        mContentLongText = resources
                                .getString(R.string.notif_bad_gps_signal_bt_content_long) + " " +
                                resources.getString(R.string.notif_save_loc_manually_addidtion)
                    }
                }
            }
            AutoSaveType.ACTIVITY_RECOGNITION_SAVE_VEHICLE -> {
                mContentTitle = resources
                        .getString(R.string.notif_no_gps_act_rec_title)
                when (reason) {
                    AutoSaveFailureReason.GPSDisabled -> {
                        mContentText = resources
                                .getString(R.string.notif_no_gps_content_short)
                        mContentLongText = resources
                                .getString(R.string.notif_no_gps_act_rec_content_long) + " " +
                                resources.getString(R.string.notif_save_loc_manually_addidtion) + " " +
                                resources.getString(R.string.activity_recog_beta_notice)
                    }
                    AutoSaveFailureReason.MissingBgLocationPermission -> {
                        mContentText = resources
                                .getString(R.string.notif_no_loc_perm_content_short)
                        mContentLongText = resources
                                .getString(R.string.notif_no_loc_perm_act_rec_content_long) + " " +
                                resources.getString(R.string.notif_save_loc_manually_addidtion) + " " +
                                resources.getString(R.string.activity_recog_beta_notice)

                    }
                    AutoSaveFailureReason.NoGPSSignal -> {
                        mContentText = resources
                                .getString(R.string.notif_bad_gps_signal_content_short)
                        mContentLongText = resources
                                .getString(R.string.notif_bad_gps_signal_act_rec_content_long) + " " +
                                resources.getString(R.string.notif_save_loc_manually_addidtion) + " " +
                                resources.getString(R.string.activity_recog_beta_notice)
                    }
                }
            }
            else -> {
            }
        }

        // Create main screen Pending Intent
        val contentIntent = MainPageActivity.createIntentOpenApp(this, mNotificationID)

        // PendingIntent that leads to the main screen
        val pendingContentIntent = PendingIntent.getActivity(this, 0,
                contentIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        // Build the notification
        val builder = NotificationCompat.Builder(this, CHANNEL_ID_NO_PERMISSION_OR_GPS).apply {
            setContentTitle(mContentTitle)
            setContentText(mContentText)
            setSmallIcon(R.drawable.ic_stat_ic_not_bt)
            setColor(ContextCompat.getColor(this@AutoSaveService, R.color.red700))
            setContentIntent(pendingContentIntent)
            setWhen(System.currentTimeMillis())
            setStyle(NotificationCompat.BigTextStyle().bigText(mContentLongText))
            // The add-manually action reuses the body's PendingIntent, so both open the app the
            // same way.
            addAction(R.drawable.ic_action_accept,
                    resources.getString(R.string.notif_action_add_manually),
                    pendingContentIntent)
        }

        // Only BT_ASK_BEFORE_SAVE gets the Ignore button. It needs btDeviceName and
        // btDeviceAddress as set by saveLocationFromBt.
        if (autoSaveType == AutoSaveType.BT_ASK_BEFORE_SAVE) {
            val pendingIntentIgnoreBtDevice = PendingIntent.getService(this, 0,
                    createIgnoreBTDeviceIntent(this, btDeviceName, btDeviceAddress, mNotificationID), PendingIntent.FLAG_UPDATE_CURRENT)
            // Ignore Bt Device Action
            builder.addAction(R.drawable.ic_action_remove,
                    resources.getString(R.string.notif_action_ignore_bt_device),
                    pendingIntentIgnoreBtDevice)
        }

        // Posted under NOTIF_ID_NO_PERMISSION_OR_GPS, so a newer failure notice replaces an older
        // one. stopSelf follows.
        val notificationManager = NotificationManagerCompat.from(this)
        // Issue the notification
        notificationManager.notify(mNotificationID, builder.build())
        // Our job here is done.
        this.stopSelf()
    }

    /**
     * Saves the fix at once for BT_SAVE_WITHOUT_ASKING, named after the device and stamped with
     * the current time. It waits for the returned row id so the confirmation's Show and Delete
     * actions point at that row.
     */
    private fun saveLocationAtPosition(latLng: LatLng, address: String?): Job {
        return CoroutineScope(Dispatchers.Main + mainJob).launch {
            val mLocationItem = LocationItem(btDeviceName, null, latLng.latitude,
                    latLng.longitude, address, System.currentTimeMillis(), null,
                    null)
            val idOfSavedItem = withContext(Dispatchers.IO + ioJob) {
                locationItemsRepository.saveNewLocationItem(mLocationItem)
            }
            postBtSavedLocationNotification(address, idOfSavedItem)
        }
    }

    /**
     * A suspending form of the same save that uses named arguments, leaving the other LocationItem
     * parameters at their defaults. The caller stays suspended until the insert on IO returns.
     * Here the address must be non-null.
     */
    private suspend fun saveLocation(position: LatLng, address: String) {
        Log.d(logTag, "saveLocationInDbAndPostNotification")
        val savedItemId = withContext(Dispatchers.IO + ioJob) {
            locationItemsRepository.saveNewLocationItem(LocationItem(
                    name = btDeviceName,
                    latitude = position.latitude,
                    longitude = position.longitude,
                    address = address,
                    time = System.currentTimeMillis()))
        }

        // Runs only after the save returns, using the row id the repository returned.
        postBtSavedLocationNotification(address, savedItemId)
    }

    /**
     * The missing-permission lint warning is suppressed; both callers reach this only after
     * Util.hasLocationBackgroundPermission returned true. A null Looper makes the fused client
     * deliver callbacks on the calling thread's looper, which here is the main thread, because
     * both callers run on Dispatchers.Main.
     */
    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        Log.d(logTag, "startLocationUpdates")
        fusedLocationClient.requestLocationUpdates(locationRequest,
                locationCallback,
                null /* Looper */)
    }

    /**
     * Shared teardown for a lookup: removes the callback, cancels the timer and removes the
     * foreground notification. The location callback, the timer, the trigger handlers and
     * onDestroy all call it, so it can run more than once for one trigger.
     */
    internal fun stopForeGroundService() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
        timeOutTimer.cancel()
        stopForeground(true)
    }

    /**
     * Cancels by id. An id of 0, which comes from a missing extra, matches none of the ids this
     * service posts (699, 599, 499).
     */
    private fun cancelNotification(notificationIdToCancel: Int) {
        NotificationManagerCompat.from(this).cancel(notificationIdToCancel)
    }

}
