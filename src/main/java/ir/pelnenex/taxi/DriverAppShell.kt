/*
 * Hosts the driver's main screen. It reads one DriverViewModel state flow and works out, from it
 * and the phone's location settings, how healthy the driver's location is and which status notice
 * to show. Then it picks one screen in a fixed order: offers, the active trip, the rating, or the
 * idle tabs with a bottom bar. While the app is in front and no tracking service runs, it feeds
 * fused-provider fixes into the view model. DriverStatusLayout places the notice in a shared
 * DriverStatusOverlay, and each DriverStatusAnchor draws it from there. A compact anchor hides the
 * full ones while it stays composed.
 */
package ir.pelnenex.taxi

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.SystemClock
import android.widget.Toast
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.activity.compose.BackHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material3.Icon
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.Icons
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
 * Hands the token to the view model and takes its state, then asks for the driver info again on
 * resume, on the home tab and when a rating appears. It also routes back presses, and it checks
 * for a needed update, location permission and a negative wallet before it lets the driver go
 * online. The offline, profile-error and session flags only feed the status notice. Every
 * view-model call goes through the one instance that viewModel() returns.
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
    // viewModel() returns the same instance from the current ViewModelStoreOwner across
    // recompositions. DriverGlobalDialogs gets this same instance, so both read one state.
    val viewModel: DriverViewModel = viewModel()
    // Runs on first composition and again whenever the token changes, so a new token reaches the
    // view model before later calls use it.
    LaunchedEffect(token) { viewModel.attachToken(token) }
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val online = state.isOnline
    val gpsTracking = state.isGpsTracking
    val offers = state.offers
    // A fresh set of offer trip ids is built on each recomposition and passed on, so order and
    // duplicate offers for one trip make no difference.
    val offerTripIds = offers.map { it.tripId }.toSet()
    ObserveDriverOfferVisibility(offerTripIds)
    val tripId = state.activeTripId
    val tripStatus = state.activeTripStatus
    val cancelNotice = state.cancelNotice
    // This is a local flag, separate from state.cancelNotice. The effect sets it only when
    // cancelNotice changes to true. Closing the dialog clears only the flag, so the dialog opens
    // again only after cancelNotice goes false and back to true.
    var showCancellationDialog by remember { mutableStateOf(false) }
    LaunchedEffect(cancelNotice) {
        if (cancelNotice) showCancellationDialog = true
    }
    // Both buttons only close the dialog. They do not touch the view model.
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
    // This one point is the driver's position for the offers, trip and home screens. It is null
    // when operationalDriverPoint finds no usable point in the manual and raw GPS values.
    val operationalLocation = operationalDriverPoint(state.manualLocation, state.rawGpsLocation, true)
    val manualLocation = state.manualLocation
    val isSettingManualLocation = state.correctionMode

    // The values used are "home", "trips", "wallet", "profile", "settings" and "updates". Any
    // other value falls to the home tab in the when below. Because the flag is kept with remember,
    // not rememberSaveable, the tab goes back to home when the activity is recreated.
    var currentTab by remember { mutableStateOf("home") }
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // When the permission or provider state changes, the view model rereads location state. It
    // passes retry as true only while the screen is at least RESUMED, so a change seen in the
    // background reads again without retrying.
    val locationEnvironment = rememberDriverLocationEnvironment {
        viewModel.refreshLocationState(
            retry =
                lifecycleOwner.lifecycle.currentState.isAtLeast(
                    Lifecycle.State.RESUMED
                ),
        )
    }
    val hasLocationPermission = locationEnvironment.permitted
    // hasFreshFix is true exactly when the same point used for operationalLocation is non-null.
    // Health therefore counts a manual point as well as a GPS fix.
    val plainLocationHealth = driverLocationHealth(
        environment = locationEnvironment,
        hasFreshFix = operationalDriverPoint(state.manualLocation, state.rawGpsLocation, true) != null,
    )
    // Offers count as receivable only when the service allows them and location health is READY.
    // Both the home tab and the bottom bar get this one value.
    val canReceiveOffers = state.service.canReceiveOffers &&
        plainLocationHealth == DriverLocationHealth.READY

    // The problem is worked out again only when the input is not equal to the last one. A null
    // result means there is no status problem to show.
    val plainStatusPresentation = rememberDriverStatus(
        DriverStatusInput(
            health = plainLocationHealth,
            connected = state.isOnline,
            connecting = state.isConnecting,
            reconnecting = state.isReconnecting,
            serverReady = state.service.serverDispatchReady,
            offline = offline,
            profileError = profileStatusError,
            activeTrip = tripId != null,
            serverReportedOutsideArea = state.service.serverReportedOutsideArea,
            sessionExpired = sessionExpired,
        )
    )
    var showDebtDialog by remember { mutableStateOf(false) }
    // Runs on first composition and each time the tab changes. It refreshes only when the new tab
    // is home.
    LaunchedEffect(currentTab) {
        if (currentTab == "home") onRefreshInfo()
    }
    // On every ON_RESUME the driver info and trip recovery are refreshed. The observer is removed
    // on dispose and added again if the lifecycle owner changes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                onRefreshInfo()
                viewModel.refreshTripRecovery()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    val fusedLocationClient = remember { LocationServices.getFusedLocationProviderClient(context) }
    var showBackExitDialog by remember { mutableStateOf(false) }

    // The checks run in this order. An active trip blocks leaving and shows a toast. Any other tab
    // goes back to home. Only on home does the exit dialog open.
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
        // Exiting finishes the activity only when the context is an Activity. Otherwise the dialog
        // just closes.
        DriverCloseDialog(
            isOnline = online,
            onDismiss = { showBackExitDialog = false },
            onExit = { showBackExitDialog = false; (context as? Activity)?.finish() }
        )
    }

    val permissionLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.RequestPermission()) {
        viewModel.refreshLocationState()
    }
    // The result is not used to go online. The view model only rereads location state, so the
    // driver taps the toggle again after granting.
    val locationPermissionsLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.RequestMultiplePermissions()) {
        viewModel.refreshLocationState()
    }
    val notificationPermissionLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.RequestPermission()) { }

    // Runs once when the shell enters composition. Notification permission is asked only on
    // Android 13 (TIRAMISU) and later, and only if it is not already granted. The answer is
    // ignored.
    LaunchedEffect(Unit) {
        viewModel.refreshLocationState()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // The prompt can appear only while the driver is online.
    BatteryOptimizationPrompt(
        enabled = online,
    )

    DisposableEffect(Unit) {
        onDispose { }
    }

    val isAppInForeground = rememberForeground()

    // While in the foreground with location allowed and no tracking service
    // running, feed the view model with live fixes from the fused provider.
    DisposableEffect(hasLocationPermission, locationEnvironment.enabled, gpsTracking, isAppInForeground) {
        // The effect is keyed on all four conditions, so any change disposes the old subscription
        // and decides again. Live updates run only in the foreground, with permission and the
        // location provider on, and while gpsTracking is false.
        if (isAppInForeground && hasLocationPermission && locationEnvironment.enabled && !gpsTracking) {
            // lastLocation's success listener is never removed, and an update can still arrive
            // after dispose. This flag makes both of them drop their fix once the effect is gone.
            var disposed = false
            // High-accuracy updates are requested every 5000 ms.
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
            try {
                // The cached last fix is used only if isFreshGpsFix accepts its age. The age is
                // measured against SystemClock.elapsedRealtimeNanos, the same clock as
                // Location.elapsedRealtimeNanos.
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
                // Updates are delivered on the main looper, so the callback and the view model
                // call run on the main thread.
                fusedLocationClient.requestLocationUpdates(request, callback, context.mainLooper)
            } catch (_: SecurityException) {
            }
            onDispose {
                disposed = true
                fusedLocationClient.removeLocationUpdates(callback)
            }
        } else {
            onDispose { }
        }
    }

    // A trip that has just moved to rating triggers a driver-info refresh. Nothing happens when
    // the id clears.
    LaunchedEffect(ratingTripId) {
        if (ratingTripId != null) onRefreshInfo()
    }

    val pendingAcceptanceTripId = state.service.pendingAcceptanceTripId
    // Built only while an acceptance is pending. It offers a RETRY action.
    val pendingNotice =
        pendingAcceptanceTripId?.let {
            DriverLocationNotice(
                title = "در حال بررسی پذیرش",
                message = "نتیجه هنوز قطعی نیست؛ وضعیت واقعی سفر از سرور بررسی می‌شود.",
                actionText = "بررسی دوباره",
                action = DriverLocationAction.RETRY,
            )
        }
    // Examples: with a pending acceptance and a status problem, the problem's notice is shown with
    // one extra line appended. With only a pending acceptance, pendingNotice is shown. With only a
    // problem, its notice is shown unchanged. With neither, notice is null and no anchor draws.
    val notice =
        when {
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
    // When updates are off, the manager is null. Then the profile gets no settings or updates
    // entries, and the toggle skips the update check.
    val updateManager = if (appUpdatesEnabled()) AppUpdates.manager(context) else null
    // uiBusy is true while either shell dialog is open.
    val updateTripSafety = driverUpdateSafety(
        state = state.service,
        attached = state.local.serviceAttached,
        uiBusy = showCancellationDialog || showBackExitDialog,
    )
    // Example: on the wallet tab with a safety value other than ACTIVE or UNKNOWN, the surface is
    // not interactive. Any open cancellation or exit dialog also makes it non-interactive,
    // whatever the tab.
    val updateSurfaceVisible = (
            currentTab == "home" ||
                    updateTripSafety == UpdateTripSafety.ACTIVE ||
                    updateTripSafety == UpdateTripSafety.UNKNOWN
            ) &&
            !showCancellationDialog &&
            !showBackExitDialog
    // initialSafety is the value from this composition. safetyProvider asks the view model again
    // each time the surface calls it.
    AppUpdateSurface(
        interactive = updateSurfaceVisible,
        initialSafety = updateTripSafety,
        safetyProvider = {
            viewModel.currentUpdateSafety(
                uiBusy = showCancellationDialog || showBackExitDialog
            )
        },
    ) {
    // Retry runs trip recovery first, then reads location with service restart allowed, then
    // refreshes driver info. The spinner shows only for RECOVERING status, and only when no
    // acceptance is pending.
    DriverStatusLayout(
        notice = notice,
        onRetry = {
            viewModel.refreshTripRecovery()
            viewModel.refreshLocationState(
                allowServiceRestart = true,
            )
            onRefreshInfo()
        },
        tripRecoveryLoading =
            pendingAcceptanceTripId == null &&
                plainStatusPresentation?.kind == DriverStatusKind.RECOVERING,
    ) {
        // Offers take priority over an active trip, an active trip over a pending rating, and a
        // rating over the idle tabs. Each branch except the rating one also composes
        // DriverGlobalDialogs.
        if (offers.isNotEmpty()) {
            DriverOffersScreen(
                token = token,
                offers = offers,
                myLocation = operationalLocation,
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
                status = tripStatus,
                trip = state.activeTripInfo,
                myLocation = operationalLocation,
                vm = viewModel,
                onAction = { newStatus ->
                    viewModel.advanceTripStage(newStatus)
                }
            )
            DriverGlobalDialogs(vm = viewModel)
        } else if (ratingTripId != null) {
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
                // weight(1f) gives the tab content all the height the bottom bar leaves.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    when (currentTab) {
                        "trips" -> DriverTripsTab(token = token)
                        "wallet" -> DriverWalletTab(token = token)
                        "profile" -> DriverProfileTab(
                            token = token,
                            driverInfo = driverInfo,
                            onLogout = onLogout,
                            onRefreshInfo = onRefreshInfo,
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
                                    uiBusy = showCancellationDialog || showBackExitDialog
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
                            canReceiveOffers
                        )
                    }
                }

                DriverGlobalDialogs(vm = viewModel)

                DriverBottomNav(
                    selectedTab = currentTab,
                    isOnline = online,
                    onTabSelect = { currentTab = it },
                    onToggleOnline = {
                        if (
                            !online &&
                            updateManager?.requiresBeforeNewTrip(viewModel.currentUpdateSafety()) == true
                        ) {
                            currentTab = "updates"
                        } else if (!hasLocationPermission && !online) {
                            locationPermissionsLauncher.launch(
                                arrayOf(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                                )
                            )
                        } else if (!online && (driverInfo.wallet_balance ?: 0.0) < 0) {
                            // A driver in debt is told so before going online.
                            showDebtDialog = true
                        } else {
                            viewModel.toggleOnline()
                        }
                    },
                    isConnecting = state.isConnecting || state.isReconnecting,
                    canReceiveOffers = canReceiveOffers
                )
            }
        }
    }
    }

    // This dialog sits outside AppUpdateSurface and the screen branches, so it can show no matter
    // which screen is active. The balance is negated to show the debt as a positive amount, for
    // example -1500.0 becomes 1500.0.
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
                    colors = ButtonDefaults.buttonColors(containerColor = PelnenexColors.driverPrimary),
                    content = chargeButtonLabel,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showDebtDialog = false
                        viewModel.toggleOnline()
                    },
                    content = goOnlineLabel,
                )
            },
            icon = walletIcon,
            title = walletNegativeText,
            text = {
                Text(
                    text = "بدهی فعلی: ${toMoney(balance)} تومان\n\n" +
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
 * Collects the view model's state itself, so any screen that is given the view model can show
 * these dialogs. Each dialog clears its message in the view model when it closes.
 */
@Composable
fun DriverGlobalDialogs(vm: DriverViewModel) {
    val state by vm.uiState.collectAsStateWithLifecycle()
    val onlineRejectedMsg = state.onlineRejectedMsg
    val tripActionError = state.tripActionError

    // The message stays in state until dismissOnlineRejected clears it, so the dialog comes back
    // after recomposition until then.
    if (onlineRejectedMsg != null) {
        AlertDialog(
            onDismissRequest = { vm.dismissOnlineRejected() },
            confirmButton = { TextButton(onClick = { vm.dismissOnlineRejected() }, content = understoodButtonLabel) },
            title = onlineUnavailableText,
            text = { Text(onlineRejectedMsg, fontSize = 13.5.sp, lineHeight = 22.sp) }
        )
    }
    // Code errors are not shown here while the pickup-code step is on screen.
    val visibleTripError =
        tripActionError
            ?.takeUnless {
                // && binds tighter than ||. The error is hidden when it contains the marker text
                // and either the trip is "arrived" with pickupCodeRequired not false (null counts
                // as required), or this is the cargo app and the trip is "started". A hidden error
                // stays in state and is not dismissed.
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
            confirmButton = { TextButton(onClick = { vm.dismissTripActionError() }, content = okButtonLabel) },
            title = errorText,
            text = { Text(visibleTripError, fontSize = 13.5.sp) }
        )
    }
}

// Labels of the shell's wallet and message dialogs.
private val walletIcon: @Composable () -> Unit = {
                        Icon(
                            imageVector = Icons.Filled.AccountBalanceWallet, contentDescription = null,
                            modifier = Modifier.size(32.dp),
                            tint = PelnenexColors.driverDanger
                        ) }

private val walletNegativeText: @Composable () -> Unit = { Text("کیف پول شما منفی است", fontSize = 16.sp, fontWeight = FontWeight.Bold) }

/**
 * The RowScope receiver matches the content slot of Button and TextButton, so these labels can be
 * passed straight as content.
 */
private val chargeButtonLabel: @Composable RowScope.() -> Unit = { Text("افزایش شارژ", fontWeight = FontWeight.Bold) }

private val goOnlineLabel: @Composable RowScope.() -> Unit = { Text("فعلاً آنلاین شو", color = PelnenexColors.driverTextMuted) }

private val understoodButtonLabel: @Composable RowScope.() -> Unit = { Text("متوجه شدم", color = PelnenexColors.driverPrimary, fontWeight = FontWeight.Bold) }

private val onlineUnavailableText: @Composable () -> Unit = { Text("امکان آنلاین شدن نیست", fontSize = 16.sp, fontWeight = FontWeight.Bold) }

private val okButtonLabel: @Composable RowScope.() -> Unit = { Text("باشه", color = PelnenexColors.driverPrimary, fontWeight = FontWeight.Bold) }

private val errorText: @Composable () -> Unit = { Text("خطا", fontSize = 16.sp, fontWeight = FontWeight.Bold) }

/** What the status layout hands to the anchors below it: the notice, its action and whether recovery runs. */
class DriverStatusOverlay {
    /**
     * Each field is Compose state, so anchors that read it recompose when DriverStatusLayout
     * writes a new value.
     */
    var notice by mutableStateOf<DriverLocationNotice?>(null)
    var onRetry by mutableStateOf({})
    var loading by mutableStateOf(false)
    /**
     * Counts the compact anchors now in composition. While it is above zero, full anchors draw
     * nothing.
     */
    var compactAnchors by mutableStateOf(0)
    val visible: Boolean get() = notice != null
}

/**
 * Defaults to null, so an anchor outside a DriverStatusLayout returns at once.
 */
val LocalDriverStatusOverlay = compositionLocalOf<DriverStatusOverlay?> { null }

/** Hands the driver's status notice to the screens inside, which place it with [DriverStatusAnchor]. */
@Composable
fun DriverStatusLayout(
    notice: DriverLocationNotice?,
    onRetry: () -> Unit,
    tripRecoveryLoading: Boolean,
    content: @Composable () -> Unit,
) {
    // One overlay lives for the life of the layout. Its fields are overwritten on every
    // composition, so the provided instance never changes while its content does.
    val overlay = remember { DriverStatusOverlay() }
    overlay.notice = notice
    overlay.onRetry = onRetry
    overlay.loading = tripRecoveryLoading
    CompositionLocalProvider(LocalDriverStatusOverlay provides overlay, content = content)
}

/**
 * Where a screen shows the status notice. A [compact] anchor, for a small space, shows the title and
 * the action in one row; a screen that has one shows the notice there only.
 */
@Composable
fun DriverStatusAnchor(modifier: Modifier = Modifier, compact: Boolean = false) {
    // A compact anchor registers itself even when there is no notice. Only a full anchor returns
    // early when a compact one exists. Several compact anchors can all draw.
    val overlay = LocalDriverStatusOverlay.current ?: return
    if (compact) {
        // The count changes only once this composition is applied. Full anchors then read the new
        // count and recompose. Leaving composition, or switching to non-compact, disposes the
        // effect and lowers the count.
        DisposableEffect(overlay) {
            overlay.compactAnchors += 1
            onDispose { overlay.compactAnchors -= 1 }
        }
    } else if (overlay.compactAnchors > 0) return
    val notice = overlay.notice ?: return
    val action: @Composable () -> Unit = {
        TextButton(onClick = overlay.onRetry, enabled = !overlay.loading) {
            Text(if (overlay.loading) "در حال بررسی…" else notice.actionText, color = PelnenexColors.driverPrimary, fontSize = 12.sp)
        }
    }
    Box(modifier, contentAlignment = Alignment.TopCenter) {
        Surface(shape = RoundedCornerShape(16.dp), color = PelnenexColors.driverCard, shadowElevation = 4.dp) {
            // The compact form shows the title and the action, without the message.
            if (compact) {
                Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(notice.title, Modifier.weight(1f), color = PelnenexColors.driverDanger, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    action()
                }
            } else {
                Column(Modifier.padding(14.dp)) {
                    Text(notice.title, color = PelnenexColors.driverDanger, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text(notice.message, color = PelnenexColors.driverText, fontSize = 12.sp, lineHeight = 19.sp)
                    action()
                }
            }
        }
    }
}

@Composable
fun rememberDriverStatus(input: DriverStatusInput): DriverStatusAlert? = remember(input) { driverStatusProblem(input) }

/** The location environment, read again on resume and on provider changes; [onChange] follows each change. */
@Composable
fun rememberDriverLocationEnvironment(onChange: () -> Unit): DriverLocationEnvironment {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    var environment by remember { mutableStateOf(readDriverLocationEnvironment(context)) }
    // The effect is keyed only on context and lifecycle owner. This keeps its receiver calling the
    // latest onChange without registering it again.
    val latestOnChange by rememberUpdatedState(onChange)
    DisposableEffect(context, lifecycleOwner) {
        fun reread() {
            val next = readDriverLocationEnvironment(context)
            if (next != environment) {
                environment = next
                latestOnChange()
            }
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, intent: Intent?) = reread()
        }
        ContextCompat.registerReceiver(context, receiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) reread() }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Both the receiver and the observer are removed together when the effect leaves
        // composition or its keys change.
        onDispose {
            context.unregisterReceiver(receiver)
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    return environment
}

/** Asks before leaving the app; an online driver is told offers keep coming in the background. */
@Composable
fun DriverCloseDialog(isOnline: Boolean, onDismiss: () -> Unit, onExit: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("خروج از برنامه") },
        text = { Text(if (isOnline) "شما آنلاین هستید و درخواست‌های سفر در پس‌زمینه هم می‌رسند." else "از برنامه خارج می‌شوید؟") },
        confirmButton = { TextButton(onClick = onExit) { Text("خروج") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("ماندن") } },
    )
}

