/*
 * Runs a passenger's taxi trip from route choice to rating: map taps or search results set the
 * origin and destination, a fare is estimated, a trip is requested, and the trip is then tracked
 * over a TripSocket, with a polling loop while the socket is not connected. All screen data lives
 * in one MutableStateFlow that every coroutine changes through update, and each field is also
 * exposed as its own StateFlow. Late network results are dropped by comparing token snapshots and
 * two counters: routeGeneration for route work and trackingGeneration for tracking work.
 * attachToken must be called first, because a blank token blocks both restoring and requesting. A
 * background restore loop keeps asking the server for the active trip and also settles requests
 * whose response was lost.
 */
package ir.pelnenex.taxi

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParser
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Everything the passenger's trip screens show. */
data class PassengerTripUiState(
    val origin: MapPoint? = null,
    val dest: MapPoint? = null,
    val originAddress: String? = null,
    val destAddress: String? = null,
    val fare: Double? = null,
    val loading: Boolean = false,
    val message: String? = null,
    val activeTrip: TripResponse? = null,
    val driverLocation: MapPoint? = null,
    val ratingLoading: Boolean = false,
    val ratingError: String? = null,
    val ratingDismissedTripId: Int? = null,
    val chatMessages: List<ChatMessage> = emptyList(),
    val hasUnreadChat: Boolean = false,
    val cargo: CargoSpecs = CargoSpecs(),
)

/** A trip that found no driver or was cancelled can be asked for again on the same route. */
fun String?.canRetryPassengerTrip(): Boolean = this == "no_driver" || (this != null && isCancelledTrip(this))

