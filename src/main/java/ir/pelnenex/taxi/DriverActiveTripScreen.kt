/*
 * Draws the driver's screen for an active trip. A full-screen map shows the driver and the current
 * target: the origin while the status is "accepted" or "arrived", and the destination once it is
 * "started". Over the map sits a bottom sheet with the status, fare, address, directions, the main
 * action button and the dialogs it opens. The status string picks the title, the button text, the
 * target and what the button does. The button may call onAction directly, open a boarding
 * confirmation, or open a code dialog that passes the typed code to onAction. The sheet's measured
 * height is fed back into the map viewport and into the floating controls so they stay above it,
 * and opening chat replaces the whole screen with ChatScreen.
 */
package ir.pelnenex.taxi

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import java.util.Locale
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * onAction receives null for a plain step, the typed code from the code dialog, or
 * "office-confirmed" from the boarding confirmation. A status other than "accepted", "arrived" or
 * "started" gives an empty title, "..." as button text and a disabled button.
 */
@Composable
fun DriverActiveTripScreen(
    status: String?,
    trip: TripOffer?,
    myLocation: MapPoint?,
    vm: DriverViewModel,
    onAction: (String?) -> Unit
) {
    BrandStatusBar(false)

    val tripId = trip?.tripId
    // Holds the bottom sheet's height in pixels, set by onSizeChanged. It is 0 until the first
    // layout, so the map and the buttons first assume no sheet, then move once it is measured.
    var overlayHeight by remember { mutableStateOf(0) }
    // Keyed by tripId, so each new trip starts at 0. The location button increments it, and the
    // map gets it as recenterKey.
    var recenterTick by remember(tripId) { mutableIntStateOf(0) }
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    // Caps the sheet at part of the screen height, for example 320dp on a 640dp screen, or 416dp
    // in the cargo app. Taller content scrolls inside the sheet.
    val sheetMaxHeight = (configuration.screenHeightDp * if (isCargoApp()) 0.65f else 0.5f).dp
    // Dialog flags and the typed code are keyed by tripId, so a new trip starts with every dialog
    // closed and an empty code.
    var showCodeDialog by remember(tripId) { mutableStateOf(false) }
    var showBoardingConfirm by remember(tripId) { mutableStateOf(false) }
    // Passenger trips without a pickup code are started after a boarding confirmation instead.
    val boardingWithoutCode = !isCargoApp() && trip != null && !trip.pickupCodeRequired
    var pickupCode by remember(tripId) { mutableStateOf("") }
    var showCancelDialog by remember(tripId) { mutableStateOf(false) }
    // rememberSaveable keeps the chat open, and the dismissed id unchanged, across configuration
    // changes. Both are still reset when tripId changes.
    var showChat by rememberSaveable(tripId) { mutableStateOf(false) }
    // Holds the highest incoming message id already seen, which is passed to
    // latestIncomingTripMessage. It is raised while the chat is open and set when the
    // incoming-message card is dismissed.
    var dismissedChatId by rememberSaveable(tripId) { mutableIntStateOf(0) }
    val context = LocalContext.current
    // With no saved token, an empty string is passed to the map, route and chat calls.
    val token = SessionStore.loadToken(context) ?: ""
    val companyMap = rememberCompanyMap(token)
    var routeError by remember { mutableStateOf<String?>(null) }
    val uiState by vm.uiState.collectAsState()
    val chatMessages = uiState.chatMessages
    val hasUnreadChat = uiState.hasUnreadChat
    val latestIncomingChat = latestIncomingTripMessage(chatMessages, "driver", hasUnreadChat, dismissedChatId, showChat)

    // Reruns whenever the chat opens or the messages or the unread flag change. With the chat
    // open, it records every incoming message as seen and marks the chat read.
    LaunchedEffect(showChat, chatMessages, hasUnreadChat) {
        if (showChat) {
            // Counts only messages from senders other than the driver. For example, passenger ids
            // 3 and 5 plus a driver id 6 give 5. maxOf keeps the value from ever going down, and
            // no incoming messages gives 0.
            dismissedChatId = maxOf(dismissedChatId, chatMessages.filter { it.senderRole != "driver" }.maxOfOrNull { it.id } ?: 0)
            vm.markChatRead()
        }
    }
    // Any status change closes the dialogs. After the server moves "arrived" to "started", neither
    // the code dialog nor the cancel dialog stays open.
    LaunchedEffect(tripId, status) {
        showCodeDialog = false
        showBoardingConfirm = false
        showCancelDialog = false
    }

    // The title depends on status and app type. Any other status leaves the chip empty.
    val title = when (status) { "accepted" -> "به سمت مبدأ"; "started" -> if (isCargoApp()) "بار در حال ارسال است" else "سفر در حال انجام است"; "arrived" -> if (isCargoApp()) "منتظر بارگیری" else "منتظر سوار شدن مسافر"; else -> "" }
    // "arrived" has three labels: cargo loading, passenger boarding without a code, and start with
    // a code. "started" ends the trip, or for cargo confirms delivery.
    val buttonText = when (status) { "accepted" -> "رسیدم به مبدأ"; "arrived" -> if (isCargoApp()) "بارگیری شد؛ شروع ارسال" else if (boardingWithoutCode) "مسافر سوار شد؛ شروع سفر" else "شروع سفر"; "started" -> if (isCargoApp()) "تأیید تحویل بار" else "پایان سفر"; else -> "..." }
    // Chooses the origin as the target while driving to it or waiting there. Only "started"
    // switches to the destination.
    val showingOrigin = status == "accepted" || status == "arrived"

    if (showChat) {
        // With no active trip id in the UI state, the function returns and draws nothing at all
        // while the chat flag is set.
        val activeTripId = uiState.activeTripId ?: return
        ChatScreen(DriverTripAccent, DriverTripAccentTint, "driver", "مسافر", chatMessages, { text -> vm.sendChatMessage(text) }, { showChat = false }, PelnenexColors.DriverBg, PelnenexColors.DriverCard, PelnenexColors.DriverText, PelnenexColors.DriverTextMuted, token, activeTripId)
        return
    }

    Box(Modifier.fillMaxSize()) {
        // Its bottom padding is the sheet height converted to dp plus 72dp, so it fills only the
        // area above the sheet and the floating buttons.
        DriverStatusAnchor(Modifier.matchParentSize().statusBarsPadding().padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = with(density) { overlayHeight.toDp() } + 72.dp))

        // With no trip there is no target. Otherwise the origin or destination is chosen by
        // showingOrigin and given its own pin kind.
        val targetPoint = when {
            trip == null -> null
            showingOrigin -> MapPoint(trip.originLat, trip.originLng, "مبدأ مسافر", PinKind.ORIGIN)
            else -> MapPoint(trip.destLat, trip.destLng, "مقصد", PinKind.DEST)
        }
        val usingManualLocation = false
        // The marker list is rebuilt only when its inputs change. The target comes first, then the
        // driver's point relabelled as a driver pin.
        val markers = remember(myLocation, targetPoint, usingManualLocation) {
            mutableListOf<MapPoint>().apply {
                if (targetPoint != null) add(targetPoint)
                if (myLocation != null) add(myLocation.copy(label = "موقعیت راننده", kind = PinKind.DRIVER))
            }
        }

        // The key string combines trip id and status, so each trip and stage gets its own key. The
        // fifth argument is true only when a trip exists and the status is one of the three active
        // ones.
        val route = rememberRoadRoute(token, myLocation, targetPoint, "driver:${trip?.tripId}:$status:strict:true:manual:null:null", trip != null && status in listOf("accepted", "arrived", "started"), true)
        // Changes whenever the camera should re-fit the target and the driver.
        val mapFitKey = (if (showingOrigin) 1 else 2) + (trip?.tripId ?: 0) + route.points.hashCode() + (if (myLocation != null) 1 else 0)
        val fitPoints = listOfNotNull(targetPoint, myLocation)
        // The map centres on the driver first, then the target, and falls back to the company's
        // map point when neither is known.
        val center = myLocation ?: targetPoint ?: companyMap

        // fitKey stays 0 unless both the target and the driver are known. Adding overlayHeight
        // makes a change in sheet size refit the camera. viewportBottomPx tells the map how many
        // pixels at the bottom the sheet covers.
        PelnenexMap(
            modifier = Modifier.fillMaxSize(),
            center = center,
            markers = markers,
            recenterKey = recenterTick,
            fitKey = if (fitPoints.size >= 2) mapFitKey + overlayHeight else 0,
            fitPoints = fitPoints,
            fitVisibleArea = true,
            routePoints = route.points,
            routeColor = DRIVER_ROUTE_COLOR,
            fitPaddingPx = with(density) { 48.dp.roundToPx() },
            viewportBottomPx = overlayHeight
        )

        // Attribution appears only for an "osrm" route that actually has points, and it is lifted
        // above the sheet like the other floating controls.
        if (route.source == "osrm" && route.points.isNotEmpty()) {
            Surface(shape = RoundedCornerShape(8.dp), color = Color.White.copy(alpha = 0.96f), modifier = Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = with(density) { overlayHeight.toDp() } + 12.dp)) {
                RouteAttribution(route)
            }
        }

        // Each tap bumps recenterTick to recenter the map. The button is disabled and its icon
        // muted while there is no driver location.
        Surface(shape = CircleShape, color = Color.White, shadowElevation = 3.dp, onClick = { recenterTick += 1 }, enabled = myLocation != null, modifier = Modifier.align(Alignment.BottomStart).padding(start = 16.dp, bottom = with(density) { overlayHeight.toDp() } + 12.dp).size(48.dp)) {
            Box(contentAlignment = Alignment.Center) { Icon(Icons.Filled.MyLocation, "موقعیت راننده", Modifier.size(22.dp), tint = if (myLocation != null) PelnenexColors.DriverPrimary else PelnenexColors.DriverTextMuted) }
        }

        // onSizeChanged comes before navigationBarsPadding and padding. So the measured height
        // includes the 16dp margin and the navigation bar inset, which is the full strip of screen
        // the sheet covers.
        Surface(shape = RoundedCornerShape(24.dp), shadowElevation = 3.dp, color = PelnenexColors.DriverCard, modifier = Modifier.align(Alignment.BottomCenter).onSizeChanged { overlayHeight = it.height }.navigationBarsPadding().padding(16.dp).fillMaxWidth()) {
            Column(Modifier.heightIn(max = sheetMaxHeight).verticalScroll(rememberScrollState()).padding(16.dp)) {
                // This is a drag-handle bar for looks only; no gesture is attached.
                Box(Modifier.align(Alignment.CenterHorizontally).padding(bottom = 10.dp).size(38.dp, 4.dp).clip(RoundedCornerShape(2.dp)).background(PelnenexColors.DriverBorder))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Surface(shape = RoundedCornerShape(20.dp), color = DriverTripAccentTint) {
                        Text(title, Modifier.padding(horizontal = 12.dp, vertical = 8.dp), color = DriverTripAccentDark, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.weight(1f))
                    // Opening the chat marks it read at once, and the effect above keeps it read
                    // while it stays open.
                    TextButton(onClick = { showChat = true; vm.markChatRead(); }, contentPadding = PaddingValues(horizontal = 8.dp)) {
                        Box {
                            Icon(Icons.AutoMirrored.Filled.Chat, "پیام به مسافر", Modifier.size(18.dp), tint = DriverTripAccent)
                            // The small dot shows only while the UI state reports unread chat.
                            if (hasUnreadChat) Box(Modifier.align(Alignment.TopEnd).size(7.dp).clip(CircleShape).background(PelnenexColors.DriverDanger))
                        }
                        Spacer(Modifier.width(5.dp))
                        Text("پیام به مسافر", color = DriverTripAccentDark, fontSize = 11.sp)
                    }
                }
                RouteFeedback(route, Modifier, driverRouteSnapStage(status), false)
                if (usingManualLocation) Text("موقعیت اصلاح\u200cشده فعال است", color = PelnenexColors.DriverTextMuted, fontSize = 10.sp)
                // The passenger name row is skipped when the name is null or blank.
                trip?.passengerName?.takeIf { it.isNotBlank() }?.let { Text("مسافر: $it", color = PelnenexColors.DriverTextMuted, fontSize = 12.sp) }
                trip?.let { t ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                        Text(demoFareLabel("کرایه سفر"), color = PelnenexColors.DriverTextMuted, fontSize = 12.sp)
                        // The fare is shown only when it is finite and positive. NaN, infinity,
                        // zero or a negative fare shows the "fare not received" text instead.
                        Text(if (t.fare.isFinite() && t.fare > 0) "${toMoney(t.fare).toPersianDigits()} تومان" else "کرایه دریافت نشده", color = PelnenexColors.DriverText, fontWeight = FontWeight.Bold, fontSize = 21.sp)
                    }
                }
                HorizontalDivider(color = PelnenexColors.DriverBorder)
                // The payment row appears only once the trip has started. Any method other than
                // "wallet", null included, shows cash and its icon.
                if (status == "started") { Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) { Icon(if (trip?.paymentMethod == "wallet") Icons.Filled.AccountBalanceWallet else Icons.Filled.Payments, null, Modifier.size(16.dp), tint = PelnenexColors.DriverTextMuted); Spacer(Modifier.width(6.dp)); Text("روش پرداخت: ${if (trip?.paymentMethod == "wallet") "کیف پول" else "نقدی"}", color = PelnenexColors.DriverTextMuted, fontSize = 12.sp) } }
                // The address follows the same origin or destination choice as the map target.
                val address = if (showingOrigin) trip?.originAddress else trip?.destAddress
                Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(if (showingOrigin) "مبدأ" else "مقصد", color = if (showingOrigin) Color(0xFF2850D5) else PelnenexColors.DriverText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Text(address.tripAddressLabel().toPersianDigits(), color = PelnenexColors.DriverText, fontSize = 12.sp, lineHeight = 19.sp, style = TextStyle(textDirection = TextDirection.ContentOrRtl))
                    }
                    Spacer(Modifier.width(8.dp))
                    // Opens an external directions app through ACTION_VIEW. An error shows when
                    // driverDirectionsUrl returns null or the activity start throws, and a
                    // successful start clears it.
                    OutlinedButton(onClick = {
                        if (myLocation != null && targetPoint != null) {
                            val url = driverDirectionsUrl(myLocation, targetPoint)
                            if (url == null) {
                                routeError = "موقعیت برای مسیریابی معتبر نیست."
                            } else {
                                try {
                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                    routeError = null
                                } catch (e: Exception) {
                                    routeError = "برنامه مسیریابی باز نشد؛ مسیر داخل نقشه را بررسی کنید."
                                }
                            }
                        }
                    }, enabled = myLocation != null && targetPoint != null, shape = RoundedCornerShape(12.dp), contentPadding = PaddingValues(horizontal = 9.dp), content = navigateLabel)
                }
                routeError?.let { Text(it, color = PelnenexColors.DriverDanger, fontSize = 11.sp) }
                // The cargo summary comes from uiState.activeTripInfo, not from trip, and shows
                // only when that has cargo.
                uiState.activeTripInfo?.cargo?.let { CargoSummary(it, true, token, true) }
                Spacer(Modifier.height(14.dp))
                // The main button needs no request in flight, the driver online, and one of the
                // three active statuses.
                val actionEnabled = !uiState.actionPending && uiState.isOnline && status in listOf("accepted", "arrived", "started")
                // Cases: "accepted" and a passenger "started" call onAction(null) at once. A
                // passenger "arrived" without a code opens the boarding confirmation. An "arrived"
                // that needs a code, or any cargo "arrived", opens the pickup code dialog. A cargo
                // "started" opens the delivery code dialog.
                Button(onClick = {
                    if (status == "arrived" && boardingWithoutCode) {
                        showBoardingConfirm = true
                    } else if (status != "arrived" && !(isCargoApp() && status == "started")) {
                        onAction(null)
                    } else {
                        // Clears the previous code and the server error before the dialog opens,
                        // so it never starts with stale input.
                        pickupCode = ""
                        vm.dismissTripActionError()
                        showCodeDialog = true
                    }
                }, enabled = actionEnabled, shape = RoundedCornerShape(16.dp), modifier = Modifier.fillMaxWidth().height(52.dp), colors = ButtonDefaults.buttonColors(containerColor = DriverTripAccent)) { Text(if (uiState.actionPending) "در انتظار تأیید سرور…" else buttonText, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
                // Cancelling is offered only while heading to or waiting at the origin, and is
                // blocked while a request is pending.
                if (showingOrigin) { Spacer(Modifier.height(6.dp)); TextButton(onClick = { showCancelDialog = true }, enabled = !uiState.actionPending, modifier = Modifier.align(Alignment.CenterHorizontally).heightIn(min = 48.dp), content = cancelTripLabel) }
                // Confirming goes through vm.cancelTripByDriver rather than onAction, and closes
                // the dialog first.
                if (showCancelDialog) { AlertDialog(onDismissRequest = { showCancelDialog = false }, confirmButton = { TextButton(onClick = { showCancelDialog = false; vm.cancelTripByDriver(); }, content = confirmCancelLabel) }, dismissButton = { TextButton(onClick = { showCancelDialog = false }, content = dismissLabel) }, title = cancelTripBoldLabel, text = cancelTripQuestion) }
                // Rechecks status and boardingWithoutCode, so a flag still true for a frame after
                // a status change cannot show the confirmation at the wrong stage.
                if (showBoardingConfirm && status == "arrived" && boardingWithoutCode) {
                    DriverTripConfirmationDialog(
                        "مسافر سوار شده؟",
                        "پس از تأیید، سفر شروع می\u200cشود. از حضور مسافر در خودرو مطمئن شوید.",
                        "تأیید و شروع سفر",
                        true,
                        !uiState.actionPending && uiState.isOnline,
                        { showBoardingConfirm = false; onAction("office-confirmed") },
                        { showBoardingConfirm = false }
                    )
                }
                // The same dialog serves pickup and delivery. Only the cargo app at "started"
                // counts as delivery, which picks the title, hint and confirm text.
                if (showCodeDialog) {
                    val deliveryCode = isCargoApp() && status == "started"
                    val codeTitle = if (deliveryCode) "کد تحویل گیرنده" else if (isCargoApp()) "کد دریافت بار" else "کد سوار شدن مسافر"
                    val codeHint = if (deliveryCode) "کد چهاررقمی را از گیرنده بپرسید." else if (isCargoApp()) "کد چهاررقمی را از فرستنده بپرسید." else "کد چهاررقمی را از مسافر بپرسید."
                    val codeConfirm = if (deliveryCode) "تأیید کد و تحویل بار" else "تأیید کد و شروع سفر"
                    // Confirm sends the code but does not close the dialog. It stays open to show
                    // a refusal, and the status effect closes it once the server moves the trip
                    // on. Typing clears the shown error.
                    DriverPickupCodeDialog(
                        codeTitle,
                        codeHint,
                        codeConfirm,
                        pickupCode,
                        uiState.tripActionError,
                        uiState.actionPending,
                        uiState.isOnline,
                        { pickupCode = it; vm.dismissTripActionError() },
                        { onAction(pickupCode) },
                        { showCodeDialog = false; vm.dismissTripActionError() }
                    )
                }
            }
        }

        // The incoming-message card floats at the top only when there is a trip and
        // latestIncomingTripMessage returned a message. Dismissing it records that message's id.
        if (trip != null && latestIncomingChat != null) {
            IncomingTripMessageCard(
                "مسافر",
                latestIncomingChat,
                { dismissedChatId = latestIncomingChat.id },
                { showChat = true; vm.markChatRead() },
                Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(16.dp),
                status == "arrived"
            )
        }
    }
}

