package ir.pelnenex.taxi

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

/**
 * Root screen for a signed-in driver. The body shows pending offers first, then the active trip,
 * then a pending rating, and otherwise the tab navigation.
 */
@Composable
fun DriverAppShell(
    token: String,
    driverInfo: DriverStatusResponse,
    onLogout: () -> Unit,
    offline: Boolean = false,
    profileStatusError: Boolean = false,
    sessionExpired: Boolean = false,
    onRefreshInfo: () -> Unit,
) {
    val viewModel: DriverViewModel = viewModel()
    // Keyed on the token, so a new token is attached again without recreating the view model.
    LaunchedEffect(token) { viewModel.attachToken(token) }
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val online = state.isOnline
    val gpsTracking = state.isGpsTracking
    val offers = state.offers
    // The set of offer trip ids is rebuilt on every recomposition and handed to the visibility
    // observer.
    val offerTripIds = offers.map { it.tripId }.toSet()
    ObserveDriverOfferVisibility(offerTripIds)
    val tripId = state.activeTripId
    val tripStatus = state.activeTripStatus
    val cancelNotice = state.cancelNotice
    var showCancellationDialog by remember { mutableStateOf(false) }
    // Keyed on cancelNotice, so the dialog opens only when the flag changes to true. Closing the
    // dialog does not clear the flag in the view model, so it reopens only after the flag goes
    // false and then true again.
    LaunchedEffect(cancelNotice) {
        if (cancelNotice) showCancellationDialog = true
    }
    if (showCancellationDialog) {
        DriverTripConfirmationDialog(
            title = "سفر لغو شد",
            message = "این سفر دیگر فعال نیست. اگر آنلاین باشید، درخواست بعدی را دریافت می‌کنید.",
            confirmText = "متوجه شدم",
            onDismiss = { showCancellationDialog = false },
            onConfirm = { showCancellationDialog = false }
        )
    }
    val ratingTripId = state.pendingRatingTripId
    val isLoadingRating = state.ratingLoading
    val ratingError = state.ratingError
    val operationalLocation = operationalDriverPoint(state.manualLocation, state.rawGpsLocation, true)
    val manualLocation = state.manualLocation
    val isSettingManualLocation = state.correctionMode

    var currentTab by remember { mutableStateOf("home") }
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // A location fix counts as user-requested only when the change is seen while the screen is at
    // least RESUMED.
    val locationEnvironment = rememberDriverLocationEnvironment {
        viewModel.refreshLocationState(
            userRequestedLocationFix =
                lifecycleOwner.lifecycle.currentState.isAtLeast(
                    Lifecycle.State.RESUMED
                ),
        )
    }
    val hasLocationPermission = locationEnvironment.permitted
    val plainLocationHealth = driverLocationHealth(
        permissions = locationEnvironment,
        hasLocation = operationalDriverPoint(state.manualLocation, state.rawGpsLocation, true) != null,
    )
    // Both conditions must hold: the service can receive offers and location health is READY. This
    // value gates the go-online button and the home tab.
    val okReady = state.service.canReceiveOffers &&
        plainLocationHealth == DriverLocationHealth.READY

    val plainStatusPresentation = rememberDriverStatus(
        DriverStatusInput(
            locationHealth = plainLocationHealth,
            online = state.isOnline,
            connecting = state.isConnecting,
            reconnecting = state.isReconnecting,
            serverReady = state.service.serverDispatchReady,
            realtimeOffline = offline,
            profileStatusError = profileStatusError,
            hasActiveServerTrip = tripId != null,
            serverOutsideArea = state.service.serverReportedOutsideArea,
            sessionExpired = sessionExpired,
        )
    )
    var showDebtDialog by remember { mutableStateOf(false) }
    // Also runs on first composition, because the initial tab is "home".
    LaunchedEffect(currentTab) {
        if (currentTab == "home") onRefreshInfo()
    }
    val lifecycleOwner2 = LocalLifecycleOwner.current
    // On each resume, driver info and trip recovery are refreshed. The observer is removed when
    // the lifecycle owner changes or the composable leaves.
    DisposableEffect(lifecycleOwner2) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                onRefreshInfo()
                viewModel.refreshTripRecovery()
            }
        }
        lifecycleOwner2.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner2.lifecycle.removeObserver(observer)
        }
    }
    val fusedLocationClient = remember { LocationServices.getFusedLocationProviderClient(context) }
    var showBackExitDialog by remember { mutableStateOf(false) }

    // Back is handled in this order. An active trip blocks leaving, any other tab returns to home,
    // and only home asks to exit.
    BackHandler {
        if (tripId != null) {
            Toast.makeText(context, "برای خروج، ابتدا سفر جاری را کامل یا لغو کنید", Toast.LENGTH_SHORT).show()
        } else if (currentTab != "home") {
            currentTab = "home"
        } else {
            showBackExitDialog = true
        }
    }
    if (showBackExitDialog) {
        DriverCloseDialog(
            isOnline = online,
            onDismiss = { showBackExitDialog = false },
            onExit = { showBackExitDialog = false; (context as? Activity)?.finish() }
        )
    }

    val permissionLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.RequestPermission()) {
        viewModel.refreshLocationState()
    }
    val locationPermissionsLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.RequestMultiplePermissions()) {
        viewModel.refreshLocationState()
    }
    val notificationPermissionLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.RequestPermission()) { }

    // Runs once per entry into composition. POST_NOTIFICATIONS is a runtime permission only from
    // Android 13 (TIRAMISU), so older versions skip the request.
    LaunchedEffect(Unit) {
        viewModel.refreshLocationState()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    BatteryOptimizationPrompt(
        enabled = online,
    )

    DisposableEffect(Unit) {
        onDispose { }
    }

    val isAppInForegroundState = rememberForeground()

    // While in the foreground with location allowed and no tracking service
    // running, feed the view model with live fixes from the fused provider.
    DisposableEffect(hasLocationPermission, locationEnvironment.enabled, gpsTracking, isAppInForegroundState) {
        if (isAppInForegroundState && hasLocationPermission && locationEnvironment.enabled && !gpsTracking) {
            // Guards against callbacks delivered after disposal. The lastLocation listener cannot
            // be removed, and location results may already be queued.
            var disposed = false
            // Asks for high-accuracy fixes about every 5000 ms.
            val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000L).build()
            val callback = object : LocationCallback() {
                override fun onLocationResult(result: LocationResult) {
                    if (disposed) return
                    val location = result.lastLocation ?: return
                    viewModel.updateMyLocation(
                        MapPoint(location.latitude, location.longitude, "موقعیت من", heading = location.bearing),
                        location.elapsedRealtimeNanos,
                        if (location.hasAccuracy()) location.accuracy else Float.NaN,
                    )
                }
            }
            // If the permission is revoked between the check and these calls, the
            // SecurityException is swallowed and no fixes arrive until the keys change.
            try {
                // A cached last location is forwarded only if isFreshGpsFix accepts its age,
                // measured on the elapsed-realtime clock.
                fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                    if (!disposed && location != null &&
                        isFreshGpsFix(location.elapsedRealtimeNanos, SystemClock.elapsedRealtimeNanos())
                    ) {
                        viewModel.updateMyLocation(
                            MapPoint(location.latitude, location.longitude, "موقعیت من", heading = location.bearing),
                            location.elapsedRealtimeNanos,
                            if (location.hasAccuracy()) location.accuracy else Float.NaN,
                        )
                    }
                }
                // Callbacks run on the main looper, the same thread as composition.
                fusedLocationClient.requestLocationUpdates(request, callback, context.mainLooper)
            } catch (_: SecurityException) {
            }
            onDispose {
                // The flag is set before updates are removed, so a late callback is dropped.
                disposed = true
                fusedLocationClient.removeLocationUpdates(callback)
            }
        } else {
            // DisposableEffect must always return an onDispose, even when nothing was started.
            onDispose { }
        }
    }

    LaunchedEffect(ratingTripId) {
        if (ratingTripId != null) onRefreshInfo()
    }

    val pendingAcceptanceTripId = state.service.pendingAcceptanceTripId
    // This notice is used on its own only when there is no status presentation. Otherwise its text
    // is appended to that notice below.
    val pendingNotice =
        pendingAcceptanceTripId?.let {
            DriverLocationNotice(
                title = "در حال بررسی پذیرش",
                message = "نتیجه هنوز قطعی نیست؛ وضعیت واقعی سفر از سرور بررسی می‌شود.",
                actionText = "بررسی دوباره",
                action = DriverLocationAction.RETRY,
            )
        }
    val notice =
        when {
            // Keeps the status notice's title and action and only extends its message.
            pendingAcceptanceTripId != null && plainStatusPresentation != null -> {
                val baseNotice = plainStatusPresentation.notice
                baseNotice.copy(
                    message =
                        baseNotice.message +
                            "\nپذیرش سفر نیز در حال بررسی است."
                )
            }
            else -> plainStatusPresentation?.notice ?: pendingNotice
        }
    // When updates are disabled this is null. The profile tab then receives null for its updates
    // and settings entries, and going online skips the update check.
    val updateManager = if (appUpdatesEnabled()) AppUpdates.manager(context) else null
    val updateTripSafety = driverUpdateSafety(
        state = state.service,
        trackingServiceCouldBeRunning = state.local.serviceAttached,
        activeConfirmation = showCancellationDialog || showBackExitDialog,
    )
    // The update surface is interactive on the home tab, or on any tab when trip safety is ACTIVE
    // or UNKNOWN. It is never interactive while the cancellation or exit dialog is open.
    val updateSurfaceVisible = (
            currentTab == "home" ||
                    updateTripSafety == UpdateTripSafety.ACTIVE ||
                    updateTripSafety == UpdateTripSafety.UNKNOWN
            ) &&
            !showCancellationDialog &&
            !showBackExitDialog
    // initialSafety is a snapshot from this composition. safetyProvider reads the view model and
    // dialog flags at the moment it is called.
    AppUpdateSurface(
        interactive = updateSurfaceVisible,
        initialSafety = updateTripSafety,
        safetyProvider = {
            viewModel.currentUpdateSafety(
                activeConfirmation = showCancellationDialog || showBackExitDialog
            )
        },
    ) {
    DriverStatusLayout(
        notice = notice,
        onRetry = {
            viewModel.refreshTripRecovery()
            viewModel.refreshLocationState(
                shouldStartTracking = true,
            )
            onRefreshInfo()
        },
        tripRecoveryLoading =
            pendingAcceptanceTripId == null &&
                plainStatusPresentation?.kind == DriverStatusKind.RECOVERING,
    ) {
        // Offers take precedence over an active trip, so an offer is shown even if an active trip
        // id is set.
        if (offers.isNotEmpty()) {
            DriverOffersScreen(
                token = token,
                offers = offers,
                driverLocation = operationalLocation,
                onAccept = { offerId ->
                    viewModel.acceptOffer(offerId)
                },
                onReject = { offerId ->
                    viewModel.rejectOffer(offerId)
                },
                pendingAcceptanceTripId = pendingAcceptanceTripId
            )
            DriverGlobalDialogs(vm = viewModel)
        } else if (tripId != null) {
            DriverActiveTripScreen(
                tripStatus = tripStatus,
                tripInfo = state.activeTripInfo,
                driverLocation = operationalLocation,
                viewModel = viewModel,
                onNextStage = { newStatus ->
                    viewModel.advanceTripStage(newStatus)
                }
            )
            DriverGlobalDialogs(vm = viewModel)
        } else if (ratingTripId != null) {
            // This branch does not render DriverGlobalDialogs, so online-rejected and trip errors
            // stay in state until another branch shows them.
            DriverRatingScreen(
                isLoading = isLoadingRating,
                error = ratingError,
                onSubmit = { rating, comment ->
                    viewModel.submitRating(rating, comment)
                },
                onSkip = {
                    viewModel.skipRating()
                }
            )
        } else {
            // Driver is in idle state — show proper tab navigation
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(PelnenexColors.driverBg),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Weight 1 lets the tab content take the remaining height and keeps the bottom nav
                // pinned below it.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // Any unrecognised tab value, including "home", falls through to
                    // DriverHomeTab.
                    when (currentTab) {
                        "trips" -> DriverTripsTab(token = token)
                        "wallet" -> DriverWalletTab(token = token)
                        "profile" -> DriverProfileTab(
                            token = token,
                            driverInfo = driverInfo,
                            onLogout = onLogout,
                            onRefresh = onRefreshInfo,
                            onOpenUpdates =
                                if (updateManager != null) {
                                    { currentTab = "updates" }
                                } else {
                                    null
                                },
                            onOpenSettings =
                                if (updateManager != null) {
                                    { currentTab = "settings" }
                                } else {
                                    null
                                }
                        )
                        "settings" -> AppUpdateDriverSettings(
                            onBack = { currentTab = "profile" },
                            onOpenUpdates = { currentTab = "updates" },
                        )
                        "updates" -> AppUpdateSettingsScreen(
                            onBack = { currentTab = "settings" },
                            initialSafety = updateTripSafety,
                            safetyProvider = {
                                viewModel.currentUpdateSafety(
                                    activeConfirmation = showCancellationDialog || showBackExitDialog
                                )
                            },
                        )
                        else -> DriverHomeTab(
                            driverInfo,
                            online,
                            operationalLocation,
                            cancelNotice,
                            manualLocation,
                            state.rawGpsLocation,
                            isSettingManualLocation,
                            {
                                viewModel.toggleCorrectionMode()
                            },
                            { lat, lng ->
                                viewModel.setManualLocation(lat, lng)
                            },
                            {
                                viewModel.clearManualLocation()
                            },
                            { currentTab = "wallet" },
                            { currentTab = "profile" },
                            token,
                            okReady
                        )
                    }
                }

                DriverGlobalDialogs(vm = viewModel)

                DriverBottomNav(
                    selected = currentTab,
                    isOnline = online,
                    onSelect = { currentTab = it },
                    onToggleOnline = {
                        if (
                            !online &&
                            updateManager?.requiresBeforeNewTrip(viewModel.currentUpdateSafety()) == true
                        ) {
                            // Only going online is redirected to the updates tab, and only when
                            // the manager requires an update before a new trip. Going offline
                            // always reaches toggleOnline.
                            currentTab = "updates"
                        } else if (!hasLocationPermission && !online) {
                            // The permission result only refreshes location state and does not
                            // toggle online, so the driver must tap again after granting.
                            locationPermissionsLauncher.launch(
                                arrayOf(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                                )
                            )
                        } else {
                            viewModel.toggleOnline()
                        }
                    },
                    isLoading = state.isConnecting || state.isReconnecting,
                    canGoOnline = okReady
                )
            }
        }
    }
    }

    if (showDebtDialog) {
        val balance = -(driverInfo.wallet_balance ?: 0.0)
        AlertDialog(
            onDismissRequest = { showDebtDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        showDebtDialog = false
                        currentTab = "wallet"
                    },
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = PelnenexColors.driverPrimary)
                ) {
                    Text("شارژ کیف پول")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showDebtDialog = false
                        viewModel.toggleOnline()
                    }
                ) {
                    Text("ادامه")
                }
            },
            icon = { Text("⚠️") },
            title = { Text("بدهی کیف پول") },
            text = {
                Text(
                    text = "بدهی فعلی: ${ir.pelnenex.taxi.toMoney(balance)} تومان\n\n" +
                        "کمیسیون سفرهای نقدی از کیف پول کم می‌شود و بدهی را بیشتر می‌کند. " +
                        "اگر بدهی به سقف مجاز برسد، امکان آنلاین شدن به‌طور کامل قطع می‌شود.",
                    fontSize = 13.5.sp,
                    lineHeight = 22.sp
                )
            }
        )
    }
}

