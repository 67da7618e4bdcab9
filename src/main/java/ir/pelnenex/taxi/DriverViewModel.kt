/*
 * Binds to DriverOnlineService and copies the service's state flow into _serviceState, while
 * screen-only values such as manual location, correction mode, the GPS preview and error messages
 * live in _localState. The two are combined into uiState, and each field is re-exposed as its own
 * eagerly started StateFlow. Commands are forwarded to the bound service; while it is unbound,
 * manual-location changes are queued and then replayed in onServiceConnected. Trip cancellation
 * and rating call TripRepository directly from viewModelScope, and onCleared cancels that work and
 * unbinds.
 */
package ir.pelnenex.taxi

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class DriverViewModel @JvmOverloads constructor(
    app: Application,
    private val trips: TripRepository = Repositories.trips,
) : AndroidViewModel(app) {
    private val _serviceState = MutableStateFlow(DriverServiceState())
    private val _localState = MutableStateFlow(DriverLocalState())

    /**
     * ::DriverUiState is used as the combining function over (service state, local state). With
     * Eagerly, uiState.value holds DriverUiState() until the first combination arrives.
     */
    val uiState: StateFlow<DriverUiState> = combine(_serviceState, _localState, ::DriverUiState)
        .stateIn(viewModelScope, SharingStarted.Eagerly, DriverUiState())

    /**
     * Each field flow takes uiState.value as its start value, which is already set because uiState
     * is declared above. Because StateFlow skips equal values, collectors only see changes to that
     * one field.
     */
    val isOnline: StateFlow<Boolean> = uiState
        .map { it.isOnline }
        .stateIn(viewModelScope, SharingStarted.Eagerly, uiState.value.isOnline)
    val isReconnecting: StateFlow<Boolean> = uiState
        .map { it.isReconnecting }
        .stateIn(viewModelScope, SharingStarted.Eagerly, uiState.value.isReconnecting)
    val offers: StateFlow<List<TripOffer>> = uiState
        .map { it.offers }
        .stateIn(viewModelScope, SharingStarted.Eagerly, uiState.value.offers)
    val activeTripId: StateFlow<Int?> = uiState
        .map { it.activeTripId }
        .stateIn(viewModelScope, SharingStarted.Eagerly, uiState.value.activeTripId)
    val activeTripStatus: StateFlow<String?> = uiState
        .map { it.activeTripStatus }
        .stateIn(viewModelScope, SharingStarted.Eagerly, uiState.value.activeTripStatus)
    val activeTripInfo: StateFlow<TripOffer?> = uiState
        .map { it.activeTripInfo }
        .stateIn(viewModelScope, SharingStarted.Eagerly, uiState.value.activeTripInfo)
    val chatMessages: StateFlow<List<ChatMessage>> = uiState
        .map { it.chatMessages }
        .stateIn(viewModelScope, SharingStarted.Eagerly, uiState.value.chatMessages)
    val hasUnreadChat: StateFlow<Boolean> = uiState
        .map { it.hasUnreadChat }
        .stateIn(viewModelScope, SharingStarted.Eagerly, uiState.value.hasUnreadChat)
    val onlineRejectedMsg: StateFlow<String?> = uiState
        .map { it.onlineRejectedMsg }
        .stateIn(viewModelScope, SharingStarted.Eagerly, uiState.value.onlineRejectedMsg)
    val tripActionError: StateFlow<String?> = uiState
        .map { it.tripActionError }
        .stateIn(viewModelScope, SharingStarted.Eagerly, uiState.value.tripActionError)
    val cancelNotice: StateFlow<Boolean> = uiState
        .map { it.cancelNotice }
        .stateIn(viewModelScope, SharingStarted.Eagerly, uiState.value.cancelNotice)
    val pendingRatingTripId: StateFlow<Int?> = uiState
        .map { it.pendingRatingTripId }
        .stateIn(viewModelScope, SharingStarted.Eagerly, uiState.value.pendingRatingTripId)
    val isGpsTracking: StateFlow<Boolean> = uiState
        .map { it.isGpsTracking }
        .stateIn(viewModelScope, SharingStarted.Eagerly, uiState.value.isGpsTracking)
    val myLocation: StateFlow<MapPoint?> = uiState
        .map { it.myLocation }
        .stateIn(viewModelScope, SharingStarted.Eagerly, uiState.value.myLocation)
    val manualLocation: StateFlow<MapPoint?> = uiState
        .map { it.manualLocation }
        .stateIn(viewModelScope, SharingStarted.Eagerly, uiState.value.manualLocation)
    val correctionMode: StateFlow<Boolean> = uiState
        .map { it.correctionMode }
        .stateIn(viewModelScope, SharingStarted.Eagerly, uiState.value.correctionMode)
    val ratingLoading: StateFlow<Boolean> = uiState
        .map { it.ratingLoading }
        .stateIn(viewModelScope, SharingStarted.Eagerly, uiState.value.ratingLoading)
    val ratingError: StateFlow<String?> = uiState
        .map { it.ratingError }
        .stateIn(viewModelScope, SharingStarted.Eagerly, uiState.value.ratingError)

    /**
     * Stored without the "Token " prefix; blank means no driver is attached, and the
     * manual-location save and the restart path check for that.
     */
    private var token = ""
    private var service: DriverOnlineService? = null
    /**
     * Holds the result of bindService, so binding is attempted again only after a failure and
     * unbindService runs only after a successful bind.
     */
    private var serviceBound = false
    private var pendingManualUpdate: MapPoint? = null
    private var pendingManualReset = false // a manual-location reset is waiting for the service to bind
    private var lastLocationEnvironment: DriverLocationEnvironment? = null
    /**
     * An elapsed-realtime bound passed with every fix to isCurrentDriverFix. It is moved forward
     * when location becomes off or denied.
     */
    private var previewNotBeforeNanos = 0L
    /**
     * Each new fix cancels and replaces this job, so only the newest fix schedules the freshness
     * check.
     */
    private var previewExpiryJob: Job? = null
    private val mirrorJobs = mutableListOf<Job>()
    private var cancelTripJob: Job? = null

    /** Mirror the service's UI state into this view model until mirroring is stopped. */
    private fun startMirroring(svc: DriverOnlineService) {
        // Stop the old collector first, so after a rebind two collectors cannot both write
        // _serviceState.
        stopMirroring()
        mirrorJobs += viewModelScope.launch {
            svc.uiState.collect { serviceState ->
                _serviceState.value = serviceState
            }
        }
    }

    /** Cancel all mirror coroutines so dead service Flows don't drive UI updates. */
    private fun stopMirroring() {
        mirrorJobs.forEach { it.cancel() }
        mirrorJobs.clear()
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, ib: IBinder) {
            // A binder of another type is ignored and leaves service null.
            val binder = ib as? DriverOnlineService.LocalBinder ?: return
            val driverService = binder.getService()
            service = driverService
            // The token is attached before the queued manual-location work is replayed.
            if (token.isNotBlank()) driverService.attachToken(token)
            // A queued reset runs before a queued point, and both queues are then emptied so a
            // later connection does not replay them.
            if (pendingManualReset) {
                driverService.clearManualLocation()
            }
            pendingManualUpdate?.let { driverService.setManualLocation(it.lat, it.lng) }
            pendingManualUpdate = null
            pendingManualReset = false
            // Copy the current value at once, so the UI does not show stale state until the
            // collector's first emission.
            _serviceState.value = driverService.uiState.value
            _localState.update { it.copy(manualLocation = null, serviceAttached = true) }
            startMirroring(driverService)
            restoreActiveTrip()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            service = null
            // The service's last manual location is kept locally while detached. serviceBound
            // stays true because the binding remains registered.
            _localState.update { it.copy(manualLocation = _serviceState.value.manualLocation, serviceAttached = false) }
            stopMirroring()
        }
    }

    private fun bindService() {
        val app = getApplication<Application>()
        if (serviceBound) return
        // If bindService returns false, serviceBound stays false, so a later call tries again.
        serviceBound = app.bindService(
            Intent(app, DriverOnlineService::class.java),
            connection,
            Context.BIND_AUTO_CREATE,
        )
    }

    fun attachToken(t: String) {
        // For example, "Token abc " becomes "abc". The same token again is a no-op, so the state
        // is not reset.
        val normalized = t.removePrefix("Token ").trim()
        if (token == normalized) return
        // The new token replaces all per-driver state: the pending cancel, the queued manual
        // changes, and both state copies.
        cancelTripJob?.cancel()
        pendingManualUpdate = null
        pendingManualReset = false
        // A failed load falls back to no manual location.
        val restoredManualLocation = runCatching {
            DriverLocationStore.load(getApplication(), normalized)
        }.getOrNull()
        _localState.value = DriverLocalState(manualLocation = restoredManualLocation, serviceAttached = service != null)
        _serviceState.value = DriverServiceState()
        token = normalized
        service?.attachToken(normalized)
        if (service == null) bindService()
        restoreActiveTrip()
    }

    fun refreshLocationState(retry: Boolean = false, allowServiceRestart: Boolean = false) {
        val app = getApplication<Application>()
        val environment = readDriverLocationEnvironment(app)
        if (!environment.enabled || !environment.permitted) {
            // The bound moves only when the environment changed or a preview was showing, so
            // repeated refreshes while location stays off do not keep moving it.
            if (environment != lastLocationEnvironment || _localState.value.myLocation != null) {
                previewNotBeforeNanos = SystemClock.elapsedRealtimeNanos()
            }
            previewExpiryJob?.cancel()
            _localState.update { it.copy(myLocation = null) }
        }
        lastLocationEnvironment = environment
        service?.refreshLocationState(retry)
        // The service is restarted only when a trip is active but the service is not online,
        // connecting or reconnecting, and location and a token are available.
        if (
            allowServiceRestart &&
            environment.enabled &&
            environment.permitted &&
            _serviceState.value.activeTripId != null &&
            !_serviceState.value.isOnline &&
            !_serviceState.value.isConnecting &&
            !_serviceState.value.isReconnecting &&
            token.isNotBlank()
        ) {
            DriverOnlineService.start(app, token)
            bindService()
        }
    }

    fun updateMyLocation(point: MapPoint, fixElapsedNanos: Long, accuracy: Float) {
        val environment = readDriverLocationEnvironment(getApplication())
        // A fix is dropped if location is off or denied, the fix is older than
        // previewNotBeforeNanos, the accuracy is unusable, or the coordinates are invalid.
        if (
            !environment.enabled ||
            !environment.permitted ||
            !isCurrentDriverFix(fixElapsedNanos, SystemClock.elapsedRealtimeNanos(), previewNotBeforeNanos) ||
            !isUsableAccuracy(accuracy) ||
            !areValidCoordinates(point.lat, point.lng)
        ) return
        _localState.update { it.copy(myLocation = point) }
        service?.updateGps(point.lat, point.lng, point.heading, fixElapsedNanos, accuracy)
        previewExpiryJob?.cancel()
        // If no newer fix arrives within driverLocationFreshForMs, refreshLocationState runs again
        // and clears the preview when location has since become unavailable.
        previewExpiryJob = viewModelScope.launch {
            delay(driverLocationFreshForMs)
            if (_localState.value.myLocation != null) refreshLocationState()
        }
    }

    private fun hasLocationPermission(): Boolean {
        return readDriverLocationEnvironment(getApplication()).permitted
    }

    fun toggleOnline() {
        val app = getApplication<Application>()
        // Taps are ignored while connecting; when online, the service is stopped; otherwise
        // location must be on and permitted before the service starts.
        if (_serviceState.value.isConnecting || _serviceState.value.isReconnecting) return
        if (_serviceState.value.isOnline) {
            DriverOnlineService.stop(app)
            return
        }
        if (!readDriverLocationEnvironment(app).enabled) {
            // Location is off here, so the refresh clears the preview and leaves the driver
            // offline.
            refreshLocationState()
            return
        }
        if (!hasLocationPermission()) {
            _localState.update { it.copy(onlineRejectedMsg = "برای آنلاین شدن، دسترسی موقعیت مکانی لازم است.\nاگر پنجره‌ی درخواست مجوز نمی‌آید، از تنظیمات گوشی → ${tenantBrand("برنامه‌ها → راهدان → مجوزها → موقعیت مکانی را روی ")}«اجازه هنگام استفاده» بگذارید.") }
            return
        }
        DriverOnlineService.start(app, token)
        bindService()
    }

    fun toggleCorrectionMode() {
        _localState.update { it.copy(correctionMode = !it.correctionMode) }
    }

    fun setManualLocation(lat: Double, lng: Double) {
        // The token is required because the point is saved per token in DriverLocationStore.
        if (!areValidCoordinates(lat, lng) || token.isBlank()) return
        val point = MapPoint(lat, lng, "موقعیت اصلاح‌شده", PinKind.DRIVER)
        try {
            // The save runs first, so if it throws, neither the state nor the service changes and
            // only the error message is set.
            DriverLocationStore.save(getApplication(), token, point)
            _localState.update { it.copy(manualLocation = point, correctionMode = false) }
            val svc = service
            if (svc == null) {
                pendingManualUpdate = point
                // A newer point replaces any queued reset.
                pendingManualReset = false
                bindService()
            } else {
                svc.setManualLocation(lat, lng)
            }
        } catch (_: Exception) {
            _localState.update { it.copy(onlineRejectedMsg = "ذخیره موقعیت اصلاح‌شده انجام نشد؛ دوباره تلاش کنید.") }
        }
    }

    fun clearManualLocation() {
        try {
            DriverLocationStore.save(getApplication(), token, null)
            _localState.update { it.copy(manualLocation = null, correctionMode = false) }
            // The queued point is dropped, so onServiceConnected cannot re-apply a location that
            // was just cleared.
            pendingManualUpdate = null
            val svc = service
            if (svc == null) {
                pendingManualReset = true
                bindService()
            } else {
                svc.clearManualLocation()
            }
        } catch (_: Exception) {
            _localState.update { it.copy(onlineRejectedMsg = "بازگشت به موقعیت گوشی انجام نشد؛ دوباره تلاش کنید.") }
        }
    }

    /**
     * These forwards do nothing while unbound, and sendChatMessage then returns false.
     */
    fun acceptOffer(tripId: Int) { service?.acceptOffer(tripId) }
    fun rejectOffer(tripId: Int) { service?.rejectOffer(tripId) }
    fun advanceTripStage(pickupCode: String? = null) { service?.advanceTripStage(pickupCode) }
    fun sendChatMessage(text: String): Boolean = service?.sendChatMessage(text) == true

    fun markChatRead() {
        service?.markChatRead()
    }

    fun dismissOnlineRejected() {
        // The message is cleared in both copies, since the two are merged in DriverUiState.
        _localState.update { it.copy(onlineRejectedMsg = null) }
        service?.dismissOnlineRejected()
    }

    fun dismissTripActionError() {
        _localState.update { it.copy(tripActionError = null) }
        service?.dismissTripActionError()
    }

    private fun restoreActiveTrip() {
        service?.refreshTripRecovery()
    }

    internal fun currentUpdateSafety(uiBusy: Boolean = false): UpdateTripSafety {
        // The live service value is preferred because the mirrored copy can lag one collection
        // behind.
        return driverUpdateSafety(service?.uiState?.value ?: _serviceState.value, service != null, uiBusy)
    }

    fun refreshTripRecovery() {
        val svc = service
        if (svc == null) {
            // Binding leads to onServiceConnected, which calls restoreActiveTrip itself.
            bindService()
        } else {
            svc.refreshTripRecovery()
        }
    }

    fun cancelTripByDriver() {
        // Only one cancel request runs at a time.
        if (cancelTripJob?.isActive == true) return
        val svc = service ?: return
        val tripId = svc.uiState.value.activeTripId ?: return
        // The token and service are captured so the response can be checked against the state
        // after the suspension.
        val auth = token
        cancelTripJob = viewModelScope.launch {
            try {
                val response = trips.cancelTrip("Token $auth", tripId)
                // The result is dropped if the driver, the service instance or the active trip
                // changed while the request was running.
                if (!isCurrentTrip(auth, svc, tripId)) return@launch
                if (response.isSuccessful) {
                    svc.leaveTripAfterCancel(tripId)
                } else {
                    _localState.update { it.copy(tripActionError = "لغو سفر تأیید نشد؛ دوباره تلاش کنید") }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (isCurrentTrip(auth, svc, tripId)) {
                    _localState.update { it.copy(tripActionError = "ارتباط قطع شد؛ لغو سفر هنوز تأیید نشده است") }
                }
            }
        }
    }

    private fun isCurrentTrip(auth: String, svc: DriverOnlineService, tripId: Int): Boolean =
        token == auth && service === svc && svc.uiState.value.activeTripId == tripId

    fun submitRating(stars: Int, comment: String) {
        // Rating only applies while the service reports a trip waiting for a rating.
        val tripId = _serviceState.value.pendingRatingTripId ?: return
        _localState.update { it.copy(ratingLoading = true, ratingError = null) }
        viewModelScope.launch {
            try {
                val response = trips.rateTrip("Token $token", tripId, RateTripBody(stars, comment))
                if (response.isSuccessful) {
                    service?.clearPendingRating()
                } else {
                    _localState.update { it.copy(ratingError = "خطا در ثبت امتیاز") }
                }
            } catch (e: Exception) {
                _localState.update { it.copy(ratingError = "خطای اتصال: ${e.message}") }
            }
            // Runs after the success, error and exception paths alike, so the loading flag is
            // always reset.
            _localState.update { it.copy(ratingLoading = false) }
        }
    }

    fun skipRating() {
        // The rating error is cleared locally because the service only skips the pending rating.
        service?.skipRating()
        _localState.update { it.copy(ratingError = null) }
    }

    override fun onCleared() {
        // Order: cancel the request, stop the collectors, then unbind. Unbind errors are ignored,
        // and the flag is reset only when unbinding succeeds.
        cancelTripJob?.cancel()
        stopMirroring()
        try {
            if (serviceBound) getApplication<Application>().unbindService(connection)
            serviceBound = false
        } catch (_: Exception) {}
        super.onCleared()
    }
}