/** A directions link from the driver to the target, or null when either point isn't valid. */
fun driverDirectionsUrl(from: MapPoint, to: MapPoint): String? {
    // Both ends must pass areValidCoordinates, otherwise the caller shows a routing error instead.
    if (!areValidCoordinates(from.lat, from.lng) || !areValidCoordinates(to.lat, to.lng)) return null
    // Locale.US keeps a dot as the decimal separator and Latin digits whatever the device locale,
    // with six decimals. For example, 35.7 becomes 35.700000.
    return String.format(Locale.US, "https://www.google.com/maps/dir/?api=1&origin=%.6f,%.6f&destination=%.6f,%.6f&travelmode=driving", from.lat, from.lng, to.lat, to.lng)
}

/** Asks for the four-digit code; it stays open for a refused code, whose error shows under the field. */
@Composable
fun DriverPickupCodeDialog(
    title: String,
    hint: String,
    confirmText: String,
    code: String,
    error: String?,
    pending: Boolean,
    online: Boolean,
    onCodeChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Dismissing, whether by tapping outside or by the cancel button, goes to onDismiss, which the
    // caller uses to close and clear the error.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                Text(hint, fontSize = 13.sp)
                OutlinedTextField(
                    value = code,
                    onValueChange = { value -> onCodeChange(value.filter { it.isDigit() }.take(4)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
                // The error appears under the field while it is non-null, and the caller clears it
                // on each edit.
                error?.let { Text(it, color = PelnenexColors.DriverDanger, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = code.length == 4 && !pending && online) {
                // The button is enabled only with exactly four digits, no pending request and an
                // online driver. While a request is pending, the label changes to the waiting
                // text.
                Text(if (pending) "در انتظار تأیید سرور…" else confirmText, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = dismissLabel) },
    )
}

// Labels of the trip sheet's directions and cancel controls.
private val navigateLabel: @Composable RowScope.() -> Unit = {
  Text(text = "مسیریابی", color = Color(0xFF2850D5), fontSize =
      11.sp)
}

/**
 * These are RowScope lambdas, so they can be passed directly as TextButton or OutlinedButton
 * content.
 */
private val cancelTripLabel: @Composable RowScope.() -> Unit = {
  Text(text = "لغو سفر", color =
      PelnenexColors.driverDanger, fontSize = 13.sp)
}

/**
 * Serves as the title slot of the cancel AlertDialog, which takes a plain composable rather than
 * RowScope content.
 */
private val cancelTripBoldLabel: @Composable () -> Unit = {
  Text(
      text = "لغو سفر",
      fontSize = 16.sp,
      fontWeight = FontWeight.Bold,
    )
}

/**
 * Serves as the body text of the cancel confirmation dialog.
 */
private val cancelTripQuestion: @Composable () -> Unit = {
  Text("مطمئنی می\u200cخوای این سفر رو لغو کنی؟", fontSize = 13.5.sp)
}

/**
 * Labels the confirm button that cancels the trip through the view model.
 */
private val confirmCancelLabel: @Composable RowScope.() -> Unit = {
  Text(
      text = "بله، لغو کن",
      color = PelnenexColors.driverDanger,
      fontWeight = FontWeight.Bold
    )
}

/**
 * Shared by the cancel dialog and DriverPickupCodeDialog as their dismiss button content.
 */
private val dismissLabel: @Composable RowScope.() -> Unit = {
  Text(text = "انصراف", color =
      PelnenexColors.driverTextMuted)
}
