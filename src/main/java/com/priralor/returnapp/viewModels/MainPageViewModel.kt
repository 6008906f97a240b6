/*
 * Holds the state of a map screen: the saved place that is open, one reusable draft for a new
 * place, and one-shot events the screen observes to show dialogs, snackbars or other screens. User
 * actions come in through the public onClick/onChange methods. These edit the open item in place,
 * call propertyChanged so observers redraw, and write the item back through the repository on the
 * IO dispatcher. Addresses are looked up in the background and applied only if the same item or
 * draft position is still current. Every call of setCurrentLocationItem stores the open item's id
 * in preferences, and a start-up job reopens that id once pending preference items are in the
 * database.
 */
package com.priralor.returnapp.viewModels

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.location.Location
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.priralor.returnapp.R
import com.priralor.returnapp.db.entity.LocationItem
import com.priralor.returnapp.helper.Event
import com.priralor.returnapp.helper.Preferences
import com.priralor.returnapp.helper.Util
import com.priralor.returnapp.helper.getFormattedAddress
import com.priralor.returnapp.helper.hasGoodAccuracy
import com.priralor.returnapp.helper.latLng
import com.priralor.returnapp.helper.propertyChanged
import com.priralor.returnapp.repositories.DeviceLocationRepository
import com.priralor.returnapp.repositories.LocationItemsRepository
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Takes the Application so that permission checks, preferences, file creation and string lookups
 * work without holding a screen context.
 */