/**
 * Collects the view model state itself, so any screen can place it. Only one branch renders at a
 * time, so at most one copy is active.
 */
@Composable
fun DriverGlobalDialogs(vm: DriverViewModel) {
    val state by vm.uiState.collectAsStateWithLifecycle()
    val onlineRejectedMsg = state.onlineRejectedMsg
    val tripActionError = state.tripActionError

    // Both dismissal paths go through the view model, which owns clearing the message.
    if (onlineRejectedMsg != null) {
        AlertDialog(
            onDismissRequest = { vm.dismissOnlineRejected() },
            confirmButton = { TextButton(onClick = { vm.dismissOnlineRejected() }) { Text("تایید") } },
            title = { Text("امکان آنلاین شدن نیست") },
            text = { Text(onlineRejectedMsg, fontSize = 13.5.sp, lineHeight = 22.sp) }
        )
    }
    // Code errors are not shown here while the pickup-code step is on screen.
    val visibleTripError =
        tripActionError
            ?.takeUnless {
                // A null pickupCodeRequired counts as required, because the check is != false. A
                // suppressed error is hidden but not dismissed, so it appears once the trip leaves
                // that step.
                it.contains("کد") &&
                    (
                        state.activeTripStatus == "arrived" &&
                            state.activeTripInfo?.pickupCodeRequired != false ||
                            isCargoApp() &&
                            state.activeTripStatus == "started"
                    )
            }
    if (visibleTripError != null) {
        AlertDialog(
            onDismissRequest = { vm.dismissTripActionError() },
            confirmButton = { TextButton(onClick = { vm.dismissTripActionError() }) { Text("تایید") } },
            title = { Text("خطا") },
            text = { Text(visibleTripError, fontSize = 13.5.sp) }
        )
    }
}