/** Once per composition, while [enabled], asks an optimized app to be let run in the background. */
@Composable
fun BatteryOptimizationPrompt(enabled: Boolean) {
    val context = LocalContext.current
    // Plain remember, so the flag resets if the prompt leaves composition and returns. It can then
    // ask again.
    var asked by remember { mutableStateOf(false) }
    val powerManager = remember { context.getSystemService(PowerManager::class.java) }
    // Checked on each composition. The dialog does not show if the prompt is disabled, already
    // asked, has no PowerManager, or the app is already exempt.
    if (!enabled || asked || powerManager == null || powerManager.isIgnoringBatteryOptimizations(context.packageName)) return
    AlertDialog(
        onDismissRequest = { asked = true },
        title = { Text("اجرای برنامه در پس‌زمینه") },
        text = { Text("برای اینکه درخواست‌های سفر با صفحه‌ی خاموش هم برسند، بهینه‌سازی باتری را برای این برنامه خاموش کنید.") },
        confirmButton = {
            TextButton(onClick = {
                asked = true
                runCatching {
                    context.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}")))
                }
            }) { Text("تنظیم") }
        },
        dismissButton = { TextButton(onClick = { asked = true }) { Text("بعداً") } },
    )
}

/** A message with one confirm button; [dismissible] adds a cancel button. */
@Composable
fun DriverTripConfirmationDialog(
    title: String,
    message: String,
    confirmText: String,
    dismissible: Boolean = false,
    confirmEnabled: Boolean = true,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // With dismissible false there is no cancel button. Tapping outside or pressing back still
    // calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message, fontSize = 13.5.sp, lineHeight = 22.sp) },
        confirmButton = { TextButton(onClick = onConfirm, enabled = confirmEnabled) { Text(confirmText, fontWeight = FontWeight.Bold) } },
        dismissButton = if (dismissible) ({ TextButton(onClick = onDismiss) { Text("انصراف") } }) else null,
    )
}