class PassengerTripViewModel @JvmOverloads constructor(
    private val trips: TripRepository = Repositories.trips,
    private val cargoMode: Boolean = isCargoApp(),
) : ViewModel() {
    /**
     * This is the single source of truth. Every change goes through update with copy, so
     * coroutines that change different fields do not overwrite each other's changes.
     */
    private val _uiState = MutableStateFlow(PassengerTripUiState())
    val uiState: StateFlow<PassengerTripUiState> = _uiState.asStateFlow()
    /**
     * Becomes true only after a successful active-trip fetch while app updates are enabled. It is
     * reset on resume, on a token change, when a trip request is sent, and on failed fetches.
     */
    private val _updateRecoveryKnown = MutableStateFlow(false)
    internal val updateRecoveryKnown = _updateRecoveryKnown.asStateFlow()
    /**
     * Recovery counts as known only if the last fetch succeeded and no sent request is still
     * waiting for confirmation from the server.
     */
    internal fun currentUpdateSafety(): UpdateTripSafety {
        val state = _uiState.value
        return passengerUpdateSafety(state, _updateRecoveryKnown.value && !requestRecoveryNeeded)
    }

    /**
     * Each field is started eagerly and seeded with its current value, so value can be read at
     * once, even before anything collects it.
     */
    val origin = uiState.map { it.origin }.stateIn(viewModelScope, SharingStarted.Eagerly, _uiState.value.origin)
    val dest = uiState.map { it.dest }.stateIn(viewModelScope, SharingStarted.Eagerly, _uiState.value.dest)
    val originAddress = uiState.map { it.originAddress }.stateIn(viewModelScope, SharingStarted.Eagerly, _uiState.value.originAddress)
    val destAddress = uiState.map { it.destAddress }.stateIn(viewModelScope, SharingStarted.Eagerly, _uiState.value.destAddress)
    val fare = uiState.map { it.fare }.stateIn(viewModelScope, SharingStarted.Eagerly, _uiState.value.fare)
    val loading = uiState.map { it.loading }.stateIn(viewModelScope, SharingStarted.Eagerly, _uiState.value.loading)
    val message = uiState.map { it.message }.stateIn(viewModelScope, SharingStarted.Eagerly, _uiState.value.message)
    val activeTrip = uiState.map { it.activeTrip }.stateIn(viewModelScope, SharingStarted.Eagerly, _uiState.value.activeTrip)
    val driverLocation = uiState.map { it.driverLocation }.stateIn(viewModelScope, SharingStarted.Eagerly, _uiState.value.driverLocation)
    val ratingLoading = uiState.map { it.ratingLoading }.stateIn(viewModelScope, SharingStarted.Eagerly, _uiState.value.ratingLoading)
    val ratingError = uiState.map { it.ratingError }.stateIn(viewModelScope, SharingStarted.Eagerly, _uiState.value.ratingError)
    val ratingDismissedTripId = uiState.map { it.ratingDismissedTripId }.stateIn(viewModelScope, SharingStarted.Eagerly, _uiState.value.ratingDismissedTripId)
    val chatMessages = uiState.map { it.chatMessages }.stateIn(viewModelScope, SharingStarted.Eagerly, _uiState.value.chatMessages)
    val hasUnreadChat = uiState.map { it.hasUnreadChat }.stateIn(viewModelScope, SharingStarted.Eagerly, _uiState.value.hasUnreadChat)

    /**
     * Stays blank until attachToken is called. restoreActiveTrip and submitTrip do nothing while
     * it is blank.
     */
    private var token: String = ""
    /**
     * Raised by startTracking and stopTracking. Socket callbacks, polls, refreshes and chat loads
     * capture it and drop their work once it no longer matches.
     */
    private var trackingGeneration = 0L
    private var pollingJob: Job? = null
    private var refreshJob: Job? = null
    private var chatHistoryJob: Job? = null
    private var tripSocket: TripSocket? = null
    /**
     * While this is true, pollTrip skips its server refresh.
     */
    private var socketConnected = false
    /**
     * Monotonic milliseconds (nanoTime / 1,000,000) after which the shown driver fix is stale; 0
     * means no fix is being timed.
     */
    private var driverLocationDeadline = 0L
    private var locationExpiryJob: Job? = null
    private var foreground = true
	private var locationRevision = 0L
    private var lastTripRefreshMs = 0L
    /**
     * refreshTrip runs through this with the key "generation:tripId", so calls that overlap for
     * the same trip and generation are coalesced.
     */
    private val tripRefresh = CoalescingRefresh()
    private var requestJob: Job? = null
    private var autoRequestJob: Job? = null
    private var cancelJob: Job? = null
    private var ratingJob: Job? = null
	private var restoreJob: Job? = null
    private val addressJobs = mutableListOf<Job>()
    /**
     * Stays true while a cancel call is in flight and goes back to false in its finally block.
     */
    private val _cancellationPending = MutableStateFlow(false)
    val cancellationPending = _cancellationPending.asStateFlow()
    /**
     * Set just before a trip request is sent and cleared once the server answers it or the restore
     * loop gets a successful answer. While it is true, new submissions are refused, and the
     * restore loop keeps asking even when a finished trip is shown.
     */
    private var requestRecoveryNeeded = false
    /**
     * Raised by invalidateRoute. Fare and address results that captured an older value are thrown
     * away.
     */
    private var routeGeneration = 0L

    /**
     * Only a change from background to foreground counts as a resume. On resume, a trip that is
     * not finished has its driver pin cleared and is refreshed once, because polling refreshes are
     * skipped in the background.
     */
    fun setForeground(value: Boolean) {
        val resumed = value && !foreground
        if (resumed && appUpdatesEnabled()) {
            _updateRecoveryKnown.value = false
        }
        foreground = value
        val trip = _uiState.value.activeTrip
        if (resumed && trip != null && !trip.status.isTerminalTripStatus()) {
            applyDriverLocation(null)
            val generation = trackingGeneration
            viewModelScope.launch { refreshTrip(trip.id, generation) }
        }
    }
    /**
     * Called before any change to the route, so address lookups, fare estimates or an automatic
     * request that are still running cannot write into the new route.
     */
    private fun invalidateRoute() {
        routeGeneration += 1
        fareJob?.cancel()
        addressJobs.forEach { it.cancel() }
        addressJobs.clear()
        autoRequestJob?.cancel()
        autoRequestJob = null
    }

    /**
     * With the same token and either a restore running or a trip shown, this does nothing. With a
     * new token, all jobs are cancelled, tracking stops and the state is reset before restoring.
     * With the same token and nothing running, it only restarts the restore loop.
     */
    fun attachToken(newToken: String) {
        if (token == newToken && (restoreJob?.isActive == true || _uiState.value.activeTrip != null)) return
        if (token != newToken) {
            if (appUpdatesEnabled()) _updateRecoveryKnown.value = false
            restoreJob?.cancel()
            requestRecoveryNeeded = false
            invalidateRoute()
            requestJob?.cancel()
            cancelJob?.cancel()
            ratingJob?.cancel()
            clearTrip()
            _uiState.update { PassengerTripUiState() }
        }
        token = newToken
        restoreActiveTrip()
    }

    /**
     * Starts at most one loop per token. Each pass either waits 5 s, because the server need not
     * be asked yet, or fetches the active trip. A successful answer resets the backoff, and a
     * failure raises it.
     */
    private fun restoreActiveTrip() {
        if (token.isBlank() || restoreJob?.isActive == true) return
        val restoreToken = token
        restoreJob = viewModelScope.launch {
            var attempt = 0
            while (isActive && token == restoreToken) {
                val trip = _uiState.value.activeTrip
                // The server is only asked in the foreground, while no live trip is shown
                // (or a finished one may hide an unconfirmed request) and no request is in flight.
                if (!foreground || trip != null && (!trip.status.isTerminalTripStatus() || !requestRecoveryNeeded) || requestJob?.isActive == true) {
                    delay(5_000L)
                    continue
                }
                try {
                    val started = System.nanoTime()
                    val result = trips.getActiveTrip(restoreToken)
                    // A token change during the fetch ends this loop; attachToken starts a fresh
                    // one for the new token.
                    if (token != restoreToken) return@launch
                    val current = _uiState.value.activeTrip
                    // This is checked again after the network call, because a request may have
                    // started or a live trip may have appeared while the fetch was running.
                    if (current != null && (!current.status.isTerminalTripStatus() || !requestRecoveryNeeded) || requestJob?.isActive == true) {
                        delay(5_000L)
                        continue
                    }
                    if (result.isSuccessful && result.body() != null) {
                        if (appUpdatesEnabled()) _updateRecoveryKnown.value = true
                        // This is captured before it is cleared, so the message about no
                        // registered request appears only when a sent request was still
                        // unconfirmed.
                        val recover = requestRecoveryNeeded
                        requestRecoveryNeeded = false
                        // The driver fix grows older by the time the request took.
                        val restored = result.body()?.trip?.let {
                            // Example: a fix reported as 4.0 s old, with a request that took 1.5
                            // s, is stored as 5.5 s old.
                            it.copy(driver_location = it.driver_location?.let { location -> location.copy(age_seconds = location.age_seconds + (System.nanoTime() - started) / 1_000_000_000.0) })
                        }
                        // A trip is shown only when the server marks it active. The origin and
                        // destination are replaced only when their coordinates are valid, and
                        // driverLocation is cleared so that startTracking applies the fresh fix.
                        if (result.body()?.active == true && restored != null) {
                            _uiState.update { it.copy(activeTrip = restored, originAddress = restored.origin_address, destAddress = restored.dest_address, message = null, driverLocation = null) }
                            if (restored.origin_lat != null && restored.origin_lng != null && areValidCoordinates(restored.origin_lat, restored.origin_lng)) _uiState.update {
                                it.copy(origin = MapPoint(restored.origin_lat, restored.origin_lng, "مبدأ"))
                            }
                            if (restored.dest_lat != null && restored.dest_lng != null && areValidCoordinates(restored.dest_lat, restored.dest_lng)) _uiState.update {
                                it.copy(dest = MapPoint(restored.dest_lat, restored.dest_lng, "مقصد"))
                            }
                            startTracking()
                        } else if (recover) _uiState.update {
                            it.copy(message = "درخواست فعالی ثبت نشده؛ می\u200cتوانید دوباره درخواست بدهید.")
                        }
                        attempt = 0
                        delay(5_000L)
                        continue
                    }
                    if (appUpdatesEnabled()) _updateRecoveryKnown.value = false
                    // Status codes that shouldRetryTripRecovery rejects end the loop. It runs
                    // again only when attachToken or submitTrip restarts it.
                    if (!shouldRetryTripRecovery(result.code())) return@launch
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    if (appUpdatesEnabled()) _updateRecoveryKnown.value = false
                }
                attempt += 1
                // Backoff is 1000 shl attempt, capped at 30 s: attempt 1 waits 2 s, attempt 3
                // waits 8 s, and attempt 5 gives 32 s, which is cut to 30 s.
                delay(minOf(30_000L, 1_000L shl minOf(attempt, 5)))
            }
        }
    }

    /**
     * The first tap sets the origin and the next tap sets the destination. Once both are set, taps
     * are ignored until popRouteStep or resetRoute frees a slot. Taps are also ignored during a
     * trip, while a request is in flight, or for invalid coordinates.
     */
    fun onMapClick(lat: Double, lng: Double) {
        val state = _uiState.value
        if (state.activeTrip != null || requestJob?.isActive == true || !areValidCoordinates(lat, lng)) return
        if (state.origin != null && state.dest != null) return
        invalidateRoute()
        if (state.origin == null) {
            _uiState.update { it.copy(origin = MapPoint(lat, lng, "مبدأ"), originAddress = null, fare = null, loading = false, message = null) }
            fetchAddress(lat, lng) { address -> _uiState.update { it.copy(originAddress = address) } }
            // The destination can already exist here when it was chosen by search before any
            // origin was set, so the fare is estimated at once.
            if (_uiState.value.dest != null) estimateFare()
        } else if (state.dest == null) {
            _uiState.update { it.copy(dest = MapPoint(lat, lng, "مقصد"), destAddress = null, fare = null, loading = false, message = null) }
            fetchAddress(lat, lng) { address -> _uiState.update { it.copy(destAddress = address) } }
            estimateFare()
        }
    }

    /**
     * Returns false, without changing anything, during a trip, while a request is in flight, for
     * coordinates that are not finite, or for points outside the box of lat 24.0..40.5 and lng
     * 43.5..64.0. For example, lat 30.0 and lng 50.0 pass.
     */
    fun chooseSearchedPlace(isOrigin: Boolean, place: GeoPlace): Boolean {
        val state = _uiState.value
        if (state.activeTrip != null || requestJob?.isActive == true
            || !place.lat.isFinite() || !place.lng.isFinite()
            || place.lat !in 24.0..40.5 || place.lng !in 43.5..64.0
        ) return false
        invalidateRoute()
        val point = MapPoint(place.lat, place.lng, if (isOrigin) "مبدأ" else "مقصد")
        _uiState.update {
            if (isOrigin) it.copy(origin = point, originAddress = place.address, fare = null, loading = false, message = null)
            else it.copy(dest = point, destAddress = place.address, fare = null, loading = false, message = null)
        }
        val updated = _uiState.value
        // Both points are checked, so a point picked earlier whose address never resolved also
        // gets a reverse lookup.
        if (updated.origin != null && updated.originAddress.readableAddress() == null) {
            fetchAddress(updated.origin.lat, updated.origin.lng) { address -> _uiState.update { it.copy(originAddress = address) } }
        }
        if (updated.dest != null && updated.destAddress.readableAddress() == null) {
            fetchAddress(updated.dest.lat, updated.dest.lng) { address -> _uiState.update { it.copy(destAddress = address) } }
        }
        if (updated.origin != null && updated.dest != null) estimateFare()
        return true
    }

    /**
     * The callback runs only if the route generation and the token are unchanged when the answer
     * arrives. Failures are silent, and finished jobs are pruned so that the list only holds jobs
     * that invalidateRoute may need to cancel.
     */
    private fun fetchAddress(lat: Double, lng: Double, onResult: (String) -> Unit) {
        val epoch = routeGeneration
        val tokenSnapshot = token
        addressJobs.removeAll { it.isCompleted }
        addressJobs += viewModelScope.launch {
            try { trips.reverseGeo(tokenSnapshot, lat, lng).takeIf { it.isSuccessful && epoch == routeGeneration && token == tokenSnapshot }?.body()?.address.readableAddress()?.let(onResult) }
            catch (e: CancellationException) { throw e }
            catch (_: Exception) {}
        }
    }

    /**
     * Steps back through the route, removing the destination first and then the origin. Returns
     * true when the back action was used, which includes every case while a request is in flight.
     * Returns false when there was nothing to remove.
     */
    fun popRouteStep(): Boolean {
        if (requestJob?.isActive == true) return true
        invalidateRoute()
        return when {
            _uiState.value.dest != null -> { _uiState.update { it.copy(dest = null, destAddress = null, fare = null, loading = false, message = null) }; true }
            _uiState.value.origin != null -> { _uiState.update { it.copy(origin = null, originAddress = null, fare = null, loading = false, message = null) }; true }
            else -> { _uiState.update { it.copy(fare = null, loading = false, message = null) }; false }
        }
    }

    /**
     * Clears the fare and any message and cancels route work, so the route can be edited before a
     * new estimate.
     */
    fun beginRouteEdit() {
        if (_uiState.value.activeTrip != null || requestJob?.isActive == true) return
        invalidateRoute()
        _uiState.update { it.copy(fare = null, loading = false, message = null) }
    }

    /**
     * Returns the "detail" field only when the body is a JSON object whose detail is a non-blank
     * string. Blank bodies, JSON that is not an object, and detail values that are not strings all
     * give null.
     */
    private fun parseDetail(body: String?): String? = try {
        if (body.isNullOrBlank()) null else JsonParser.parseString(body).asJsonObject.get("detail")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString?.takeIf { it.isNotBlank() }
    } catch (_: Exception) { null }

    /**
     * Refused while a request is in flight, so the route that was sent stays on screen until the
     * request is answered.
     */
    fun resetRoute() {
        if (requestJob?.isActive == true) return
        invalidateRoute()
        _uiState.update {
            it.copy(origin = null, dest = null, originAddress = null, destAddress = null, fare = null, loading = false, message = null)
        }
    }

    /**
     * Works only in cargo mode before any trip exists. The fare is estimated again because the
     * cargo specs are sent with the estimate.
     */
    fun updateCargo(cargo: CargoSpecs) {
        if (!cargoMode || _uiState.value.activeTrip != null || requestJob?.isActive == true) return
        invalidateRoute()
        _uiState.update { it.copy(cargo = cargo, fare = null, message = null) }
        if (_uiState.value.origin != null && _uiState.value.dest != null) estimateFare()
    }

    private var fareJob: Job? = null
    /**
     * Needs both points. Any earlier estimate is cancelled, the fare is cleared and loading is set
     * to true. Each later write checks isCurrentRoute, so a result for an older route or token
     * never lands.
     */
    private fun estimateFare() {
        val currentOrigin = _uiState.value.origin ?: return
        val currentDest = _uiState.value.dest ?: return
        val epoch = routeGeneration
        val tokenSnapshot = token
        fareJob?.cancel()
        _uiState.update { it.copy(fare = null, loading = true, message = null) }
        fareJob = viewModelScope.launch {
            try {
                val response = trips.estimateFare(tokenSnapshot, FareEstimateBody(currentOrigin.lat, currentOrigin.lng, currentDest.lat, currentDest.lng, cargo = _uiState.value.cargo.takeIf { cargoMode }?.forEstimate()))
                if (isCurrentRoute(epoch, tokenSnapshot, currentOrigin, currentDest)) {
                    val body = if (response.isSuccessful) response.body() else null
                    // A successful answer with route_source "fallback" still shows its fare, but
                    // it also sets a warning message.
                    val fallbackWarning = if (response.isSuccessful && body?.route_source == "fallback") "مسیر دقیق در دسترس نیست؛ کرایه برآوردی است. قبل از درخواست مبلغ را بررسی کنید." else null
                    val error = fallbackWarning ?: if (response.isSuccessful) null else parseDetail(response.errorBody()?.string()) ?: "خطا در محاسبه کرایه"
                    _uiState.update { it.copy(fare = body?.fare, message = error) }
                }
            } catch (e: CancellationException) { throw e }
            catch (_: Exception) { if (isCurrentRoute(epoch, tokenSnapshot, currentOrigin, currentDest)) _uiState.update { it.copy(message = "خطا در محاسبه کرایه؛ دوباره تلاش کنید") } }
            finally { if (isCurrentRoute(epoch, tokenSnapshot, currentOrigin, currentDest)) _uiState.update { it.copy(loading = false) } }
        }
    }

    /**
     * The route generation, the token, and both points compared with == must all still match the
     * values captured when the work started.
     */
    private fun isCurrentRoute(epoch: Long, tokenSnapshot: String, expectedOrigin: MapPoint, expectedDest: MapPoint) = epoch == routeGeneration && tokenSnapshot == token && _uiState.value.origin == expectedOrigin && _uiState.value.dest == expectedDest

    fun requestTrip() = submitTrip(false)
    fun retryTrip() = submitTrip(true)

    /**
     * Sends a new request, or resends a retryable one, at most one at a time. If an earlier
     * request's outcome is unknown, nothing is sent and the restore loop is asked to check the
     * server first.
     */
    private fun submitTrip(isRetry: Boolean) {
        if (requestJob?.isActive == true || token.isBlank()) return
        if (requestRecoveryNeeded) {
            restoreActiveTrip()
            _uiState.update { it.copy(message = "ابتدا وضعیت درخواست قبلی از سرور بررسی می\u200cشود؛ کمی صبر کنید.") }
            return
        }
        val state = _uiState.value
        val previous = state.activeTrip
        // A retry needs a previous status that canRetryPassengerTrip accepts, such as "no_driver".
        // A fresh request needs no trip to be shown at all.
        if (if (isRetry) !previous?.status.canRetryPassengerTrip() else previous != null) return
        // Without a chosen route, the points of the previous trip are used.
        val o = state.origin ?: previous?.let { trip ->
            val lat = trip.origin_lat
            val lng = trip.origin_lng
            if (lat != null && lng != null) MapPoint(lat, lng, "مبدأ", PinKind.ORIGIN) else null
        }
        val d = state.dest ?: previous?.let { trip ->
            val lat = trip.dest_lat
            val lng = trip.dest_lng
            if (lat != null && lng != null) MapPoint(lat, lng, "مقصد", PinKind.DEST) else null
        }
        // Both points must exist, from the chosen route or from the previous trip, and must be
        // valid coordinates before anything is sent.
        if (o == null || d == null || !areValidCoordinates(o.lat, o.lng) || !areValidCoordinates(d.lat, d.lng)) {
            _uiState.update {
                it.copy(message = "مبدأ و مقصد قابل بازیابی نیست؛ به صفحه اصلی برگردید و مسیر را انتخاب کنید.")
            }
            return
        }
        val cargo = _uiState.value.cargo.takeIf { cargoMode }
        cargo?.validationError()?.let { error -> _uiState.update { it.copy(message = error) }; return }
        // Tracking of the old trip stops before the retry, so its socket and polls stop updating
        // the screen.
        if (isRetry) stopTracking()
        // The restore loop is started ahead of time. It waits while requestJob is active and then
        // confirms with the server whether the request was registered.
        restoreActiveTrip()
        _uiState.update { it.copy(origin = o, dest = d, loading = true, message = null) }
        val tokenSnapshot = token
        // This is set before launching, so a lost response still leaves a server check pending and
        // blocks a duplicate submission.
        requestRecoveryNeeded = true
        if (appUpdatesEnabled()) _updateRecoveryKnown.value = false
        requestJob = viewModelScope.launch {
            try {
                // Addresses come from the current state, or else from the previous trip, and are
                // cut to 200 characters.
                val response = trips.requestTrip(tokenSnapshot, TripRequestBody(o.lat, o.lng, d.lat, d.lng, "cash", cargo, originAddress = (_uiState.value.originAddress ?: previous?.origin_address).readableAddress()?.take(200), destAddress = (_uiState.value.destAddress ?: previous?.dest_address).readableAddress()?.take(200)))
                if (tokenSnapshot != token) return@launch
                if (response.isSuccessful && response.body() != null) {
                    requestRecoveryNeeded = false
                    _uiState.update { it.copy(activeTrip = response.body(), message = null, driverLocation = null) }
                    startTracking()
                } else if (response.code() == 400) {
                    val detail = parseDetail(response.errorBody()?.string())
                    _uiState.update {
                        it.copy(message = detail ?: "امکان ثبت سفر نیست",
                            fare = if (detail?.contains("خارج از محدوده") == true) null else it.fare)
                    }
                    restoreActiveTrip()
                } else _uiState.update { it.copy(message = "خطا در درخواست سفر") }
            } catch (e: CancellationException) { throw e }
            catch (_: Exception) {
                if (tokenSnapshot == token) _uiState.update {
                    it.copy(message = "پاسخ سرور دریافت نشد؛ در حال بررسی سفر ثبت\u200cشده هستیم.")
                }
            } finally {
                if (tokenSnapshot == token) _uiState.update { it.copy(loading = false) }
            }
        }
    }

    /**
     * Only trips in requested, assigned, accepted or arrived status can be cancelled, and only one
     * cancel runs at a time. Success clears the trip only if the same token and trip are still in
     * place; a network error keeps the trip shown.
     */
    fun cancelTrip() {
        val trip = _uiState.value.activeTrip ?: return
        if (cancelJob?.isActive == true) return
        if (trip.status !in listOf("requested", "assigned", "accepted", "arrived")) return
        _uiState.update { it.copy(message = null) }
        val tokenSnapshot = token
        _cancellationPending.value = true
        cancelJob = viewModelScope.launch {
            try {
                val response = trips.cancelTrip(tokenSnapshot, trip.id)
                if (tokenSnapshot == token && _uiState.value.activeTrip?.id == trip.id) if (response.isSuccessful) clearTrip() else _uiState.update { it.copy(message = "خطا در لغو سفر") }
            } catch (e: CancellationException) { throw e }
            catch (_: Exception) {
                if (tokenSnapshot == token) _uiState.update {
                    it.copy(message = "ارتباط برقرار نشد؛ لغو سفر تأیید نشده است.")
                }
            } finally { _cancellationPending.value = false }
        }
    }

    /**
     * Clears a trip that found no driver or was cancelled and keeps the chosen route, so it can be
     * requested again.
     */
    fun returnToRoute() {
        val status = _uiState.value.activeTrip?.status
        if (status.canRetryPassengerTrip()) clearTrip()
    }

    fun retryFare() { if (_uiState.value.activeTrip == null) estimateFare() }

    /**
     * resetRoute does nothing while a request is in flight, so in that case only the trip is
     * cleared.
     */
    fun finishTrip() { clearTrip(); resetRoute() }
    private fun clearTrip() { stopTracking(); _uiState.update { it.copy(activeTrip = null, driverLocation = null) } }

    fun markChatRead() { _uiState.update { it.copy(hasUnreadChat = false) } }

    /**
     * Returns false and shows a message when no socket exists or sendMessage does not report
     * success.
     */
    fun sendChatMessage(text: String): Boolean {
        val sent = tripSocket?.sendMessage(text) == true
        if (!sent) _uiState.update { it.copy(message = "اتصال چت برقرار نیست؛ کمی صبر کنید و دوباره ارسال کنید") }
        return sent
    }

    /**
     * Merges server history into any messages already received live, through mergeChatMessages.
     * The result is dropped if the token, the tracking generation or the shown trip changed
     * meanwhile, and errors are ignored.
     */
    private fun loadChatHistory(tripId: Int) {
        val tokenSnapshot = token
        val generation = trackingGeneration
        if (chatHistoryJob?.isActive == true) return
        chatHistoryJob = viewModelScope.launch {
            try {
                val response = trips.getTripMessages(tokenSnapshot, tripId)
                if (response.isSuccessful && token == tokenSnapshot && generation == trackingGeneration && _uiState.value.activeTrip?.id == tripId) _uiState.update { state ->
                    state.copy(chatMessages = mergeChatMessages(state.chatMessages, response.body().orEmpty()))
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Shows a driver fix only from source "gps", with a usable accuracy, a valid age and valid
     * coordinates; anything else clears the pin. A null snapshot is given an age of 31.0 s, which
     * is past the 30-second window below.
     */
    private fun applyDriverLocation(location: DriverLocationSnapshot?, localAgeDeltaSeconds: Double = 0.0) {
        val ageSeconds = (location?.age_seconds ?: 31.0) + localAgeDeltaSeconds
        val valid = location != null && location.source == "gps" && location.accuracy != null && validLocationAge(ageSeconds) && areValidCoordinates(location.lat, location.lng) && location.accuracy.isUsableAccuracy()
        if (!valid) { _uiState.update { it.copy(driverLocation = null) }; driverLocationDeadline = 0L; return }
        // The fix is dropped once it becomes 30 seconds old.
        driverLocationDeadline = System.nanoTime() / 1_000_000 + ((30.0 - ageSeconds) * 1_000).toLong()
        val generation = trackingGeneration
        val trip = _uiState.value.activeTrip
        locationExpiryJob?.cancel()
        // Example: a fix that is 12 s old is cleared by trackingTick 18 s later, unless a newer
        // fix cancels this job first.
        if (trip != null) locationExpiryJob = viewModelScope.launch { delay(((30.0 - ageSeconds) * 1_000).toLong()); trackingTick(generation, trip) }
        _uiState.update {
            it.copy(driverLocation = MapPoint(location.lat, location.lng, if (location.source == "manual") "موقعیت دستی راننده" else "راننده", PinKind.DRIVER, location.heading))
        }
    }

    /**
     * Fetches the trip once per call, coalesced with other refreshes of the same trip and
     * generation. It writes the result only if the token, generation and trip id still match. A
     * finished trip gets no driver fix, and the fix age grows by the time the request took.
     */
    private suspend fun refreshTrip(tripId: Int, generation: Long) {
        tripRefresh.run("$generation:$tripId") {
            if (generation == trackingGeneration) {
                val tokenSnapshot = token
                val started = System.nanoTime()
                try {
                    val response = trips.getTrip(tokenSnapshot, tripId)
                    val fetchedTripResponse = response.body()
                    if (tokenSnapshot == token && generation == trackingGeneration && response.isSuccessful && fetchedTripResponse != null && fetchedTripResponse.id == tripId) {
                        lastTripRefreshMs = System.nanoTime() / 1_000_000
                        _uiState.update { it.copy(activeTrip = fetchedTripResponse) }
                        applyDriverLocation(
                            fetchedTripResponse.driver_location.takeUnless { fetchedTripResponse.status.isTerminalTripStatus() },
                            (System.nanoTime() - started) / 1_000_000_000.0,
                        )
                    }
                } catch (e: CancellationException) { throw e }
                catch (_: Exception) {}
            }
        }
    }

    /**
     * Raising the generation makes every callback of the previous socket or poll go stale. A
     * finished trip stops after its teardown. Otherwise polling starts at once and stops when the
     * socket reports that it is open.
     */
    private fun startTracking() {
        val trip = _uiState.value.activeTrip ?: return
        val generation = ++trackingGeneration
        applyDriverLocation(trip.driver_location.takeUnless { trip.status.isTerminalTripStatus() })
        chatHistoryJob?.cancel(); chatHistoryJob = null
        pollingJob?.cancel(); refreshJob?.cancel()
        tripSocket?.disconnect(); tripSocket = null
        if (trip.status.isTerminalTripStatus()) return
        socketConnected = false
        lastTripRefreshMs = System.nanoTime() / 1_000_000
        pollingJob = viewModelScope.launch { pollTrip(generation, trip) }

        // The "Token " prefix is removed before the socket gets the token. Each callback moves to
        // viewModelScope and checks the generation it captured.
        tripSocket = TripSocket(
            token = token.removePrefix("Token ").trim(),
            tripId = trip.id,
            onDriverLocation = { _, _, _ -> },
            onChatMessage = { msg -> viewModelScope.launch {
                if (generation != trackingGeneration) return@launch
                handleChatMessage(generation, msg)
            } },
            onLocationSnapshot = { loc -> viewModelScope.launch { handleDriverSnapshot(generation, trip, loc) } },
            onLocationUnavailable = { viewModelScope.launch { trackingTick(generation, trip) } },
            onConnected = { viewModelScope.launch { handleSocketOpen(generation, trip) } },
            onClosed = { viewModelScope.launch { handleSocketClosed(generation) } },
            onDisconnected = { viewModelScope.launch { handleSocketError(generation) } },
            onTripStatus = { status -> viewModelScope.launch { handleSocketStatus(generation, trip, status) } },
            onRejected = { viewModelScope.launch { handleSocketFinished(generation, trip) } },
        ).also { socket ->
            socket.connect()
        }
    }

    /**
     * Clears the driver pin, but only if tracking has not restarted and the same trip is still
     * shown.
     */
    private fun trackingTick(generation: Long, trip: TripResponse) {
        if (generation != trackingGeneration) return
        val activeTrip = _uiState.value.activeTrip ?: return
        if (activeTrip.id != trip.id) return
        locationRevision++

        applyDriverLocation(null)
    }

    /**
     * Each live message marks chat as unread until markChatRead is called.
     */
    private fun handleChatMessage(generation: Long, msg: ChatMessage) {
        if (generation != trackingGeneration) return
        _uiState.update { state ->
            state.copy(
                chatMessages = mergeChatMessages(state.chatMessages, listOf(msg)),
                hasUnreadChat = true,
            )
        }
    }

    private fun handleDriverSnapshot(generation: Long, trip: TripResponse, snapshot: DriverLocationSnapshot) {
        if (generation != trackingGeneration || _uiState.value.activeTrip?.id != trip.id) return
        locationRevision += 1
        applyDriverLocation(snapshot)
    }

    /**
     * Once the socket is open, polling stops and the chat history is loaded for the first time.
     */
    private fun handleSocketOpen(generation: Long, trip: TripResponse) { if (generation != trackingGeneration) return
        socketConnected = true; lastTripRefreshMs = System.nanoTime() / 1_000_000
        pollingJob?.cancel(); pollingJob = null; loadChatHistory(trip.id) }

    private fun handleSocketClosed(generation: Long) { if (generation == trackingGeneration) socketConnected = false }

    /**
     * A socket error restarts polling for the trip shown now, not the one captured when tracking
     * started.
     */
    private fun handleSocketError(generation: Long) { if (generation != trackingGeneration) return
        socketConnected = false; lastTripRefreshMs = System.nanoTime() / 1_000_000
        _uiState.value.activeTrip?.let { currentTrip -> pollingJob?.cancel(); pollingJob = viewModelScope.launch { pollTrip(generation, currentTrip) } } }

    /**
     * The generation is checked a second time because a cancel status calls stopTracking, which
     * raises the generation, so no refresh runs for a cancelled trip.
     */
    private fun handleSocketStatus(generation: Long, trip: TripResponse, status: String) {
        if (generation != trackingGeneration) return
        handleTripStatusEvent(status)
        if (generation == trackingGeneration) { refreshJob?.cancel(); refreshJob = viewModelScope.launch { refreshTrip(trip.id, generation) } }
    }

    /**
     * A rejected socket is marked as not connected, and polling takes over for the same trip.
     */
    private fun handleSocketFinished(generation: Long, trip: TripResponse) { if (generation == trackingGeneration) { socketConnected = false; pollingJob?.cancel(); pollingJob = viewModelScope.launch { pollTrip(generation, trip) } } }

    // Fallback while the socket is not connected; also drops a driver fix that has grown too old.
    private suspend fun pollTrip(generation: Long, trip: TripResponse) {
        // Every 5 s, this drops a driver fix whose deadline has passed and, in the foreground
        // while the socket is not connected, refreshes the trip. It stops when the trip is gone or
        // finished.
        while (generation == trackingGeneration) {
            delay(5_000L)
            if (generation != trackingGeneration) break
            if (driverLocationDeadline > 0L && System.nanoTime() / 1_000_000 >= driverLocationDeadline) applyDriverLocation(null)
            if (!socketConnected && foreground) refreshTrip(trip.id, generation)
            val current = _uiState.value.activeTrip
            if (current == null || current.status.isTerminalTripStatus()) break
        }
    }

    /**
     * Only cancel statuses are acted on here. The status is written into the trip,
     * cancellation_actor comes from the status text, and any other cancel status keeps the old
     * actor.
     */
    private fun handleTripStatusEvent(status: String) {
        if (isCancelledTrip(status)) { stopTracking(); autoRequestJob?.cancel(); _uiState.update { state -> state.copy(activeTrip = state.activeTrip?.copy(status = status, cancellation_actor = when (status) { "cancelled_by_driver" -> "driver"; "cancelled_by_office" -> "office"; "cancelled_by_passenger" -> "passenger"; else -> state.activeTrip?.cancellation_actor }), loading = false, message = null, driverLocation = null) } }
    }

    /**
     * Raising the generation makes pending socket callbacks, polls and refreshes ignore their
     * results. The chat is cleared with it.
     */
    private fun stopTracking() {
        socketConnected = false
        trackingGeneration += 1
        refreshJob?.cancel(); refreshJob = null
        pollingJob?.cancel(); pollingJob = null
        tripSocket?.disconnect(); tripSocket = null
        chatHistoryJob?.cancel(); chatHistoryJob = null
        _uiState.update { it.copy(chatMessages = emptyList(), hasUnreadChat = false) }
    }

    /**
     * Works only for a completed trip with 1 to 5 stars, one rating at a time, with the comment
     * cut to 300 characters. Success calls finishTrip, but only if the token and the trip are
     * unchanged.
     */
    fun submitRating(stars: Int, comment: String) {
        val trip = _uiState.value.activeTrip ?: return
        if (trip.status != "completed" || stars !in 1..5) return
        if (ratingJob?.isActive == true) return
        _uiState.update { it.copy(ratingLoading = true, ratingError = null) }
        val tokenSnapshot = token
        ratingJob = viewModelScope.launch {
            try {
                val response = trips.rateTrip(tokenSnapshot, trip.id, RateTripBody(stars, comment = comment.take(300)))
                if (tokenSnapshot != token) return@launch
                val current = _uiState.value.activeTrip
                if (current?.id != trip.id) return@launch
                if (response.isSuccessful) finishTrip() else _uiState.update { it.copy(ratingError = "خطا در ثبت امتیاز") }
            } catch (e: CancellationException) { throw e }
            catch (_: Exception) {
                _uiState.update { it.copy(ratingError = "ارتباط برقرار نشد؛ امتیاز ثبت نشده است.") }
            } finally { _uiState.update { it.copy(ratingLoading = false) } }
        }
    }

    /**
     * Skipping the rating clears the trip and the route just as a successful rating does.
     */
    fun dismissRating() {
        _uiState.update { it.copy(ratingError = null) }
        finishTrip()
    }

    /**
     * Route work, request, cancel, rating and restore jobs are cancelled, and the socket is
     * disconnected before the ViewModel goes away.
     */
    override fun onCleared() {
        invalidateRoute()
        requestJob?.cancel(); cancelJob?.cancel(); ratingJob?.cancel(); restoreJob?.cancel()
        stopTracking()
        super.onCleared()
    }
}
