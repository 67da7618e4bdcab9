/*
 * Runs the driver's online session as an Android foreground service: it tracks location through
 * the fused location client, keeps a DriverSocket connection to the dispatch server, and presents
 * ride offers with sound and notifications. All session data lives in one MutableStateFlow of
 * DriverServiceState, which bound screens read through uiState and which every handler changes by
 * copy-based updates. Location samples flow from callbacks into updateGps, which validates them,
 * stores them and sends them over the socket; server receipts then decide whether the driver is
 * ready for dispatch. A token must be attached before the socket can connect. Trip recovery polls
 * the REST repository and uses a fence revision to drop replies that arrive after a local trip
 * change.
 */
package ir.pelnenex.taxi

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

class DriverOnlineService : Service() {
    // Shared live state for the screen; the service itself keeps running
    // while fully in background.
    private val _state = MutableStateFlow(DriverServiceState())
    /**
     * Read-only view of _state for bound clients; it reflects every update made anywhere in the
     * service.
     */
    val uiState: StateFlow<DriverServiceState> = _state.asStateFlow()
    /**
     * Lazy, so Repositories is first touched by the first trip request rather than at
     * construction.
     */
    private val trips by lazy { Repositories.trips }
    /**
     * Lazy because getSystemService needs the Context that is only attached once the Service has
     * been created.
     */
    private val connectivityManager by lazy {
        getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    /**
     * Set only when registerDefaultNetworkCallback succeeds, so onDestroy unregisters only a
     * callback that was really registered.
     */
    private var networkCallbackRegistered = false
    /**
     * These callbacks run on the connectivity thread, so resumePendingConnection moves the socket
     * retry and the location refresh onto serviceScope.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            resumePendingConnection()
        }

        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities,
        ) {
            // Only a network that reports internet capability triggers a retry; other capability
            // changes are ignored.
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                resumePendingConnection()
            }
        }

        // When socket is null, as it is while offline, only the location state is refreshed.
        private fun resumePendingConnection() {
            serviceScope.launch {
                socket?.retryAfterNetworkReturn()
                refreshLocationState()
            }
        }
    }
    /**
     * Null while offline; created in connectSocket and cleared in goOffline and onDestroy.
     */
    private var socket: DriverSocket? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the other loops; Main.immediate runs
     * launched work without a dispatch hop when the caller is already on the main thread.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Blank means no session. attachToken stores it without the "Token " prefix, and each REST
     * call adds the prefix back.
     */
    private var token: String = ""
    /**
     * Replaced for every new token, so revisions taken under the previous account cannot validate
     * replies for the new one.
     */
    private var tripFence = DriverTripRecoveryFence()
    private var tripSyncJob: Job? = null
    private var tripRecoveryJob: Job? = null
    private var acceptJob: Job? = null
    private var actionJob: Job? = null
    private var cancelNoticeJob: Job? = null

    // Several simultaneous ride offers, newest on top.
    private val offerExpiryJobs = mutableMapOf<Int, Job>()
    /**
     * Non-demo ringtone player: assigned once playback is prepared and cleared by stopOfferSound.
     */
    private var offerPlayer: MediaPlayer? = null
    /**
     * Demo drivers use this loop instead of offerPlayer. The three lambdas build the audio, decide
     * whether it may keep playing, and mirror its playing flag into DriverTripSound.socketPlaying.
     */
    private val demoOfferLoop by lazy {
        OfferSoundLoop(
            { DemoOfferAudio(this) },
            { demoOfferSoundEligible() },
            { DriverTripSound.socketPlaying = it },
        )
    }
    /**
     * Together with lastDiagnosticMillis, lets logLocationTiming skip heartbeat lines that would
     * repeat an unchanged state.
     */
    private var lastDiagnosticState = ""
    private var lastDiagnosticMillis = 0L
    private val fusedLocationClient by lazy {
        LocationServices.getFusedLocationProviderClient(this)
    }
    /**
     * Device-offline flag cached by the notification combine, so the default notice in
     * buildNotification matches the last collected value.
     */
    private var notificationOffline = false
    /**
     * True only while the socket reports a confirmed session; the notification counts the driver
     * as online only when this and isOnline both hold.
     */
    private var notificationConfirmed = false
    /**
     * Last hint from onLocationAvailability. It only feeds the timing log and stays null until the
     * first callback.
     */
    private var providerAvailable: Boolean? = null
    private var gpsAccuracy: Float? = null
    /**
     * Capture time of the accepted fix in elapsed-realtime milliseconds, compared with
     * SystemClock.elapsedRealtime to judge freshness.
     */
    private var gpsElapsedMillis = 0L
    /**
     * Capture time of the newest accepted fix in nanoseconds; updateGps drops any sample older
     * than it.
     */
    private var gpsCapturedNanos = 0L

    /**
     * Volatile, so a write from one thread is visible to any other thread reading the latest
     * coordinates.
     */
    @Volatile
    private var latestGpsLat: Double? = null

    @Volatile
    private var latestGpsLng: Double? = null

    @Volatile
    private var latestGpsHeading: Float? = null
    /**
     * Wakes once the accepted fix has left the freshness window, so health drops even if no new
     * sample arrives.
     */
    private var gpsExpiryJob: Job? = null
    private var gpsReceivedMillis: Long? = null
    /**
     * Elapsed time of the last sendLocation call the socket accepted; updateGps and the ping loop
     * use it to throttle sends.
     */
    private var lastLocationSentMillis: Long? = null
    /**
     * Passed to DriverLocationTiming.needsFreshRequest so one-off fix requests are spaced out.
     */
    private var lastFreshRequestMillis: Long? = null
    /**
     * Non-null while a getCurrentLocation call is outstanding. Its completion listener compares
     * identity, so a cancelled or replaced request leaves state untouched.
     */
    private var currentFixRequest: CancellationTokenSource? = null
    /**
     * Fixes captured before this instant fail isCurrentDriverFix. It starts at service creation,
     * so fixes cached before the service existed are refused.
     */
    private var gpsInvalidatedAtNanos = SystemClock.elapsedRealtimeNanos()
    /**
     * Raised whenever invalidateGps changes what is shown. It is sent with every location and
     * unavailable message and checked against server receipts.
     */
    private var locationEpoch = 0L
    /**
     * Records whether the server has acknowledged a fix for the current epoch; its fresh() check
     * decides serverDispatchReady.
     */
    private val serverLocationProof = DriverServerLocationProof()
    /**
     * Null until the first refresh, so that first read never counts as an environment change.
     */
    private var lastLocationEnvironment: DriverLocationEnvironment? = null
    /**
     * After a failed location request, automatic restarts wait until this elapsed time unless
     * refreshLocationState is called with retry.
     */
    private var nextGpsRetryMillis = 0L
    /**
     * True from a successful onStartCommand until goOffline. GPS restarts and fresh-fix requests
     * only happen while it is set.
     */
    private var trackingRequested = false
    private var locationWatchJob: Job? = null
    private var locationPingJob: Job? = null
    private var notificationJob: Job? = null
    private var locationCallback: LocationCallback? = null
    /**
     * Fires on provider or location-mode changes, so health updates without waiting for the
     * one-second watch loop.
     */
    private val providerChanges = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refreshLocationState()
        }
    }

    /**
     * Lets a component bound in the same process reach the service instance and read uiState.
     */
    inner class LocalBinder : Binder() {
        fun getService(): DriverOnlineService = this@DriverOnlineService
    }

    private val binder = LocalBinder()

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * Offer lifetime in milliseconds, used both for the offer deadline and for its expiry job.
     */
    private val OFFER_TTL_MS = 15_000L

    /**
     * Demo sound may play only while some offer deadline is still ahead and neither an acceptance
     * nor a trip is in progress; demoOfferAudioAllowed receives these three facts.
     */
    private fun demoOfferSoundEligible(): Boolean = demoOfferAudioAllowed(
        this,
        _state.value.offers.any { it.deadlineMs > System.currentTimeMillis() },
        _state.value.pendingAcceptanceTripId != null,
        _state.value.activeTripId != null,
    )

    /**
     * Location counts as usable only with services switched on and permission granted; this gates
     * tracking, sending and accepting.
     */
    private fun locationEnabled(): Boolean {
        val environment = readDriverLocationEnvironment(this)
        return environment.enabled && environment.permitted
    }

    /**
     * Central reconciliation, called each second by the watch loop and from many handlers. It
     * detects environment changes, recomputes locationHealth and serverDispatchReady, starts or
     * stops GPS, asks for a fresh fix, and drops offers if the driver just lost eligibility. With
     * retry it ignores the GPS backoff and, while online, sends the current location.
     */
    fun refreshLocationState(retry: Boolean = false) {
        val environment = readDriverLocationEnvironment(this)
        val previousEnvironment = lastLocationEnvironment
        lastLocationEnvironment = environment
        // Read before any update, so the end of the method can tell whether eligibility was lost
        // during this call.
        val canReceiveOffers = _state.value.canReceiveOffers

        // Any change, such as toggling location services or revoking permission, discards the
        // current fix and moves the invalidation time forward, so only fixes taken afterwards
        // count.
        if (previousEnvironment != null && previousEnvironment != environment) {
            gpsInvalidatedAtNanos = SystemClock.elapsedRealtimeNanos()
            invalidateGps(driverLocationHealth(environment, false))
        }

        val nowElapsedMillis = SystemClock.elapsedRealtime()
        // The range from 0 also rejects negative ages, where the recorded fix time is ahead of the
        // clock.
        val hasCachedGps = _state.value.myLocation != null &&
            (nowElapsedMillis - gpsElapsedMillis) in 0..driverLocationFreshForMs
        // Health reaches READY only if operationalDriverPoint yields a point, either from the
        // manual location or from a cached GPS fix that is still fresh.
        val evidenceHealth = driverLocationHealth(
            environment,
            operationalDriverPoint(
                _state.value.manualLocation,
                _state.value.myLocation?.takeIf { hasCachedGps },
                true,
            ) != null,
        )
        // The server's outside-area report matters only when the local evidence is otherwise good;
        // it then replaces READY and blocks dispatch.
        val outsideServerArea =
            evidenceHealth == DriverLocationHealth.READY &&
                _state.value.serverReportedOutsideArea
        if (outsideServerArea) {
            _state.update {
                it.copy(
                    locationHealth = DriverLocationHealth.OUTSIDE_SERVICE_AREA,
                    serverDispatchReady = false,
                )
            }
        } else {
            // Anything short of READY goes through invalidateGps, which also clears the fix, the
            // proof and the offers, rather than only setting the field.
            if (evidenceHealth != DriverLocationHealth.READY) {
                invalidateGps(evidenceHealth)
            } else {
                // Dispatch readiness needs a confirmed socket plus a server receipt for the
                // current epoch that is newer than the last invalidation.
                _state.update {
                    it.copy(
                        locationHealth = evidenceHealth,
                        serverDispatchReady = it.isOnline &&
                            serverLocationProof.fresh(
                                locationEpoch,
                                SystemClock.elapsedRealtimeNanos(),
                                gpsInvalidatedAtNanos,
                            ),
                    )
                }
            }
        }
        // With location usable, tracking restarts only when it was requested and either retry is
        // set or the failure backoff has passed; startGpsUpdates itself returns when a callback is
        // already registered.
        if (environment.enabled && environment.permitted) {
            if (
                trackingRequested &&
                (
                    retry || SystemClock.elapsedRealtime() >= nextGpsRetryMillis
                )
            ) {
                startGpsUpdates()
            }
        } else {
            // Services off or permission gone: the callback is removed and isGpsTracking cleared.
            stopGpsUpdates()
        }
        if (trackingRequested && environment.enabled && environment.permitted) {
            requestFreshFixIfNeeded()
        }

        if (retry && _state.value.isOnline) {
            sendCurrentLocation()
        }
        // Offers shown while the driver was eligible are removed once this refresh makes the
        // driver ineligible.
        if (canReceiveOffers && !_state.value.canReceiveOffers) clearAllOffers()
        // Marked as a heartbeat, so this once-per-second call is logged only on a change or every
        // 5 s.
        logLocationTiming("watch", heartbeat = true, receipt = null)
    }

    /**
     * Clears the fix, coordinates, heading, accuracy and server proof. The default health is what
     * the environment alone supports, evaluated as if no point existed.
     */
    private fun invalidateGps(
        health: DriverLocationHealth = driverLocationHealth(readDriverLocationEnvironment(this), false),
    ) {
        // A real change means the health differs, a fix was shown or dispatch was ready; a repeat
        // call with nothing to clear skips the epoch bump, the socket message and the log.
        val notificationChanged =
            _state.value.locationHealth != health || _state.value.myLocation != null ||
                _state.value.serverDispatchReady
        gpsExpiryJob?.cancel()
        latestGpsLat = null
        latestGpsLng = null
        latestGpsHeading = null
        gpsAccuracy = null
        serverLocationProof.clear()
        if (notificationChanged) {
            // A new epoch means receipts for packets sent earlier no longer prove a current
            // location.
            locationEpoch += 1
            if (
                health == DriverLocationHealth.SERVICES_OFF ||
                health == DriverLocationHealth.PERMISSION_MISSING
            ) {
                // Samples captured before this moment are no longer trusted.
                gpsInvalidatedAtNanos = SystemClock.elapsedRealtimeNanos()
            }
        }
        _state.update {
            it.copy(myLocation = null, locationHealth = health, serverDispatchReady = false)
        }
        // Offers are dropped on any real change, and on a repeat call too if some remain.
        if (notificationChanged || _state.value.offers.isNotEmpty()) clearAllOffers()
        if (notificationChanged && _state.value.isOnline) {
            // Tells the server, tagged with the new epoch, that this driver has no usable
            // location.
            socket?.sendLocationUnavailable(locationEpoch)
        }
        if (notificationChanged) {
            logLocationTiming("invalidated", heartbeat = false, receipt = null)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from the system and this app.
        ContextCompat.registerReceiver(
            this,
            providerChanges,
            IntentFilter().apply {
                addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
                addAction(LocationManager.MODE_CHANGED_ACTION)
            },
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Seeds lastLocationEnvironment and health before any start command arrives.
        refreshLocationState()
        // Runs each second for the whole service lifetime, catching changes the broadcast may miss
        // and stopping the demo sound once it is no longer allowed.
        locationWatchJob = serviceScope.launch {
            while (isActive) {
                refreshLocationState()
                if (
                    DriverTripSound.demoDriver &&
                    DriverTripSound.socketPlaying &&
                    !demoOfferSoundEligible()
                ) {
                    stopOfferSound()
                }
                delay(1_000)
            }
        }

        // Mirror the live state for diagnostics.
        serviceScope.launch { uiState.collect { diagnosticState.value = it } }

        // Registration can throw; a failure leaves the flag false, and the service then runs
        // without the network callback.
        networkCallbackRegistered = runCatching {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
            true
        }.getOrDefault(false)
    }

    /**
     * ACTION_STOP tears the session down and stops. Otherwise the token from the intent or the
     * session store is attached, the start is checked against login and location, and the service
     * enters the foreground before tracking and connecting. Each refusal sets onlineRejectedMsg
     * and returns START_NOT_STICKY; success returns START_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            goOffline()
            stopForegroundCompat()
            stopSelf()
            return START_NOT_STICKY
        }
        // A restart by the system delivers a null intent, so the stored session token is the
        // fallback.
        intent?.getStringExtra("token")?.let(::attachToken)
        if (token.isBlank()) {
            attachToken(runCatching { SessionStore.loadToken(this) }.getOrNull() ?: "")
        }
        // Same check as in start(), so a start that would be refused returns before
        // startForeground is ever reached.
        if (!driverOnlineStartAllowed(token, readDriverLocationEnvironment(this))) {
            _state.update {
                it.copy(
                    onlineRejectedMsg =
                        "برای آنلاین شدن وارد حساب شوید و مجوز موقعیت را فعال کنید",
                )
            }
            goOffline()
            stopSelf()
            return START_NOT_STICKY
        }
        createChannel()
        // startForeground can throw SecurityException, for example when a permission that the
        // service type needs is missing.
        try {
            startForegroundCompat()
        } catch (_: SecurityException) {
            _state.update {
                it.copy(
                    onlineRejectedMsg =
                        "اپ را باز کنید و مجوز موقعیت را بررسی کنید",
                )
            }
            goOffline()
            stopSelf()
            return START_NOT_STICKY
        }
        // Set before the refresh so refreshLocationState may start GPS and request a fresh fix;
        // the direct startGpsUpdates covers the case where the backoff kept the refresh from
        // starting it.
        trackingRequested = true
        refreshLocationState()
        startGpsUpdates()

        // A repeated start command while a socket exists keeps that socket.
        if (socket == null) {
            _state.update { it.copy(isConnecting = true) }
            connectSocket()
        }
        // keep running until explicitly stopped
        return START_STICKY
    }

    /**
     * Strips "Token " and whitespace, then ignores blank or unchanged values; for example "Token
     * abc " becomes "abc", and a second call with "abc" returns at once. A new token resets trip
     * recovery and the fence, restores any acceptance persisted for that account, and starts
     * polling.
     */
    fun attachToken(nextToken: String) {
        val cleanToken = nextToken.removePrefix("Token ").trim()
        if (cleanToken.isBlank() || cleanToken == token) {
            return
        }
        if (token.isNotBlank()) {
            // A different account: drop everything that belonged to the previous one.
            goOffline()
            // Resets the whole state, including offers, trip and location, to its defaults.
            _state.value = DriverServiceState()
            gpsExpiryJob?.cancel()
            latestGpsLat = null
            latestGpsLng = null
        }
        tripRecoveryJob?.cancel()
        tripRecoveryJob = null
        // With the old recovery job cancelled and a fresh fence, replies for the previous account
        // cannot be applied.
        tripFence = DriverTripRecoveryFence()
        token = cleanToken
        // acceptanceSyncing stays true until recovery confirms what became of the restored
        // acceptance.
        _state.update {
            it.copy(
                pendingAcceptanceTripId =
                    runCatching { DriverPendingAcceptanceStore.load(this, cleanToken) }.getOrNull(),
                acceptanceSyncing = true,
            )
        }
        startTripRecoveryLoop()
        recoverTripAfterConnection()
        // The manual location override is not carried over to the newly attached account.
        _state.update { it.copy(manualLocation = null) }
    }

    // Accepts a GPS fix only if it is current, newer than the last one and
    // accurate enough.
    fun updateGps(
        lat: Double,
        lng: Double,
        heading: Float?,
        fixElapsedNanos: Long,
        accuracy: Float,
    ) {
        val environment = readDriverLocationEnvironment(this)
        // A changed environment is reconciled before the sample is judged, so a stale invalidation
        // time is not used.
        if (environment != lastLocationEnvironment) {
            refreshLocationState()
        }
        if (!locationEnabled()) {
            refreshLocationState()
            return
        }
        // Samples failing isCurrentDriverFix, or older than the newest accepted fix, are dropped
        // without a refresh. A sample with an equal timestamp passes and replaces the coordinates.
        if (
            !isCurrentDriverFix(
                fixElapsedNanos,
                SystemClock.elapsedRealtimeNanos(),
                gpsInvalidatedAtNanos,
            ) || fixElapsedNanos < gpsCapturedNanos
        ) {
            return
        }
        // Callers pass NaN for a fix without accuracy, and isUsableAccuracy judges that value like
        // any other; a rejected sample triggers a refresh so health reflects it.
        if (!isUsableAccuracy(accuracy) || !areValidCoordinates(lat, lng)) {
            refreshLocationState()
            logLocationTiming("sample_rejected", heartbeat = false, receipt = null)
            return
        }

        gpsAccuracy = accuracy
        // Computed before the fields are overwritten: advancedSample compares with the previous
        // capture time, and hasCurrentTimedFix tells whether a fresh fix existed before this one.
        val advancedSample = fixElapsedNanos > gpsCapturedNanos
        val hasCurrentTimedFix = latestGpsLat != null &&
            SystemClock.elapsedRealtime() - gpsElapsedMillis <= driverLocationFreshForMs
        latestGpsLat = lat
        latestGpsLng = lng
        latestGpsHeading = heading
        // Nanoseconds to milliseconds; for example 123_456_789_000 ns becomes 123_456 ms.
        gpsElapsedMillis = fixElapsedNanos / 1_000_000
        gpsCapturedNanos = fixElapsedNanos
        gpsReceivedMillis = SystemClock.elapsedRealtime()
        // A newer sample under 15 s old makes the outstanding one-off request unnecessary, so it
        // is cancelled.
        if (advancedSample && SystemClock.elapsedRealtime() - gpsElapsedMillis < 15_000) {
            currentFixRequest?.cancel()
            currentFixRequest = null
        }
        _state.update {
            it.copy(
                myLocation = MapPoint(lat, lng, "موقعیت من", heading = heading),
                locationHealth = DriverLocationHealth.READY,
                serverDispatchReady = it.isOnline &&
                    serverLocationProof.fresh(
                        locationEpoch,
                        SystemClock.elapsedRealtimeNanos(),
                        gpsInvalidatedAtNanos,
                    ),
            )
        }
        // Captured so the expiry job can tell whether a newer fix replaced this one before it
        // fired.
        val freshnessMillis = gpsElapsedMillis
        gpsExpiryJob?.cancel()
        gpsExpiryJob = serviceScope.launch {
            // Re-evaluate once this fix is older than the freshness window.
            delay((freshnessMillis + driverLocationFreshForMs + 1 - SystemClock.elapsedRealtime()).coerceAtLeast(0))
            // Skips the refresh when a later fix has already moved gpsElapsedMillis.
            if (gpsElapsedMillis == freshnessMillis) refreshLocationState()
        }

        if (_state.value.isOnline) {
            // A first fix goes out at once; later ones at most every 2 s.
            if (!hasCurrentTimedFix) {
                sendCurrentLocation()
            } else if (advancedSample) {
                val lastSent = lastLocationSentMillis
                // Repeats with an equal timestamp are never resent. Example: last send at 9_000 ms
                // gives no send at 10_500, and a send at 11_000, since the difference then reaches
                // 2_000.
                if (lastSent == null ||
                    SystemClock.elapsedRealtime() - lastSent >= 2_000
                ) {
                    sendCurrentLocation()
                }
            }
        }
        logLocationTiming("sample_accepted", heartbeat = false, receipt = null)
    }

    /**
     * Registers one continuous high-accuracy callback and returns when one already exists or
     * location is unusable. A failure, whether a SecurityException thrown at once or a failed task
     * later, removes tracking, invalidates the fix and sets a 5 s backoff.
     */
    private fun startGpsUpdates() {
        if (locationCallback != null || !locationEnabled()) return
        val callback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // Only the newest location of each batch is used.
                val location = locationResult.lastLocation ?: return
                updateGps(
                    location.latitude,
                    location.longitude,
                    if (location.hasBearing()) location.bearing else null,
                    location.elapsedRealtimeNanos,
                    if (location.hasAccuracy()) {
                        location.accuracy
                    } else {
                        Float.NaN
                    },
                )
            }

            override fun onLocationAvailability(availability: LocationAvailability) {
                providerAvailable = availability.isLocationAvailable
            }
        }
        // Stored before the request, so the failure listener can check that it is still the
        // current callback.
        locationCallback = callback
        _state.update { it.copy(isGpsTracking = locationEnabled()) }
        try {
            // 5 s desired interval, at most one update every 2 s, no distance filter, and no
            // cached or batched results.
            val updates = LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY,
                5_000L,
            )
                .setMinUpdateIntervalMillis(2_000L)
                .setMinUpdateDistanceMeters(0f)
                .setMaxUpdateAgeMillis(0)
                .setMaxUpdateDelayMillis(0)
                .setWaitForAccurateLocation(false)
                .build()
            fusedLocationClient.requestLocationUpdates(
                updates,
                callback,
                Looper.getMainLooper(),
            ).addOnFailureListener {
                // A failure from a callback that a later start already replaced must not tear down
                // the newer one.
                if (locationCallback === callback) {
                    stopGpsUpdates()
                    invalidateGps()
                    nextGpsRetryMillis = SystemClock.elapsedRealtime() + 5_000
                }
            }
        } catch (_: SecurityException) {
            stopGpsUpdates()
            invalidateGps()
            nextGpsRetryMillis = SystemClock.elapsedRealtime() + 5_000
        }
    }

    /**
     * Cancels any one-off fix request as well as the continuous updates; with nothing registered
     * it only resets isGpsTracking.
     */
    private fun stopGpsUpdates() {
        currentFixRequest?.cancel()
        currentFixRequest = null
        locationCallback?.let(fusedLocationClient::removeLocationUpdates)
        locationCallback = null
        _state.update { it.copy(isGpsTracking = false) }
    }

    /**
     * Sends the point chosen by dispatchDriverPoint, either the manual location or a fresh GPS
     * fix, with fix age, accuracy, capture time and epoch. Without a point the server is told the
     * location is unavailable. lastLocationSentMillis moves only when sendLocation reports the
     * packet was queued.
     */
    private fun sendCurrentLocation() {
        if (!locationEnabled()) {
            refreshLocationState()
            return
        }
        val gps = _state.value.myLocation?.takeIf {
            // The range rejects both fixes older than the window and negative ages.
            SystemClock.elapsedRealtime() - gpsElapsedMillis in 0..driverLocationFreshForMs
        }
        val locationSource = dispatchDriverPoint(
            _state.value.manualLocation,
            gps,
            locationEnabled(),
            true,
        )
        if (locationSource == null) {
            socket?.sendLocationUnavailable(locationEpoch)
            return
        }
        if (
            socket?.sendLocation(
                locationSource.lat,
                locationSource.lng,
                locationSource.heading,
                "gps",
                (SystemClock.elapsedRealtime() - gpsElapsedMillis) / 1000.0,
                gpsAccuracy,
                gpsCapturedNanos,
                locationEpoch,
            ) == true
        ) {
            lastLocationSentMillis = SystemClock.elapsedRealtime()
            logLocationTiming("location_enqueued", heartbeat = false, receipt = null)
        }
    }

    // Asks for a one-off high-accuracy fix when the cached one is too old.
    private fun requestFreshFixIfNeeded() {
        // At most one request is outstanding, and none is made while tracking is off or location
        // is unusable.
        if (currentFixRequest != null || !trackingRequested || !locationEnabled()) {
            return
        }
        val nowElapsedMillis = SystemClock.elapsedRealtime()
        // Null when no fix is shown, so needsFreshRequest sees there is no cached fix.
        val cachedFixMillis = gpsElapsedMillis.takeIf { _state.value.myLocation != null }
        if (
            !DriverLocationTiming.needsFreshRequest(
                nowElapsedMillis,
                cachedFixMillis,
                lastFreshRequestMillis,
            )
        ) {
            return
        }

        // The token source is both the cancel handle and the identity checked by the completion
        // listener.
        val cancellation = CancellationTokenSource()
        currentFixRequest = cancellation
        lastFreshRequestMillis = nowElapsedMillis
        logLocationTiming("fresh_request_started", heartbeat = false, receipt = null)
        try {
            val request = CurrentLocationRequest.Builder()
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .setMaxUpdateAgeMillis(0)
                .setDurationMillis(8_000L)
                .build()
            fusedLocationClient.getCurrentLocation(request, cancellation.token)
                .addOnCompleteListener { task ->
                    if (currentFixRequest !== cancellation) return@addOnCompleteListener
                    currentFixRequest = null
                    val location = if (task.isSuccessful) task.result else null
                    if (location != null) {
                        updateGps(
                            location.latitude,
                            location.longitude,
                            if (location.hasBearing()) location.bearing else null,
                            location.elapsedRealtimeNanos,
                            if (location.hasAccuracy()) {
                                location.accuracy
                            } else {
                                Float.NaN
                            },
                        )
                    }
                    logLocationTiming(
                        if (location == null) {
                            "fresh_request_empty"
                        } else {
                            "fresh_request_result"
                        },
                        heartbeat = false,
                        receipt = null,
                    )
                }
        } catch (_: SecurityException) {
            // Permission can be lost between the earlier check and this call; tracking is then
            // torn down.
            currentFixRequest = null
            invalidateGps()
            stopGpsUpdates()
        }
    }

    /**
     * Called when the socket announces a new location session. Earlier receipts no longer count,
     * so readiness and the outside-area flag are cleared along with the offers.
     */
    internal fun beginLocationSession(session: String) {
        serverLocationProof.reset(session)
        _state.update {
            it.copy(serverDispatchReady = false, serverReportedOutsideArea = false)
        }
        clearAllOffers()
        logLocationTiming("location_session_reset", heartbeat = false, receipt = null)
    }

    /**
     * Refreshes first so the epoch and invalidation time are current, then lets
     * serverLocationProof accept or reject the receipt. An accepted receipt updates the
     * outside-area flag and readiness; a rejected one is only logged.
     */
    internal fun receiveLocationReceipt(receipt: DriverLocationReceipt) {
        refreshLocationState()
        if (
            serverLocationProof.receive(
                receipt,
                locationEpoch,
                SystemClock.elapsedRealtimeNanos(),
                gpsInvalidatedAtNanos,
            )
        ) {
            _state.update {
                it.copy(
                    serverReportedOutsideArea =
                        driverOutsideAreaAfterReceipt(
                            it.serverReportedOutsideArea,
                            receipt,
                        ),
                )
            }
            // This second refresh applies the new proof and area flag to locationHealth and
            // serverDispatchReady.
            refreshLocationState()
            if (!_state.value.canReceiveOffers) clearAllOffers()
            logLocationTiming("receipt_applied", heartbeat = false, receipt = receipt)
        } else {
            logLocationTiming("receipt_ignored", heartbeat = false, receipt = receipt)
        }
    }

    /**
     * Writes one JSON line under its tag, and only when debug logging is enabled for that tag;
     * otherwise it returns before any work.
     */
    private fun logLocationTiming(
        event: String,
        heartbeat: Boolean = false,
        receipt: DriverLocationReceipt? = null,
    ) {
        if (!Log.isLoggable("PelnenexGpsTiming", Log.DEBUG)) return
        val state = _state.value
        val environment = readDriverLocationEnvironment(this)
        val now = SystemClock.elapsedRealtime()
        // Joined key of the fields that matter for throttling, for example
        // "true:true:READY:false:false:false".
        val diagnosticState = listOf(
            environment.enabled,
            environment.permitted,
            state.locationHealth,
            state.serverDispatchReady,
            state.canReceiveOffers,
            currentFixRequest != null,
        ).joinToString(":")
        // Heartbeats are only logged on a change or every 5 s.
        if (
            heartbeat &&
            diagnosticState == lastDiagnosticState &&
            now - lastDiagnosticMillis < 5_000
        ) {
            return
        }
        lastDiagnosticState = diagnosticState
        lastDiagnosticMillis = now
        val json = JSONObject()
            .put("event", event)
            .put("wall_ms", System.currentTimeMillis())
            .put("elapsed_ms", now)
            .put("gps_enabled", environment.enabled)
            .put("permission", environment.permitted)
            .put(
                "precise_permission",
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                ) == PackageManager.PERMISSION_GRANTED,
            )
            .put(
                "provider_hint",
                providerAvailable ?: JSONObject.NULL,
            )
            .put("sample_age_ms", gpsElapsedMillis.takeIf { it > 0 }?.let { now - it } ?: JSONObject.NULL)
            .put("accepted_sample_received_ms", gpsReceivedMillis ?: JSONObject.NULL)
            .put("last_socket_enqueue_ms", lastLocationSentMillis ?: JSONObject.NULL)
            .put("ack_received_ms", serverLocationProof.receivedMillis ?: JSONObject.NULL)
            .put("local_health", state.locationHealth.name)
            .put("connected", state.isOnline)
            .put("server_location_confirmed", state.serverDispatchReady)
            .put("eligible", state.canReceiveOffers)
            .put("active_trip", state.activeTripId != null)
            .put("acquiring", currentFixRequest != null)
        receipt?.let {
            json
                .put("packet_id", it.transmission.id)
                .put("packet_fix_age_ms", now - it.transmission.fixNanos / 1_000_000)
                .put("packet_enqueue_ms", it.transmission.sentMillis)
                .put("packet_ack_ms", it.receivedMillis)
                .put("correlated_ack", it.correlated)
                .put("receipt_decision", serverLocationProof.lastDecision)
        }
        Log.d("PelnenexGpsTiming", json.toString())
    }

    /**
     * Ignores invalid coordinates and calls without a session. The pin is saved under the current
     * token and sent to the server at once.
     */
    fun setManualLocation(lat: Double, lng: Double) {
        if (!areValidCoordinates(lat, lng) || token.isBlank()) {
            return
        }
        val point = MapPoint(
            lat,
            lng,
            "موقعیت اصلاح\u200cشده",
            PinKind.DRIVER,
        )
        DriverLocationStore.save(this, token, point)
        _state.update { it.copy(manualLocation = point) }
        sendCurrentLocation()
    }

    fun clearManualLocation() {
        // Saving null removes the stored pin for this token.
        DriverLocationStore.save(this, token, null)
        _state.update { it.copy(manualLocation = null) }
        sendCurrentLocation()
    }

    // One-tap accept: the pending acceptance is stored first, then sent.
    fun acceptOffer(tripId: Int) {
        // Checks eligibility, that no acceptance or trip is in progress and the offer exists, and
        // that a dispatch point is available. It then marks the trip pending, persists it for this
        // token off the main thread, and only after a successful save sends the location and the
        // accept message.
        refreshLocationState()
        if (!_state.value.canReceiveOffers) {
            sendCurrentLocation()
            return
        }
        if (
            _state.value.pendingAcceptanceTripId != null ||
            _state.value.activeTripId != null ||
            _state.value.offers.none { it.tripId == tripId }
        ) {
            return
        }
        val acceptedGps = _state.value.myLocation?.takeIf {
            SystemClock.elapsedRealtime() - gpsElapsedMillis <= driverLocationFreshForMs
        }
        if (
            dispatchDriverPoint(
                _state.value.manualLocation,
                acceptedGps,
                locationEnabled(),
                true,
            ) == null
        ) {
            sendCurrentLocation()
            _state.update {
                it.copy(
                    tripActionError = "GPS و موقعیت معتبر را فعال کنید و دوباره تلاش کنید.",
                )
            }
            return
        }
        val acceptedSession = token
        // Bumps the fence, so recovery replies requested before this local change are discarded.
        tripFence.changed()
        _state.update {
            it.copy(pendingAcceptanceTripId = tripId, acceptanceSyncing = false, tripActionError = null)
        }
        if (DriverTripSound.demoDriver) stopOfferSound()
        acceptJob = serviceScope.launch {
            val saved = withContext(Dispatchers.IO) {
                DriverPendingAcceptanceStore.save(
                    applicationContext,
                    acceptedSession,
                    tripId,
                )
            }
            // During the IO save the account or the pending trip may have changed; the job then
            // does nothing more.
            if (token != acceptedSession || _state.value.pendingAcceptanceTripId != tripId) {
                return@launch
            }
            // Without a persisted record the accept is rolled back and never sent.
            if (!saved) {
                finishPendingAcceptance()
                _state.update {
                    it.copy(tripActionError = "ذخیره وضعیت پذیرش ممکن نشد؛ درخواست ارسال نشد.")
                }
                return@launch
            }
            sendCurrentLocation()
            val sent = socket?.acceptOffer(tripId) == true
            if (!sent) {
                finishPendingAcceptance()
                _state.update {
                    it.copy(tripActionError = "ارتباط برقرار نیست؛ پذیرش ارسال نشد.")
                }
            }
            // Recovery confirms the outcome, whether the accept was sent or rolled back.
            recoverTripAfterConnection()
        }
    }

    /**
     * Undoes a pending acceptance: the socket is told the offer is resolved, the stored record is
     * deleted and the fence is bumped. Returns early when nothing is pending. Demo drivers get
     * their offer loop restarted, and the loop's own eligibility check decides whether it plays.
     */
    private fun finishPendingAcceptance() {
        val pendingTripId = _state.value.pendingAcceptanceTripId ?: return
        socket?.resolveOffer(pendingTripId)
        DriverPendingAcceptanceStore.clear(this, token)
        tripFence.changed()
        _state.update { it.copy(pendingAcceptanceTripId = null, acceptanceSyncing = false) }
        if (DriverTripSound.demoDriver) startOfferSound()
    }

    fun rejectOffer(tripId: Int) {
        // An offer already marked as accepted cannot be rejected locally.
        if (_state.value.pendingAcceptanceTripId != tripId) removeOffer(tripId)
    }

    private fun addOffer(offer: TripOffer) {
        // Refreshes location first so an ineligible driver never sees the offer. A repeated trip
        // id replaces the older copy, moves it to the end of the list, and gives it a new deadline
        // and expiry job.
        refreshLocationState()
        if (!_state.value.canReceiveOffers) return
        // One fixed offer lifetime for every trip type.
        val stamped = offer.copy(
            deadlineMs = System.currentTimeMillis() + OFFER_TTL_MS,
        )
        _state.update { state ->
            state.copy(offers = state.offers.filter { it.tripId != offer.tripId } + stamped)
        }
        if (DriverTripSound.demoDriver) dismissTripOfferNotification()
        showTripOfferNotification(stamped)
        startOfferSound()

        // Cancels a running expiry for the same trip before replacing it.
        offerExpiryJobs[offer.tripId]?.cancel()
        offerExpiryJobs[offer.tripId] = serviceScope.launch {
            delay(OFFER_TTL_MS)
            removeOffer(offer.tripId)
        }
    }

    private fun removeOffer(tripId: Int) {
        // An unknown id changes nothing in the list but still re-posts the newest notification, or
        // stops the sound when no offers remain.
        offerExpiryJobs.remove(tripId)?.cancel()
        _state.update { state -> state.copy(offers = state.offers.filterNot { it.tripId == tripId }) }
        // The newest remaining offer owns the shade notification.
        val newest = _state.value.offers.lastOrNull()
        if (newest == null) {
            stopOfferSound()
            dismissTripOfferNotification()
        } else {
            showTripOfferNotification(newest)
        }
    }

    private fun clearAllOffers() {
        // Every expiry job is cancelled before the list is emptied, so none fires later against
        // it.
        offerExpiryJobs.values.forEach { it.cancel() }
        offerExpiryJobs.clear()
        _state.update { it.copy(offers = emptyList()) }
        stopOfferSound()
        dismissTripOfferNotification()
    }

    /**
     * The non-demo path plays a looping raw ringtone only in normal ringer mode and only when no
     * player exists yet. Any failure releases the partly built player and clears the playing flag.
     */
    private fun startOfferSound() {
        if (DriverTripSound.demoDriver) {
            demoOfferLoop.start()
            return
        }
        if (offerPlayer != null) return
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        if (audioManager.ringerMode != AudioManager.RINGER_MODE_NORMAL) return
        var candidate: MediaPlayer? = null
        try {
            val player = MediaPlayer()
            candidate = player
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            resources.openRawResourceFd(R.raw.trip_offer_ring).use { fd ->
                player.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
            }
            player.isLooping = true
            // Returning true marks the error as handled; only the current player is stopped, so an
            // error from an older player cannot cut the newest ring.
            player.setOnErrorListener { failed, what, extra ->
                Log.w("PelnenexTripSound", "Playback failed: $what/$extra")
                if (offerPlayer === failed) stopOfferSound()
                true
            }
            player.prepare()
            // Assigned before start, so the error listener can compare identity.
            offerPlayer = player
            player.start()
            DriverTripSound.socketPlaying = true
        } catch (caught: Exception) {
            Log.w("PelnenexTripSound", "Could not start trip sound", caught)
            offerPlayer = null
            DriverTripSound.socketPlaying = false
            candidate?.release()
        }
    }

    private fun stopOfferSound() {
        if (DriverTripSound.demoDriver) {
            demoOfferLoop.stop()
            return
        }
        DriverTripSound.socketPlaying = false
        val player = offerPlayer ?: return
        offerPlayer = null
        // Releasing the player also ends its playback.
        player.release()
    }

    /**
     * False when offline or when the socket does not queue the message.
     */
    fun sendChatMessage(text: String): Boolean = socket?.sendChatMessage(text) == true

    fun markChatRead() {
        _state.update { it.copy(hasUnreadChat = false) }
    }

    fun dismissOnlineRejected() {
        _state.update { it.copy(onlineRejectedMsg = null) }
    }

    fun dismissTripActionError() {
        _state.update { it.copy(tripActionError = null) }
    }

    fun skipRating() {
        _state.update { it.copy(pendingRatingTripId = null) }
    }

    fun clearPendingRating() {
        _state.update { it.copy(pendingRatingTripId = null) }
    }

    // Re-establishes an already-accepted trip without replacing a different
    // active one.
    fun restoreActiveTrip(
        tripId: Int,
        status: String,
        info: TripOffer,
        history: List<ChatMessage>,
    ) = applyConfirmedActiveTrip(tripId, status, info, history, replaceCurrent = false)

    /**
     * Applies a server-confirmed trip only when the fence allows that id and the status is
     * accepted, arrived or started. A different active trip is replaced only with replaceCurrent,
     * and the old one is retired in the fence. Chat is merged only for the same trip. Afterwards
     * offers are cleared, the socket joins the trip, and any pending acceptance is finished.
     */
    private fun applyConfirmedActiveTrip(
        tripId: Int,
        status: String,
        info: TripOffer,
        messages: List<ChatMessage>,
        replaceCurrent: Boolean,
    ) {
        if (
            !tripFence.mayRestore(tripId) ||
            status !in setOf("accepted", "arrived", "started")
        ) return
        val previous = _state.value
        if (previous.activeTripId != null && previous.activeTripId != tripId) {
            if (!replaceCurrent) return
            tripFence.retire(previous.activeTripId)
        }
        // Never move the same trip back to an earlier status.
        if (
            previous.activeTripId == tripId &&
            previous.activeTripStatus != status &&
            !isForwardDriverStatus(previous.activeTripStatus, status)
        ) return
        // Only a real change bumps the revision, so a repeated identical restore does not void
        // in-flight recovery.
        if (previous.activeTripId != tripId || previous.activeTripStatus != status) {
            tripFence.changed()
        }
        _state.update { state ->
            val sameTrip = state.activeTripId == tripId
            state.copy(
                activeTripId = tripId,
                activeTripStatus = status,
                activeTripInfo = info,
                chatMessages = mergeChatMessages(
                    if (sameTrip) state.chatMessages else emptyList(),
                    messages,
                ),
            )
        }
        clearAllOffers()
        socket?.joinTrip(tripId)
        finishPendingAcceptance()
    }

    fun refreshTripRecovery() {
        // Marks the trip state as not recovered when app updates are enabled, then starts
        // recovery, which returns at once if a run is already active.
        if (appUpdatesEnabled()) {
            _state.update { it.copy(tripStateRecovered = false) }
        }
        recoverTripAfterConnection()
    }

    fun setChatHistory(messages: List<ChatMessage>) {
        // Merging keeps existing messages instead of replacing them with the history.
        _state.update { state -> state.copy(chatMessages = mergeChatMessages(state.chatMessages, messages)) }
    }

    // Advances the accepted trip one leg; the server confirms each step.
    fun advanceTripStage(pickupCode: String? = null) {
        // A second tap is ignored until the first action is confirmed or refused.
        if (_state.value.actionPending) return
        val tripId = _state.value.activeTripId ?: return
        val status = _state.value.activeTripStatus ?: return
        // The current status picks the server action: accepted sends "arrived", arrived sends
        // "start_trip", started sends "complete_trip"; any other status does nothing.
        val action = when (status) {
            "accepted" -> "arrived"
            "arrived" -> "start_trip"
            "started" -> "complete_trip"
            else -> return
        }
        // The socket is asked only while online; false from either check shows the error without
        // setting actionPending.
        if (
            !_state.value.isOnline ||
            socket?.sendTripAction(action, pickupCode) != true
        ) {
            _state.update {
                it.copy(
                    tripActionError = "اتصال برقرار نیست؛ وضعیت سفر تغییر نکرد. دوباره تلاش کنید",
                )
            }
            return
        }
        val tripSession = token
        _state.update { it.copy(actionPending = true, tripActionError = null) }
        actionJob?.cancel()
        // Unblock the button once the server confirms the next stage or no confirmation arrives. A
        // socket status update cancels this check.
        actionJob = serviceScope.launch { advanceTripStage(status, tripSession, tripId) }
    }

    /**
     * Applies the server-confirmed stage; actionPending is cleared in finally, even when this throws, if the
     * session and trip still match.
     */
    private suspend fun advanceTripStage(previous: String, auth: String, tripId: Int) {
        try {
            // awaitTripStatusChange gets the old status and a fetcher for the trip from the API;
            // "completed" queues a rating, null keeps the stage and shows an error.
            when (val confirmed = awaitTripStatusChange(previous, confirmedTripStatus(auth, tripId))) {
                "completed" -> {
                    _state.update { it.copy(pendingRatingTripId = tripId) }
                    clearActiveTrip()
                }
                null -> _state.update { it.copy(tripActionError = "\u062A\u0623\u06CC\u06CC\u062F \u0645\u0631\u062D\u0644\u0647 \u0627\u0632 \u0633\u0631\u0648\u0631 \u062F\u0631\u06CC\u0627\u0641\u062A \u0646\u0634\u062F\u061B \u0648\u0636\u0639\u06CC\u062A \u0633\u0641\u0631 \u0631\u0627 \u0628\u0631\u0631\u0633\u06CC \u0648 \u062F\u0648\u0628\u0627\u0631\u0647 \u062A\u0644\u0627\u0634 \u06A9\u0646\u06CC\u062F") }
                else -> if (isTerminalTripStatus(confirmed)) {
                    clearActiveTrip()
                    showCancelNotice()
                } else {
                    tripFence.changed()
                    _state.update { it.copy(activeTripStatus = confirmed) }
                }
            }
        } finally {
            // Release actionPending only while the same session still shows this trip (or none)
            if (token == auth &&
                (_state.value.activeTripId == tripId || _state.value.activeTripId == null)
            ) {
                _state.update { it.copy(actionPending = false) }
            }
        }
    }

    /**
     * Returns a lambda, so each call fetches again; network failures and empty bodies both yield
     * null.
     */
    private fun confirmedTripStatus(auth: String, tripId: Int): suspend () -> String? = {
        runCatching { trips.getTrip("Token $auth", tripId).body()?.status }.getOrNull()
    }

    // Leaves the trip only if it is still the one that was cancelled.
    fun leaveTripAfterCancel(expectedTripId: Int) {
        // Ignored when another trip has become active since the cancellation.
        if (_state.value.activeTripId != expectedTripId) return
        clearActiveTrip()
    }

    /**
     * Retires the trip in the fence so recovery cannot restore it, tells the server to leave, and
     * clears the trip, chat and unread flag.
     */
    private fun clearActiveTrip() {
        val tripId = _state.value.activeTripId
        if (tripId != null) {
            tripFence.retire(tripId)
        }
        socket?.sendTripAction("leave_trip")
        _state.update { it.copy(actionPending = false) }
        socket?.forgetTrip()
        _state.update {
            it.copy(
                activeTripId = null,
                activeTripStatus = null,
                activeTripInfo = null,
                chatMessages = emptyList(),
                hasUnreadChat = false,
            )
        }
    }

    /**
     * Builds a DriverSocket with positional callbacks in the order its constructor takes them,
     * then connects. Does nothing without a token. The short comment above each lambda names the
     * socket event it handles.
     */
    private fun connectSocket(socketUrl: String = "${ApiClient.wsBaseUrl}ws/driver/") {
        if (token.isBlank()) return
        val created = DriverSocket(
            token,
            // new offer
            ::addOffer,
            // acceptance answered by the server
            { _, acceptedTripId ->
                if (_state.value.pendingAcceptanceTripId == acceptedTripId) {
                    tripFence.changed()
                    recoverTripAfterConnection()
                }
            },
            // session confirmed or lost
            { confirmed ->
                serverLocationProof.clear()
                notificationConfirmed = confirmed
                _state.update {
                    it.copy(isOnline = confirmed, isConnecting = false, serverDispatchReady = false)
                }
                // On confirmation: clear reconnecting, recover trips, send location at once and
                // start periodic pings. On loss: stop pings but still try recovery over HTTP.
                if (confirmed) {
                    _state.update { it.copy(isReconnecting = false) }
                    recoverTripAfterConnection()
                    sendCurrentLocation()
                    startLocationPing()
                } else {
                    stopLocationPing()
                    recoverTripAfterConnection()
                }
            },
            // active trip cancelled
            {
                clearActiveTrip()
                clearAllOffers()
                showCancelNotice()
            },
            // offer withdrawn
            { tripId -> removeOffer(tripId) },
            // going online rejected
            { message ->
                _state.update { it.copy(isOnline = false, onlineRejectedMsg = message) }
                goOffline()
                stopForegroundCompat()
                stopSelf()
            },
            // trip action refused
            { _, message ->
                actionJob?.cancel()
                _state.update { it.copy(actionPending = false) }
                _state.update { it.copy(tripActionError = message) }
            },
            // chat message
            { message ->
                _state.update { state ->
                    state.copy(chatMessages = mergeChatMessages(state.chatMessages, listOf(message)))
                }
                // Only messages from someone other than the driver mark the chat unread.
                if (message.senderRole != "driver") {
                    _state.update { it.copy(hasUnreadChat = true) }
                }
            },
            // payment method changed
            { method ->
                tripFence.changed()
                _state.update { state ->
                    state.copy(activeTripInfo = state.activeTripInfo?.copy(paymentMethod = method))
                }
            },
            // connection dropped
            {
                // isOnline is left as it is; only readiness and the reconnecting flag change until
                // the session callback reports.
                _state.update { it.copy(isReconnecting = true, serverDispatchReady = false) }
            },
            // trip status update
            { tripId, status ->
                if (
                    _state.value.activeTripId == tripId &&
                    (status.startsWith("cancelled") ||
                        isForwardDriverStatus(_state.value.activeTripStatus, status))
                ) {
                    tripFence.changed()
                    // A status pushed by the server supersedes the pending wait in
                    // advanceTripStage.
                    actionJob?.cancel()
                    actionJob = null
                    _state.update { it.copy(actionPending = false, tripActionError = null) }
                    if (status.startsWith("cancelled")) {
                        clearActiveTrip()
                        removeOffer(tripId)
                        showCancelNotice()
                    } else if (status == "completed") {
                        _state.update { it.copy(pendingRatingTripId = tripId) }
                        clearActiveTrip()
                    } else {
                        _state.update { it.copy(activeTripStatus = status) }
                    }
                }
            },
            socketUrl,
            onLocationReceipt = { receipt ->
                receiveLocationReceipt(receipt)
            },
            onLocationSession = { session ->
                beginLocationSession(session)
            },
        )
        socket = created
        created.connect()
    }

    // Polls the trip state: every 10 s while idle, every 2 s while an offer
    // or assignment is open.
    private fun startTripRecoveryLoop() {
        // Restarting cancels the previous loop; the loop also ends once the token changes.
        tripSyncJob?.cancel()
        val tripSession = token
        tripSyncJob = serviceScope.launch {
            while (isActive && token == tripSession) {
                // The interval is read each pass, so a new acceptance switches to 2 s polling only
                // after the current wait ends.
                delay(
                    if (_state.value.pendingAcceptanceTripId == null && _state.value.activeTripId == null) {
                        10_000L
                    } else {
                        2_000L
                    },
                )
                recoverTripAfterConnection()
            }
        }
    }

    // Asks the server for the active trip and the pending acceptance; replies
    // that arrive after a local trip change are discarded via the fence.
    private fun recoverTripAfterConnection() {
        // At most one recovery job runs; a call while one is active returns, and the job stops
        // once the token changes.
        if (token.isBlank()) return
        if (tripRecoveryJob?.isActive == true) return
        val session = token
        tripRecoveryJob = serviceScope.launch {
            var attempt = 0
            while (isActive && token == session) {
                // Revision taken before the request; if a local trip change happens meanwhile, the
                // reply is dropped and the loop asks again.
                val generation = tripFence.revision
                try {
                    val outcome = trips.getDriverActiveTrip("Token $session")
                    if (token != session || !isActive) return@launch
                    // Continues without delay, so a stale reply leads straight to a new request.
                    if (!tripFence.current(generation)) continue
                    if (!outcome.isSuccessful) {
                        if (appUpdatesEnabled()) {
                            _state.update { it.copy(tripStateRecovered = false) }
                        }
                        _state.update { it.copy(acceptanceSyncing = it.pendingAcceptanceTripId != null) }
                        // shouldRetryTripRecovery decides which HTTP codes are retried; any other
                        // code ends the job.
                        if (!shouldRetryTripRecovery(outcome.code())) return@launch
                        // Backoff 1, 2, 4, then 5 s: attempt 0 waits 1_000 ms, attempt 2 waits
                        // 4_000, attempt 3 waits min(5_000, 8_000) = 5_000, and later attempts
                        // stay at 5_000.
                        delay(minOf(5_000L, 1_000L shl attempt.coerceAtMost(3)))
                        attempt += 1
                        continue
                    }
                    val response = outcome.body()
                    if (response == null) {
                        if (appUpdatesEnabled()) {
                            _state.update { it.copy(tripStateRecovered = false) }
                        }
                        return@launch
                    }
                    if (response.active) {
                        if (appUpdatesEnabled()) {
                            _state.update { it.copy(tripStateRecovered = false) }
                        }
                        // A missing or non-positive trip id, or a missing status, ends the job
                        // without changing state.
                        val tripId = response.trip_id?.takeIf { it > 0 } ?: return@launch
                        val status = response.status ?: return@launch
                        // Missing fields fall back to zero, empty text, "cash" payment, "app"
                        // source and a required pickup code.
                        val info = TripOffer(
                            tripId = tripId,
                            fare = response.fare ?: 0.0,
                            originLat = response.origin_lat ?: 0.0,
                            originLng = response.origin_lng ?: 0.0,
                            destLat = response.dest_lat ?: 0.0,
                            destLng = response.dest_lng ?: 0.0,
                            distanceKm = response.distance_km ?: 0.0,
                            originAddress = response.origin_address.orEmpty(),
                            destAddress = response.dest_address.orEmpty(),
                            passengerName = response.passenger_name.orEmpty(),
                            paymentMethod = response.payment_method ?: "cash",
                            cargo = response.cargo,
                            pickupCodeRequired = response.pickup_code_required ?: true,
                            source = response.source ?: "app",
                        )
                        // replaceCurrent is true, so the server's trip wins over a different local
                        // one.
                        applyConfirmedActiveTrip(
                            tripId,
                            status,
                            info,
                            emptyList(),
                            true,
                        )
                        if (appUpdatesEnabled()) {
                            _state.update { it.copy(tripStateRecovered = true) }
                        }
                        // Chat history is applied only if the same session and trip are still
                        // current after the request.
                        val history = trips.getTripMessages("Token $session", tripId)
                        if (
                            history.isSuccessful &&
                            token == session &&
                            _state.value.activeTripId == tripId
                        ) {
                            setChatHistory(history.body() ?: emptyList())
                        }
                        return@launch
                    }
                    if (appUpdatesEnabled()) {
                        _state.update { it.copy(tripStateRecovered = true) }
                    }
                    // The server has no active trip; settle a local one from history.
                    val activeTripId = _state.value.activeTripId
                    // If history shows the local trip as terminal, completion queues a rating and
                    // anything else shows the cancel notice, then the trip is cleared. A trip
                    // absent from history, or a failed request, leaves it in place.
                    if (activeTripId != null) {
                        val history = trips.tripHistory("Token $session")
                        if (token != session || !tripFence.current(generation)) continue
                        val item = history.body()?.firstOrNull { it.id == activeTripId }
                        if (history.isSuccessful && isTerminalTripStatus(item?.status ?: "")) {
                            if (item?.status == "completed") {
                                _state.update { it.copy(pendingRatingTripId = activeTripId) }
                            } else {
                                showCancelNotice()
                            }
                            clearActiveTrip()
                        }
                    }
                    // Without a pending acceptance the job ends here.
                    val pendingTripId = _state.value.pendingAcceptanceTripId ?: return@launch
                    val acceptance = trips.getDriverAcceptance("Token $session", pendingTripId)
                    if (token != session || !tripFence.current(generation)) continue
                    if (_state.value.pendingAcceptanceTripId != pendingTripId) continue
                    // The body counts only on success and when it names the same trip; otherwise
                    // the state is null.
                    val acceptanceState = acceptance.body()
                        ?.takeIf { acceptance.isSuccessful && it.trip_id == pendingTripId }
                        ?.state
                    // "not_accepted" and "ended" roll back the acceptance and end the job;
                    // "accepted" re-polls after 50 ms so the active-trip call picks up the new
                    // trip; any other value falls through to a 2 s wait with acceptanceSyncing
                    // set.
                    when (acceptanceState) {
                        "not_accepted" -> {
                            finishPendingAcceptance()
                            removeOffer(pendingTripId)
                            _state.update {
                                it.copy(
                                    tripActionError =
                                        "این پیشنهاد پذیرفته نشد یا راننده دیگری آن را دریافت کرده است.",
                                )
                            }
                            return@launch
                        }
                        "ended" -> {
                            // Retired first, so a late active-trip reply cannot restore this trip.
                            tripFence.retire(pendingTripId)
                            finishPendingAcceptance()
                            removeOffer(pendingTripId)
                            _state.update {
                                it.copy(
                                    tripActionError =
                                        "این سفر دیگر فعال نیست؛ وضعیت نهایی از سرور دریافت شد.",
                                )
                            }
                            return@launch
                        }
                        "accepted" -> {
                            delay(50)
                            continue
                        }
                    }
                    _state.update { it.copy(acceptanceSyncing = true) }
                    delay(2_000)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (_: Exception) {
                    if (appUpdatesEnabled()) {
                        _state.update { it.copy(tripStateRecovered = false) }
                    }
                    _state.update { it.copy(acceptanceSyncing = it.pendingAcceptanceTripId != null) }
                    // Same capped backoff as for failed responses, for exceptions thrown by any
                    // request in this pass.
                    delay(minOf(5_000L, 1_000L shl attempt.coerceAtMost(3)))
                    attempt += 1
                }
            }
        }
    }

    // Keeps reporting location while online: every 4 s during a trip,
    // every 10 s otherwise, unless a fix went out more recently.
    private fun startLocationPing() {
        // Restarting cancels the previous loop; the loop exits once isOnline is false or the
        // socket is gone.
        locationPingJob?.cancel()
        locationPingJob = serviceScope.launch {
            while (isActive && _state.value.isOnline) {
                // Chosen each pass. Example: during a trip, a send made 3_000 ms before this pass
                // means no ping, since 3_000 is under 4_000.
                val interval =
                    if (_state.value.activeTripId != null) 4_000L else 10_000L
                delay(interval)
                if (socket == null) break
                val lastSent = lastLocationSentMillis
                if (lastSent == null ||
                    SystemClock.elapsedRealtime() - lastSent >= interval
                ) {
                    sendCurrentLocation()
                }
            }
        }
    }

    private fun stopLocationPing() {
        locationPingJob?.cancel()
        locationPingJob = null
    }

    /**
     * Clears the tracking request and every in-flight accept and action, stops GPS, disconnects
     * and drops the socket, and clears offers. The service keeps running; callers stop it
     * separately.
     */
    private fun goOffline() {
        trackingRequested = false
        acceptJob?.cancel()
        acceptJob = null
        notificationConfirmed = false
        actionJob?.cancel()
        actionJob = null
        _state.update { it.copy(actionPending = false) }
        stopGpsUpdates()
        _state.update { it.copy(isConnecting = false, isReconnecting = false) }
        socket?.disconnect()
        socket = null
        stopLocationPing()
        _state.update { it.copy(isOnline = false, serverDispatchReady = false) }
        clearAllOffers()
    }

    // The passenger cancelled — shown as its own notice for a few seconds.
    private fun showCancelNotice() {
        // A new cancellation restarts the 4 s timer instead of stacking another.
        cancelNoticeJob?.cancel()
        _state.update { it.copy(cancelNotice = true) }
        cancelNoticeJob = serviceScope.launch {
            delay(4_000)
            _state.update { it.copy(cancelNotice = false) }
        }
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        super.onTimeout(startId, fgsType)
    }

    /**
     * Unregisters the callbacks, stops sound, GPS, pings and the socket, then cancels
     * serviceScope, which ends every loop launched on it. The static diagnostics are reset so no
     * old state outlives the service.
     */
    override fun onDestroy() {
        if (networkCallbackRegistered) {
            runCatching { connectivityManager.unregisterNetworkCallback(networkCallback) }
            networkCallbackRegistered = false
        }
        // Registered unconditionally in onCreate, so it is unregistered unconditionally here.
        unregisterReceiver(providerChanges)
        gpsExpiryJob?.cancel()
        notificationJob?.cancel()
        notificationJob = null
        clearAllOffers()
        stopOfferSound()
        stopGpsUpdates()
        stopLocationPing()
        socket?.shutdown()
        socket = null
        serviceScope.cancel()
        diagnosticState.value = null
        super.onDestroy()
    }

    /**
     * Enters the foreground, with the type from driverForegroundServiceType on Q and later, then
     * starts a single notification updater; a second call while it runs only re-posts the
     * foreground notification.
     */
    private fun startForegroundCompat() {
        notificationOffline = loginDeviceOffline(this)
        val notification = buildNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIF_ID,
                notification,
                driverForegroundServiceType(),
            )
        } else {
            startForeground(NOTIF_ID, notification)
        }
        val existingJob = notificationJob
        if (existingJob?.isActive == true) return
        // Keeps the ongoing notification in step with state and connectivity.
        notificationJob = serviceScope.launch {
            // The notice is recomputed whenever state or device connectivity changes;
            // distinctUntilChanged posts only when the notice itself differs.
            combine(
                _state,
                observeDeviceOffline(this@DriverOnlineService),
            ) { state, offline ->
                notificationOffline = offline
                driverAvailabilityNotification(
                    offline,
                    notificationConfirmed && state.isOnline,
                    state.locationHealth,
                    state.serverDispatchReady,
                    state.activeTripId != null,
                    isCargoApp(),
                )
            }.distinctUntilChanged().collect { notice ->
                getSystemService(NotificationManager::class.java)
                    .notify(NOTIF_ID, buildNotification(notice))
            }
        }
    }

    /**
     * The updater is cancelled before the notification is removed, so it cannot post it again.
     */
    private fun stopForegroundCompat() {
        notificationJob?.cancel()
        notificationJob = null
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    /**
     * Shows the offer as a high-priority notification under the shared id 1001, so each offer
     * replaces the previous one. Skipped when DriverOfferVisibility suppresses it, and on Android
     * 13 and later without notification permission.
     */
    private fun showTripOfferNotification(offer: TripOffer) {
        if (DriverOfferVisibility.suppress(this, offer.tripId, true)) {
            DriverOfferVisibility.clearOfferNotification(this)
            return
        }
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        val manager = getSystemService(NotificationManager::class.java)
        val channelId = DriverTripSound.channelId(true)
        DriverTripSound.ensureChannel(this, channelId)
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 1 keeps this PendingIntent apart from the ongoing notification's, which
        // uses request code 0.
        val pendingIntent = PendingIntent.getActivity(
            this,
            1,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val body = "مبدأ: ${tripAddressLabel(offer.originAddress)} — " +
            "کرایه: ${offer.fare.toLong()} تومان"
        // Time left until the deadline, at least 1 ms; an offer with a 15 s deadline shown 3 s
        // later times out after 12_000 ms.
        val timeoutMs = (offer.deadlineMs - System.currentTimeMillis()).coerceAtLeast(1L)
        val notification = NotificationCompat
            .Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(
                if (isCargoApp()) "درخواست جدید حمل بار" else "درخواست سفر جدید",
            )
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setDefaults(
                if (DriverTripSound.enabled) {
                    NotificationCompat.DEFAULT_LIGHTS or NotificationCompat.DEFAULT_VIBRATE
                } else {
                    NotificationCompat.DEFAULT_ALL
                },
            )
            .apply {
                if (DriverTripSound.enabled) setSound(null)
            }
            .setOnlyAlertOnce(true)
            .setTimeoutAfter(timeoutMs)
            .build()
        manager.notify(1001, notification)
    }

    private fun dismissTripOfferNotification() {
        (getSystemService(NOTIFICATION_SERVICE) as? NotificationManager)
            ?.cancel(1001)
    }

    // By default the notice is derived from the current state.
    private fun buildNotification(
        notice: DriverConnectionNotice = driverAvailabilityNotification(
            notificationOffline,
            notificationConfirmed && _state.value.isOnline,
            _state.value.locationHealth,
            _state.value.serverDispatchReady,
            _state.value.activeTripId != null,
            isCargoApp(),
        ),
    ): Notification {
        // Opens MainActivity, reusing a running instance at the top instead of stacking a new one.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat
            .Builder(this, CHANNEL_ID)
            .setContentTitle(notice.title)
            .setContentText(notice.message)
            .setOnlyAlertOnce(true)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    /**
     * Creating a channel whose id already exists keeps the importance the user has set for it.
     */
    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "وضعیت آنلاین راننده",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "تا وقتی آنلاین هستید نمایش داده می\u200cشود"
                setShowBadge(false)
            }
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    companion object {
        /**
         * Intent actions for start and stop requests.
         */
        const val ACTION_START = "ir.pelnenex.taxi.START_ONLINE"
        const val ACTION_STOP = "ir.pelnenex.taxi.STOP_ONLINE"
        private const val CHANNEL_ID = "pelnenex_driver_online"
        private const val NOTIF_ID = 1000
        /**
         * Process-wide, so diagnostic screens can read the state without binding; null when no
         * service is alive.
         */
        internal val diagnosticState: MutableStateFlow<DriverServiceState?> = MutableStateFlow(null)
        val diagnostics: StateFlow<DriverServiceState?> = diagnosticState.asStateFlow()

        /**
         * Sends the start intent carrying the token; onStartCommand reads it from the "token"
         * extra.
         */
        fun start(context: Context, token: String) {
            val intent = Intent(context, DriverOnlineService::class.java).apply {
                action = ACTION_START
                putExtra("token", token)
            }
            // On Android O and later the service must call startForeground soon after this, which
            // onStartCommand does on the normal path. A start it will refuse is a plain start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && driverOnlineStartAllowed(token, readDriverLocationEnvironment(context))) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * Delivered through startService, so a running service receives ACTION_STOP; if none runs,
         * one is created only to tear down and stop itself.
         */
        fun stop(context: Context) {
            val intent = Intent(context, DriverOnlineService::class.java).apply {
                action = ACTION_STOP
            }
            context.startService(intent)
        }
    }
}