/** The passenger's rating after a completed trip: stars, a comment, send or skip. */
@Composable
fun DriverRatingScreen(isLoading: Boolean, error: String?, onSubmit: (Int, String) -> Unit, onSkip: () -> Unit) {
    // Starts at five stars. Tapping star n sets stars to n, and stars up to that number show
    // filled. Example: stars = 3 gives three filled and two empty.
    var stars by remember { mutableStateOf(5) }
    var comment by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().background(PelnenexColors.driverBg).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("سفر به پایان رسید", color = PelnenexColors.driverText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("به مسافر امتیاز دهید", color = PelnenexColors.driverTextMuted, fontSize = 13.sp)
        Row(Modifier.padding(vertical = 16.dp)) {
            (1..5).forEach { n ->
                TextButton(onClick = { stars = n }) {
                    Text(if (n <= stars) "★" else "☆", color = PelnenexColors.driverAccent, fontSize = 30.sp)
                }
            }
        }
        OutlinedTextField(comment, { comment = it }, Modifier.fillMaxWidth(), label = { Text("نظر (اختیاری)") })
        error?.let { Text(it, color = PelnenexColors.driverDanger, fontSize = 13.sp) }
        // Send and skip are both disabled while isLoading, so neither can fire again while a
        // submit is in flight.
        Button(
            onClick = { onSubmit(stars, comment) },
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp).height(50.dp),
            colors = ButtonDefaults.buttonColors(containerColor = PelnenexColors.driverPrimary),
        ) { Text(if (isLoading) "در حال ثبت…" else "ثبت امتیاز") }
        TextButton(onClick = onSkip, enabled = !isLoading) { Text("رد کردن", color = PelnenexColors.driverTextMuted) }
    }
}