class MainPageViewModel(
    val application: Application
 ) : ViewModel()
{
    /**
     * Used only as the log tag for Log.d calls.
     */
    private val tag = "com.priralor.returnapp.Activities.MainPageViewModel"
    private val preferences: Preferences by lazy { Preferences(this.application) }
    private val repository = LocationItemsRepository(this.application)
    /**
     * Converts the repository's stream into LiveData, so the list updates whenever the stored
     * items change.
     */
    val allLocationItems: LiveData<List<LocationItem>> = this.repository.allLocationItems.asLiveData()
    /**
     * One draft object is reused for every new place. prepareNewLocationFromLatLng overwrites its
     * fields, and onSaveNewLocationItem hands this same instance to saveAndSetNewLocationItem.
     */
    private val newLocationItem: LocationItem by lazy { LocationItem("", "", 0.0, 0.0, null, 0L, null, null) }
    /**
     * Assigned only in setCurrentLocationItem. Everything else mutates the held object and then
     * calls propertyChanged.
     */
    private var _currentLocationItem = MutableLiveData<LocationItem?>()
    val currentLocationItem: LiveData<LocationItem?>
        get() = _currentLocationItem
    /**
     * Set by getNewPictureFile and read by updatePictureOfCurrentLocationItem, so the file must be
     * created before the picture is applied to the item.
     */
    private var newPicturePath: String? = null
    /**
     * Shared from DeviceLocationRepository. While it has no value, the click handlers fall back to
     * checkLocationAvailable.
     */
    val userLocation: LiveData<Location> = DeviceLocationRepository.currentUserLocation

    // Undo
    private lateinit var _undoBackupLatLng: LatLng
    /**
     * Together with _undoBackupLatLng and undoTime, this keeps the values that onChangeLocation
     * overwrote. Each move replaces the backup, so only one step can be undone.
     * onUndoChangeLocation needs a prior move, because the lateinit LatLng is unset until then.
     */
    private var undoAddress: String? = null
    private var undoTime: Long = 0

    // Events
    private val askForNameEvent = MutableLiveData<Event<String>>()
    /**
     * Each event LiveData stays private and mutable, and the screen sees it only through the
     * read-only properties below. Most String payloads are fixed labels rather than data.
     */
    private val startNavigationEvent = MutableLiveData<Event<String>>()
    private val renameLocationEvent = MutableLiveData<Event<String>>()
    private val confirmDeleteEvent = MutableLiveData<Event<String>>()
    private val changePictureEvent = MutableLiveData<Event<String>>()
    private val gpsAccuracyLowEvent = MutableLiveData<Event<LatLng>>()
    private val locPermAndGpsEvent = MutableLiveData<Event<String>>()
    private val centerOnMapEvent = MutableLiveData<Event<List<LatLng>>>()
    private val undoMoveEvent = MutableLiveData<Event<String>>()
    private val waitingForGpsEvent = MutableLiveData<Event<String>>()
    private val storagePermissionEvent = MutableLiveData<Event<String>>()

    // Navigation
    private val startNavigationAppEvent = MutableLiveData<Event<LocationItem>>()
    /**
     * Navigation events carry what the next screen needs: the item, a LatLng, a picture path, or
     * the item paired with the user's position.
     */
    private val shareLocationLinkEvent = MutableLiveData<Event<LatLng>>()
    private val takePictureEvent = MutableLiveData<Event<String>>()
    private val openPictureEvent = MutableLiveData<Event<String>>()
    private val linearDistanceEvent = MutableLiveData<Event<Pair<LocationItem, LatLng>>>()

    /**
     * Read-only views of the event sources above, observed by the screen.
     */
    val showAskForNameDialog: LiveData<Event<String>> = this.askForNameEvent
    val showUndoLocationMoveSnackbar: LiveData<Event<String>> = this.undoMoveEvent
    val showStartNavigationDialog: LiveData<Event<String>> = this.startNavigationEvent
    val showRenameLocationDialog: LiveData<Event<String>> = this.renameLocationEvent
    val showConfirmDeleteLocationDialog: LiveData<Event<String>> = this.confirmDeleteEvent
    val showChangePictureDialog: LiveData<Event<String>> = this.changePictureEvent
    val showGpsAccuracyLowDialog: LiveData<Event<LatLng>> = this.gpsAccuracyLowEvent
    val showLocPermAndGpsDialog: LiveData<Event<String>> = this.locPermAndGpsEvent
    val centerLocationsOnMap: LiveData<Event<List<LatLng>>> = this.centerOnMapEvent
    val showWaitingForGpsSnackbar: LiveData<Event<String>> = this.waitingForGpsEvent
    val showStoragePermissionDialog: LiveData<Event<String>> = this.storagePermissionEvent

    // Events for navigation
    val navEventStartNavigationApp: LiveData<Event<LocationItem>> = this.startNavigationAppEvent
    val navEventShareLocationLink: LiveData<Event<LatLng>> = this.shareLocationLinkEvent
    val navEventTakePicture: LiveData<Event<String>> = this.takePictureEvent
    val navEventOpenPicture: LiveData<Event<String>> = this.openPictureEvent
    val navEventLinearDistanceNavigation: LiveData<Event<Pair<LocationItem, LatLng>>> = this.linearDistanceEvent

    /**
     * Both steps share one coroutine, so items moved out of preferences are in the database before
     * the last opened id is looked up. onChangeCurrLocItemById waits for it, so a place asked for
     * at start is not replaced by the last opened one.
     */
    private val startUp: Job = viewModelScope.launch {
        // Runs first so that the id lookup in restoreLastOpenedLocationItem can find items that
        // were only in preferences. The join keeps startUp active until the restore has set the
        // current item.
        this@MainPageViewModel.repository.transferPreferenceLocItemsToDatabase()
        restoreLastOpenedLocationItem().join()
    }

    /**
     * A missing foreground permission or disabled GPS gives the permission dialog. Otherwise
     * location is on but there is no fix yet, so only the waiting snackbar is shown.
     */
    fun checkLocationAvailable() {
        if(!Util.hasLocationForegroundPermission(application) || !Util.isGpsEnabled(application)) {
            this.locPermAndGpsEvent.value = Event("LocationPermission")
        } else this.waitingForGpsEvent.value = Event("waitingForGps")
    }

    fun deleteCurrentLocationItem() {
        Log.d(this.tag, "deleteCurrentLocationItem")
        viewModelScope.launch {
            // viewModelScope runs on the immediate main dispatcher. When called on the main
            // thread, this body runs up to its launch before the selection is cleared below, so it
            // still sees the item.
            val currentLocItem = this@MainPageViewModel.currentLocationItem.value
            if(currentLocItem != null) {
                this@MainPageViewModel.deletePictureOfLocationItem(currentLocItem)
                launch(Dispatchers.IO) { repository.deleteLocationItem(currentLocItem) }
            }
        }
        // Clearing through setCurrentLocationItem also stores -1 as the last opened id.
        this.setCurrentLocationItem(null)
    }

    /**
     * The selection is cleared first, and only if it is the item being removed. An id the
     * repository does not find ends the coroutine without deleting anything.
     */
    private fun deleteLocationItemById(locItemId: Int) = viewModelScope.launch {
        Log.d(tag, "deleteLocationItemById $locItemId")
        if (currentLocationItem.value?.id == locItemId) setCurrentLocationItem(null)
        val locItem = withContext(Dispatchers.IO) { repository.getLocationItemById(locItemId) } ?: return@launch
        deletePictureOfLocationItem(locItem)
        launch(Dispatchers.IO) { repository.deleteLocationItem(locItem) }
    }

    /**
     * Returns null if the image file cannot be created. Otherwise its absolute path is remembered
     * for updatePictureOfCurrentLocationItem.
     */
    fun getNewPictureFile(): File? {
        return try {
            Util.createImageFile(this.application).also {
                this.newPicturePath = it.absolutePath
            }
        } catch (ignored: IOException) {
            null
        }
    }

    fun deleteAllLocationItems() {
        this.repository.deleteAllLocationItems()
    }

    /**
     * Paths are copied into locals before the deletes are launched, so a caller that nulls or
     * replaces the item's paths right afterwards still deletes the old files. The deletes run in
     * parallel on IO, and this method returns without waiting for them.
     */
    private fun deletePictureOfLocationItem(locItem: LocationItem) {
        Log.d(this.tag, "deletePictureOfLocationItem")
        val imagePath = locItem.imagePath
        val thumbImagePath = locItem.thumbImagePath
        // Legacy images need write access to external storage. Without it, neither file is
        // deleted. For other items only imagePath is deleted.
        if(locItem.hasLegacyImageSource()) {
            if(ContextCompat.checkSelfPermission(application, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                viewModelScope.launch {
                    launch(Dispatchers.IO) {
                        Util.deleteFileAtPath(imagePath)
                    }
                    launch(Dispatchers.IO) {
                        Util.deleteFileAtPath(thumbImagePath)
                    }
                }
            }
        } else viewModelScope.launch {
            launch(Dispatchers.IO) {
                Util.deleteFileAtPath(imagePath)
            }
        }
    }

    fun hasCurrentLocationItem(): Boolean {
        return this.currentLocationItem.value != null
    }

    private fun fetchAddressForCurrentItemIfNeeded() {
        // An item that already has an address is never looked up again, so callers must null the
        // address first to force a new lookup.
        if(currentLocationItem.value?.address != null) return
        viewModelScope.launch {
            val currLocItem = currentLocationItem.value ?: return@launch
            // The id is remembered because the lookup can finish after another item is opened. For
            // example, if item 3 is opened, then item 5, a late result for 3 is dropped since 5 !=
            // 3.
            val origItemId = currLocItem.id
            val deferredAddress = async(Dispatchers.IO) {
                currLocItem.latLng.getFormattedAddress(application)
            }
            if (deferredAddress.await() !== null) {
                Log.d(tag, "fetchAndSetAddressForCurrentLocItemIfNeeded found address $deferredAddress for location ${currLocItem.name}")
                currentLocationItem.value?.let {
                    if(it.id == origItemId && it.address == null) {
                        // getCompleted cannot fail here because the Deferred was already awaited.
                        it.address = deferredAddress.getCompleted()
                        // The address is written into the held object, and propertyChanged
                        // notifies observers before the change is stored.
                        this@MainPageViewModel._currentLocationItem.propertyChanged()
                        updateCurrentLocationItem()
                    }
                }
            }
        }
    }

    private fun fetchAndSetAddressForNewItem() {
        viewModelScope.launch {
            // This position is compared after the lookup, because the draft may have been moved to
            // a new point while the address was being fetched.
            val latLng = newLocationItem.latLng
            val deferredAddress = async(Dispatchers.IO) {
                latLng.getFormattedAddress(application)
            }
            // A result for an earlier draft's position is dropped.
            if(deferredAddress.await() !== null && newLocationItem.latLng == latLng) {
                Log.d(tag, "fetchAndSetAddressForNewLocItem found address ${deferredAddress.getCompleted()}")
                newLocationItem.address = deferredAddress.getCompleted()
            }
        }
    }

    /**
     * The address is reset to null so that a new lookup replaces it. The name dialog opens while
     * the lookup runs, so a name confirmed before the lookup finishes saves the draft without an
     * address.
     */
    private fun prepareNewLocationFromLatLng(latLng: LatLng) {
        with (newLocationItem) {
            name = ""
            address = null
            note = null
            latitude = latLng.latitude
            longitude = latLng.longitude
            time = System.currentTimeMillis()
        }
        with (this.askForNameEvent) {
            value = Event("name")
        }
        fetchAndSetAddressForNewItem()
    }

    /**
     * The dialog is requested only for items with legacy images while external write permission is
     * not granted.
     */
    private fun requestStoragePermissionIfNeeded() {
        currentLocationItem.value?.let {
            if(it.hasLegacyImageSource() && ContextCompat.checkSelfPermission(application,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED) {
                storagePermissionEvent.value = Event("RequestPermission")
            }
        }
    }

    /**
     * -1 means no item was open. An id that is no longer in the database gives null, which clears
     * the selection.
     */
    private fun restoreLastOpenedLocationItem() = viewModelScope.launch {
        Log.d(tag, "restoreLastOpenedLocationItem")
        val lastLocationItemId = preferences.lastLocationId
        if(lastLocationItemId == -1) setCurrentLocationItem(null)
        else {
            val deferredLocItem = async(Dispatchers.IO) {
                repository.getLocationItemById(lastLocationItemId)
            }
            setCurrentLocationItem(deferredLocItem.await())
        }
    }

    fun onChangeCurrLocItemById(locItemId: Int) = viewModelScope.launch {
        Log.d(tag, "onChangeCurrLocItemById")
        // Waits for start-up so the restored last item cannot overwrite this requested one. An
        // unknown id leaves the current item as it is.
        startUp.join()
        val locItem = withContext(Dispatchers.IO) {
            repository.getLocationItemById(locItemId)
        } ?: return@launch
        setCurrentLocationItem(locItem)
    }

    /**
     * Backs up address, position and time first, then moves the item and stamps the current time.
     */
    fun onChangeLocation(latLng: LatLng) {
        Log.d(tag, "onChangedLocation")
        this.currentLocationItem.value?.let { currentLocationItem ->
            this.undoAddress = currentLocationItem.address
            this._undoBackupLatLng = currentLocationItem.latLng
            this.undoTime = currentLocationItem.time

            // The address must be null before fetchAddressForCurrentItemIfNeeded runs, or it would
            // return early and keep the old address.
            currentLocationItem.address = null
            currentLocationItem.latitude = latLng.latitude
            currentLocationItem.longitude = latLng.longitude
            currentLocationItem.time = System.currentTimeMillis()
            this._currentLocationItem.propertyChanged()
            this.updateCurrentLocationItem()
            // Offers the undo snackbar, which leads to onUndoChangeLocation.
            this.undoMoveEvent.value = Event("Undo")
            fetchAddressForCurrentItemIfNeeded()
        }
    }

    /**
     * An empty name is ignored, and an unchanged name causes no write.
     */
    fun onChangedLocationName(newName: String) {
        if(_currentLocationItem.value?.name == newName) return
        if(newName.isNotEmpty()) {
            _currentLocationItem.value?.name = newName
            _currentLocationItem.propertyChanged()
            updateCurrentLocationItem()
        }
    }

    /**
     * An empty note is accepted. Unlike the other edits, this only stores the item and does not
     * call propertyChanged, so observers are not told.
     */
    fun onChangedNoteText(newNote: String) {
        if(_currentLocationItem.value?.note == newNote) return
        _currentLocationItem.value?.note = newNote
        updateCurrentLocationItem()
    }

    fun onClickCenterCurrentLocationItem() {
        currentLocationItem.value?.let {
            this.centerOnMapEvent.value = Event(listOf(it.latLng))
        }
    }

    /**
     * Centers on both points only when a user fix and an open item exist. Otherwise it asks for
     * location availability.
     */
    fun onClickCenterCurrentLocationItemAndUserLoc() {
        userLocation.value?.let { userLocation ->
            if(currentLocationItem.value != null) {
                this.centerOnMapEvent.value = Event(listOf(currentLocationItem.value!!.latLng, userLocation.latLng))
            } else checkLocationAvailable()
        } ?: checkLocationAvailable()
    }

    fun onClickCenterUserLocation() {
        userLocation.value?.let {
            this.centerOnMapEvent.value = Event(listOf(it.latLng))
        } ?: checkLocationAvailable()
    }

    fun onClickChangeLocationName() {
        currentLocationItem.value?.let {
            this.renameLocationEvent.value = Event(it.name)
        }
    }

    fun onClickChangePicture() {
        Log.d(this.tag, "onClickImageView")
        // Starts the camera flow. The path comes from getNewPictureFile and is applied in
        // updatePictureOfCurrentLocationItem.
        this.takePictureEvent.value = Event("takePicture")
    }

    fun onClickConfirmDeleteCurrentLocationItem() {
        Log.d(this.tag, "onClickConfirmDeleteCurrentLocationItem")
        deleteCurrentLocationItem()
    }

    fun onClickDeleteCurrentLocationItem() {
        Log.d(this.tag, "onClickDeleteCurrentLocationItem")
        // Only shows the dialog. Deletion happens in onClickConfirmDeleteCurrentLocationItem.
        confirmDeleteEvent.value = Event("showDialog")
    }

    fun onClickDeleteCurrentPicture() {
        Log.d(this.tag, "onClickDeleteCurrentPicture")
        currentLocationItem.value?.let {
            // Old files go first, then both paths are cleared and the change is stored.
            deletePictureOfLocationItem(it)
            it.imagePath = null
            it.thumbImagePath = null
            this._currentLocationItem.propertyChanged()
            updateCurrentLocationItem()
        }
    }

    fun onClickDeleteLocationItemById(locItemId: Int) {
        Log.d(tag, "onClickDeleteLocationItemById")
        deleteLocationItemById(locItemId)
    }

    /**
     * With no image this starts the camera. A legacy image opens only when write permission is not
     * denied, and other images always open.
     */
    fun onClickImageView() {
        Log.d(this.tag, "onClickImageView")
        currentLocationItem.value?.let {
            if(it.imagePath == null) this.takePictureEvent.value = Event("takePicture")
            else if(!it.hasLegacyImageSource() || ContextCompat.checkSelfPermission(application, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED) {
                this.openPictureEvent.value = Event(it.imagePath!!)
            }
        }
    }

    fun onClickNoLocationItemSelected() {
        Log.d(this.tag, "onClickNoLocationItemSelected")
        this.setCurrentLocationItem(null)
    }

    fun onClickShareLocationItemLink() {
        Log.d(this.tag, "onClickShareLocationItemLink")
        currentLocationItem.value?.let {
            shareLocationLinkEvent.value = Event(it.latLng)
        }
    }

    fun onClickStartLinNavigationActivity() {
        Log.d(this.tag, "onClickStartLinNavigationActivity")
        val userLocation = this.userLocation.value
        if (userLocation != null) {
            currentLocationItem.value?.let {
                linearDistanceEvent.value = Event(Pair(it, userLocation.latLng))
            }
        } else checkLocationAvailable()
    }

    fun onClickStartNavigation() {
        Log.d(this.tag, "onStartNavigation")
        this.startNavigationEvent.value = Event("navigation")
    }

    fun onClickStartNavigationConfirmed() {
        Log.d(this.tag, "onStartNavigationConfirmed")
        currentLocationItem.value?.let {
            startNavigationAppEvent.value = Event(it)
        }
    }

    /**
     * Re-emits the open item so the screen can reload images that are now readable, and stores it
     * again.
     */
    fun onGrantedStorageAccess() {
        Log.d(tag, "onGrantedStorageAccess")
        if (currentLocationItem.value != null) {
            _currentLocationItem.propertyChanged()
            updateCurrentLocationItem()
        }
    }

    fun onLongClickImageView() {
        Log.d(this.tag, "onLongClickImageView")
        currentLocationItem.value?.let {
            // The change dialog is offered only when the item already has a picture.
            if(it.imagePath != null) changePictureEvent.value = Event("changePicture")
        }
    }

    fun onPrepareSaveCurrentUserLocation() {
        Log.d(this.tag, "onPrepareSaveCurrentUserLocation")
        userLocation.value?.let {
            // A fix with poor accuracy is not saved directly. Instead its position goes to the
            // low-accuracy dialog.
            if(it.hasGoodAccuracy(application)) prepareNewLocationFromLatLng(it.latLng)
            else gpsAccuracyLowEvent.value = Event(it.latLng)
        } ?: checkLocationAvailable()
    }

    fun onPrepareSaveNewLocation(latLng: LatLng) {
        Log.d(this.tag, "onPrepareSaveNewLocation")
        prepareNewLocationFromLatLng(latLng)
    }

    fun onSaveNewLocationItem(name: String) {
        Log.d(this.tag, "onSaveNewLocationItem")
        newLocationItem.apply {
            // An empty name is replaced with the localized no_name string.
            this.name = if(name.isEmpty()) application.getString(R.string.no_name)
                            else name
        }.also {
            saveAndSetNewLocationItem(it)
        }
    }

    fun onUndoChangeLocation() {
        Log.d(this.tag, "onChangedLocation")
        this.currentLocationItem.value?.let {
            // Restores the address, position and time backed up by the last onChangeLocation.
            it.address = this.undoAddress
            it.latitude = this._undoBackupLatLng.latitude
            it.longitude = this._undoBackupLatLng.longitude
            it.time = this.undoTime
            this._currentLocationItem.propertyChanged()
            this.updateCurrentLocationItem()
        }
    }

    fun saveLastOpenedLocationItem() {
        Log.d(this.tag, "saveLastOpenedLocationItem")
        val currentlyOpenedLocItem = this.currentLocationItem.value
        // Stores -1 when nothing is open, which restoreLastOpenedLocationItem reads back as "no
        // item".
        if(currentlyOpenedLocItem == null) this.preferences.saveLastLocationId(-1)
        else this.preferences.saveLastLocationId(currentlyOpenedLocItem.id)
    }

    private fun setCurrentLocationItem(locItem: LocationItem?) {
        if(locItem != null) {
            Log.d(this.tag, "setCurrentLocationItem NOT null")
            // The value is set before the two calls below because both read
            // currentLocationItem.value.
            this._currentLocationItem.value = locItem
            requestStoragePermissionIfNeeded()
            fetchAddressForCurrentItemIfNeeded()
        } else {
            Log.d(this.tag, "setCurrentLocationItem null")
            this._currentLocationItem.value = null
        }

        this.saveLastOpenedLocationItem()
    }

    /**
     * The item read at launch is the one written, on its own IO coroutine.
     */
    private fun updateCurrentLocationItem() = viewModelScope.launch {
        currentLocationItem.value?.let {
            launch(Dispatchers.IO) { repository.updateLocationItem(it) }
        }
    }

    fun saveAndSetNewLocationItem(locationItem: LocationItem) {
        viewModelScope.launch {
            val deferredSave = async(Dispatchers.IO) {
                repository.saveNewLocationItem(locationItem)
            }
            val deferredLocItem = async(Dispatchers.IO) {
                // Awaiting the save first means the lookup runs only after the insert. The
                // returned row id, a Long such as 7L, is narrowed to the Int id 7.
                repository.getLocationItemById(deferredSave.await().toInt())
            }
            setCurrentLocationItem(deferredLocItem.await())
        }
    }

    fun updatePictureOfCurrentLocationItem() {
        Log.d(this.tag, "updatePictureOfCurrentLocationItem")
        this.currentLocationItem.value?.let {
            // Deletes the old files before the new path is set, and clears the thumbnail path so
            // it no longer points at the old picture.
            deletePictureOfLocationItem(it)
            it.imagePath = newPicturePath
            it.thumbImagePath = null
            this._currentLocationItem.propertyChanged()
            updateCurrentLocationItem()
        }
    }
}