/** The driver's past trips, newest first. */
@Composable
fun DriverTripsTab(token: String) {
    // Keyed on the token, so a new token resets the list and error to their empty states, and the
    // effect below fetches again.
    var trips by remember(token) { mutableStateOf<List<TripHistoryItem>?>(null) }
    var error by remember(token) { mutableStateOf<String?>(null) }
    LaunchedEffect(token) {
        try {
            val response = Repositories.trips.tripHistory(token)
            // A successful response with a null body becomes an empty list. Trips are sorted by
            // id, highest first. A non-success code becomes an error text, and trips stays null.
            if (response.isSuccessful) trips = response.body().orEmpty().sortedByDescending { it.id }
            else error = passengerDataHttpError(response.code())
        } catch (e: java.util.concurrent.CancellationException) {
            // Coroutine cancellation is rethrown, so leaving composition ends the fetch instead of
            // showing it as an error. The catch has to come before the general Exception one.
            throw e
        } catch (e: Exception) {
            error = passengerDataException(e)
        }
    }
    Column(Modifier.fillMaxSize().background(PelnenexColors.driverBg)) {
        Text("سفرهای من", Modifier.padding(20.dp), color = PelnenexColors.driverText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        val list = trips
        // The error is checked before loading. An error therefore replaces the spinner even though
        // trips is still null.
        when {
            error != null -> Text(error!!, Modifier.padding(20.dp), color = PelnenexColors.driverDanger)
            list == null -> CircularProgressIndicator(Modifier.padding(40.dp).align(Alignment.CenterHorizontally), color = PelnenexColors.driverPrimary)
            list.isEmpty() -> Text("هنوز سفری نداشته‌اید", Modifier.padding(30.dp).align(Alignment.CenterHorizontally), color = PelnenexColors.driverTextMuted)
            else -> LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keying items by trip id keeps each row's identity when the list changes.
                items(list, key = { it.id }) { trip ->
                    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), PelnenexColors.driverCard) {
                        Column(Modifier.padding(14.dp)) {
                            Row(Modifier.fillMaxWidth()) {
                                Text(driverTripStatusLabel(trip.status), Modifier.weight(1f), color = PelnenexColors.driverText, fontWeight = FontWeight.Bold)
                                // The fare line is left out when the trip has no fare.
                                trip.fare?.let { Text("${toMoney(it)} تومان", color = PelnenexColors.driverText) }
                            }
                            Text("مبدأ: ${tripAddressLabel(trip.origin_address)}", color = PelnenexColors.driverTextMuted, fontSize = 12.sp)
                            Text("مقصد: ${tripAddressLabel(trip.dest_address)}", color = PelnenexColors.driverTextMuted, fontSize = 12.sp)
                            Text("سفر ${toPersianDigits(trip.id.toString())}  ${formatShortDate(trip.created_at)}", color = PelnenexColors.driverTextMuted, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Only "completed" and statuses that isCancelledTrip accepts get their own labels. Every other
 * status, unknown ones included, shows as in progress.
 */
private fun driverTripStatusLabel(status: String): String = when {
    status == "completed" -> "انجام شده"
    isCancelledTrip(status) -> "لغو شده"
    else -> "در جریان"
}
