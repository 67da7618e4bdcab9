/*
 * Draws the driver's incoming-offer screen: a non-interactive map that frames the current offer's
 * pickup and drop-off with its road route, and a bottom sheet holding a horizontal pager of offer
 * cards. The pager's current page picks which offer the map shows. The sheet's measured height
 * flows back into the map's padding, fit key and viewport, so the framed pins stay above the
 * sheet. A screen-level clock ticking each second drives every card's countdown. A single
 * pending-acceptance trip id disables the accept button on all cards while one acceptance is under
 * way.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Incoming ride-offer screen: a route map on top, and offer cards you can
 * swipe through when several requests queue up.
 *
 * @param pendingAcceptanceTripId The trip whose acceptance is in progress.
 *   While it is non-null, every accept control stays disabled.
 */
@Composable
fun DriverOffersScreen(
    token: String,
    offers: List<TripOffer>,
    myLocation: MapPoint?,
    onAccept: (Int) -> Unit,
    onReject: (Int) -> Unit,
    pendingAcceptanceTripId: Int? = null,
) {
    // With no offers nothing is drawn, not even the status bar styling; every later `offers.size -
    // 1` and index clamp depends on this guarantee of at least one offer.
    if (offers.isEmpty()) return
    BrandStatusBar(darkIcons = false)
    // Measured height of the bottom sheet, used to keep map content clear of it.
    var sheetHeightPx by remember { mutableStateOf(0) }
    val density = LocalDensity.current
    // pageCount is a lambda, so the pager reads the current list size on each use and follows
    // offers being added or removed.
    val pagerState = rememberPagerState(pageCount = { offers.size })
    // Keyed on the list size, so it reruns only when the count changes; e.g. on the third page of
    // 3 offers, if the list drops to 2 the pager jumps to index 1 rather than staying past the
    // end.
    LaunchedEffect(offers.size) {
        if (offers.isNotEmpty() && pagerState.currentPage >= offers.size) {
            pagerState.scrollToPage(offers.size - 1)
        }
    }
    // Ticks once a second to drive each offer's countdown.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Runs for as long as the screen stays in composition and is cancelled when it leaves; each
    // update of `now` recomposes the pager so every visible card re-derives its seconds.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            now = System.currentTimeMillis()
        }
    }
    // The clamp covers the frame between the list shrinking and the effect above scrolling back;
    // e.g. page 2 with 2 offers reads index 1.
    val currentOffer = offers.getOrNull(pagerState.currentPage.coerceIn(0, offers.size - 1))
        ?: return
    val original = MapPoint(currentOffer.originLat, currentOffer.originLng, "مبدأ")
    val destination = MapPoint(currentOffer.destLat, currentOffer.destLng, "مقصد")
    // The key changes with each trip id, so swiping to another offer hands rememberRoadRoute a
    // distinct key along with the new endpoints.
    val routeKey = "offer:${currentOffer.tripId}"
    val directRoute = rememberRoadRoute(token, original, destination, routeKey)
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Fills the map area left visible above the sheet, inset by the status bar and by the
        // measured sheet height plus 12dp.
        DriverStatusAnchor(
            modifier = Modifier.matchParentSize().statusBarsPadding()
                .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = with(density) { sheetHeightPx.toDp() } + 12.dp),
        )
        // Pins for both endpoints, plus the driver's own location when known.
        val markers = remember(currentOffer, myLocation) {
            // Rebuilt only when the offer or the driver's location changes; with no location there
            // are just the two endpoint pins.
            buildList {
                add(MapPoint(currentOffer.originLat, currentOffer.originLng, "مبدأ", PinKind.ORIGIN))
                add(MapPoint(currentOffer.destLat, currentOffer.destLng, "مقصد", PinKind.DEST))
                myLocation?.let { add(MapPoint(it.lat, it.lng, "من", PinKind.ME)) }
            }
        }
        // The map centres on the midpoint between pickup and drop-off.
        val center = MapPoint(
            (currentOffer.originLat + currentOffer.destLat) / 2,
            (currentOffer.originLng + currentOffer.destLng) / 2,
            "وسط مسیر",
        )
        // 52dp converted to pixels for the map's fit padding, e.g. 156 px at a density of 3.
        val pad = with(density) { 52.dp.roundToPx() }
        // The driver's own pin is left out of fitting, so the camera frames only pickup and
        // drop-off and the driver's pin may sit off-screen.
        val framedPins = markers.filter { it.kind != PinKind.ME }
        // fitKey folds trip id, sheet height in px and the route's hash into one Int, so a change
        // in any of them gives a new key; viewportBottomPx tells the map how much of its bottom
        // the sheet covers.
        PelnenexMap(
            modifier = Modifier.matchParentSize(),
            center = center,
            markers = markers,
            zoom = 16.0,
            fitKey = currentOffer.tripId + sheetHeightPx + directRoute.points.hashCode(),
            fitPoints = framedPins,
            interactive = false,
            routePoints = directRoute.points,
            routeColor = DRIVER_ROUTE_COLOR,
            fitPaddingPx = pad,
            viewportBottomPx = sheetHeightPx,
        )
        // Offer sheet pinned to the bottom; its measured height feeds the map padding.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .onSizeChanged { sheetHeightPx = it.height }
                .navigationBarsPadding(),
        ) {
            // Small label card above the pager with a fixed caption and the route status shown by
            // RouteFeedback for the current offer's route.
            Surface(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                shape = RoundedCornerShape(12.dp),
                color = Color.White.copy(alpha = 0.94f),
            ) {
                Column(
                    Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                ) {
                    Text(
                        "نقشه ۱\u066b۳",
                        color = Color(0xFF596779),
                        fontSize = 10.sp,
                    )
                    RouteFeedback(directRoute)
                }
            }
            Spacer(Modifier.height(8.dp))

            // The counter pill appears only with several offers and shows the 1-based position,
            // e.g. page index 0 of 3 offers shows 1 and 3.
            if (offers.size > 1) {
                Surface(
                    modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = 10.dp),
                    shape = RoundedCornerShape(50),
                    color = PelnenexColors.driverCard.copy(alpha = 0.92f),
                    shadowElevation = 6.dp,
                ) {
                    Text(
                        "درخواست ${pagerState.currentPage + 1} از ${offers.size} — برای بقیه، کارت را بکشید",
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                        color = PelnenexColors.driverText,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            // Pages are keyed by trip id, so a card keeps its page identity when the list
            // reorders; a missing offer falls back to its page index.
            HorizontalPager(
                state = pagerState,
                contentPadding = PaddingValues(horizontal = 16.dp),
                pageSpacing = 10.dp,
                key = { page -> offers.getOrNull(page)?.tripId ?: page },
            ) { page ->
                val offer = offers.getOrNull(page) ?: return@HorizontalPager
                // deadlineMs is compared with the ticking clock in milliseconds and truncated to
                // whole seconds, e.g. 7,400 ms left shows 7. A passed deadline clamps to 0, more
                // than 15 s away clamps to 15, and a deadline of 0 or less shows 15.
                val secondsLeft = if (offer.deadlineMs > 0)
                    ((offer.deadlineMs - now) / 1000).toInt().coerceIn(0, 15)
                else 15
                // Only the card whose trip is pending shows the accepting state, while every
                // card's accept button is blocked as long as any acceptance is pending.
                DriverOfferCard(
                    offer = offer,
                    secondsLeft = secondsLeft,
                    onAccept = { onAccept(offer.tripId) },
                    onReject = { onReject(offer.tripId) },
                    accepting = pendingAcceptanceTripId == offer.tripId,
                    acceptanceBlocked = pendingAcceptanceTripId != null,
                )
            }

            // One dot per offer marks the current page; the dots appear only when there is more
            // than one offer.
            if (offers.size > 1) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 12.dp),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    // The selected dot is drawn at 9dp in the primary colour, and the others at
                    // 7dp in the translucent card colour.
                    offers.indices.forEach { index ->
                        val selected = index == pagerState.currentPage
                        Box(
                            Modifier
                                .padding(horizontal = 3.dp)
                                .size(if (selected) 9.dp else 7.dp)
                                .clip(CircleShape)
                                .background(
                                    if (selected) PelnenexColors.driverPrimary
                                    else PelnenexColors.driverCard.copy(alpha = 0.85f),
                                ),
                        )
                    }
                }
            } else {
                // With a single offer, a plain gap takes the place of the dots row so the card
                // does not touch the bottom edge.
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

/**
 * Stateless offer card showing a header with an optional office badge, the distance, an optional
 * cargo summary, pickup and drop-off rows, the fare and payment method, and the action buttons.
 * Its only own state is the scroll position. Accept is disabled whenever acceptanceBlocked is
 * true, and reject only while this card itself is accepting.
 */
@Composable
fun DriverOfferCard(
    offer: TripOffer,
    secondsLeft: Int,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    accepting: Boolean = false,
    acceptanceBlocked: Boolean = false,
) {
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = Color.White,
        shadowElevation = 6.dp,
    ) {
        // Height is capped at 60% of the screen height, e.g. 480dp on an 800dp-tall screen; longer
        // content, such as cargo details, scrolls inside the card.
        Column(
            Modifier
                .heightIn(max = LocalConfiguration.current.screenHeightDp.dp * 0.6f)
                .verticalScroll(rememberScrollState())
                .padding(20.dp)
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // isCargoApp picks between the freight wording and the passenger-trip wording for
                // the header.
                val requestLabel = if (isCargoApp()) {
                    "درخواست جدید حمل بار"
                } else {
                    "درخواست سفر جدید"
                }
                Text(
                    requestLabel,
                    color = PelnenexColors.driverText,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                // The badge appears only when source is exactly "office"; any other value,
                // including empty, shows none.
                if (offer.source == "office") {
                    Spacer(Modifier.width(10.dp))
                    OfficeTripBadge()
                }
            }
            Spacer(Modifier.height(6.dp))
            // Distance is formatted to one decimal, e.g. 3.46 becomes 3.5, using the default
            // locale, which decides the digits and decimal separator.
            Text(
                "مسافت سفر · %.1f کیلومتر".format(offer.distanceKm),
                color = PelnenexColors.driverTextMuted,
                fontSize = 12.sp,
            )
            // Freight offers also show their cargo details.
            offer.cargo?.let { CargoSummary(it, true, SessionStore.loadToken(LocalContext.current) ?: "") }
            Spacer(Modifier.height(20.dp))
            // destination = false gives the round blue pickup marker; the drop-off row below gets
            // the dark square one.
            DriverOfferAddress(
                label = "مبدأ",
                address = tripAddressLabel(offer.originAddress),
                destination = false,
            )
            Spacer(Modifier.height(14.dp))
            DriverOfferAddress(
                label = "مقصد",
                address = tripAddressLabel(offer.destAddress),
                destination = true,
            )
            Spacer(Modifier.height(20.dp))
            HorizontalDivider(color = Color(0xFFE6E9EE))
            Row(Modifier.fillMaxWidth().padding(vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                // Weights of 1.6 to 1 give the fare column about 62% of the width left over after
                // the divider and spacer.
                Column(Modifier.weight(1.6f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Filled.Payments,
                            contentDescription = null,
                            modifier = Modifier.size(17.dp),
                            tint = PelnenexColors.driverTextMuted,
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            demoFareLabel("هزینه سفر"),
                            color = PelnenexColors.driverTextMuted,
                            fontSize = 12.sp,
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "${offer.fare.toMoney()} تومان",
                        color = PelnenexColors.driverText,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // A 1dp-wide, 40dp-tall line separates the fare column from the payment column.
                Box(Modifier.width(1.dp).height(40.dp).background(Color(0xFFE6E9EE)))
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Filled.AccountBalanceWallet,
                            contentDescription = null,
                            modifier = Modifier.size(17.dp),
                            tint = PelnenexColors.driverTextMuted,
                        )
                        Spacer(Modifier.width(6.dp))
                        Text("پرداخت", color = PelnenexColors.driverTextMuted, fontSize = 12.sp)
                    }
                    Spacer(Modifier.height(6.dp))
                    // Only the exact value "wallet" shows the wallet label; any other value,
                    // including empty or unknown methods, shows the other label.
                    Text(
                        if (offer.paymentMethod == "wallet") "کیف پول" else "نقدی",
                        color = PelnenexColors.driverText,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The countdown badge sits inside the accept button; the button's label switches
                // while this card's acceptance is pending.
                Button(
                    onClick = onAccept,
                    modifier = Modifier.weight(1.4f).heightIn(min = 54.dp),
                    enabled = !acceptanceBlocked,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = DriverTripAccent,
                        contentColor = Color.White,
                    ),
                ) {
                    Text(
                        if (accepting) "در حال بررسی" else "پذیرش سفر",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.width(8.dp))
                    Box(
                        Modifier
                            .size(24.dp)
                            .clip(CircleShape)
                            .background(Color(0x33FFFFFF)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "$secondsLeft",
                            color = Color.White,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // Reject is disabled only on the card being accepted, so other queued offers can
                // still be rejected during a pending acceptance.
                OutlinedButton(
                    onClick = onReject,
                    modifier = Modifier.weight(1f).heightIn(min = 54.dp),
                    enabled = !accepting,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = DriverTripAccentDark,
                    ),
                    border = BorderStroke(1.dp, DriverTripAccent),
                ) {
                    Text("عدم قبول سفر", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * One address row: label and address text take the remaining width, followed by a marker that is a
 * blue circle for pickup or a dark rounded square for drop-off, with a short stem below it.
 */
@Composable
private fun DriverOfferAddress(
    label: String,
    address: String,
    destination: Boolean,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The same tint colours both the outer marker shape and the stem, so pickup and drop-off
        // stay visually distinct.
        val markerTint = if (destination) Color(0xFF141414) else Color(0xFF2D4BCC)
        Column(Modifier.weight(1f)) {
            Text(
                label,
                color = PelnenexColors.driverTextMuted,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                address,
                color = PelnenexColors.driverText,
                fontSize = 14.sp,
                lineHeight = 21.sp,
            )
        }
        Spacer(Modifier.width(14.dp))
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .background(markerTint, if (destination) RoundedCornerShape(5.dp) else CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // White 8dp core in the matching shape, giving the marker a ring-like look.
                Box(
                    Modifier.size(8.dp)
                        .background(Color.White, if (destination) RoundedCornerShape(2.dp) else CircleShape),
                )
            }
            Box(
                Modifier
                    .width(3.dp)
                    .height(9.dp)
                    .background(markerTint, RoundedCornerShape(2.dp)),
            )
        }
    }
}

/**
 * Accept/reject buttons laid out side by side, or stacked when
 * [taxiShahrStackOfferActions] decides the width is too narrow for the
 * current font scale.
 */
@Composable
private fun TaxiShahrOfferActions(
    secondsLeft: Int,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    accepting: Boolean,
    acceptanceBlocked: Boolean,
) {
    // Font scale is read outside BoxWithConstraints and passed along with the measured width, so
    // the layout choice accounts for enlarged text.
    val fontScale = LocalDensity.current.fontScale
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // For example, 360dp wide at font scale 1.3 gives about 277dp, which is under 300, so the
        // buttons stack; at scale 1.0 it is 360dp, and they sit side by side.
        val stacked = taxiShahrStackOfferActions(maxWidth, fontScale)
        // Each button is a composable lambda taking a modifier, so the same button can be full
        // width in a column or weighted in a row.
        val acceptAction = @Composable { modifier: Modifier ->
            Button(
                onClick = onAccept,
                modifier = modifier.heightIn(min = 54.dp),
                enabled = !acceptanceBlocked,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = DriverTripAccent,
                    contentColor = Color.White,
                ),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 12.dp),
            ) {
                // A single line without wrapping keeps the label from breaking inside the narrow
                // side-by-side button.
                Text(
                    if (accepting) "در حال بررسی" else "پذیرش سفر",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    softWrap = false,
                    maxLines = 1,
                )
                Spacer(Modifier.width(6.dp))
                Box(
                    Modifier
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(Color(0x33FFFFFF)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "$secondsLeft",
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        // Same enable rule as on the card: reject is disabled only while this offer itself is
        // being accepted.
        val rejectAction = @Composable { modifier: Modifier ->
            OutlinedButton(
                onClick = onReject,
                modifier = modifier.heightIn(min = 54.dp),
                enabled = !accepting,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = DriverTripAccentDark,
                ),
                border = BorderStroke(1.dp, DriverTripAccent),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 12.dp),
            ) {
                Text("عدم قبول سفر", fontWeight = FontWeight.Bold)
            }
        }

        // When stacked, accept comes first and both buttons take the full width; otherwise each
        // takes half the row.
        if (stacked) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                acceptAction(Modifier.fillMaxWidth())
                rejectAction(Modifier.fillMaxWidth())
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                acceptAction(Modifier.weight(1f))
                rejectAction(Modifier.weight(1f))
            }
        }
    }
}

/** Marks an offer that the office booked for the passenger. */
@Composable
private fun OfficeTripBadge() {
    Surface(shape = RoundedCornerShape(10.dp), color = DriverTripAccentTint) {
        Text("سفر دفتر", Modifier.padding(horizontal = 10.dp, vertical = 4.dp), color = DriverTripAccentDark, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

/** Accept and reject sit side by side unless the row is narrow for the text size. */
internal fun taxiShahrStackOfferActions(maxWidth: Dp, fontScale: Float): Boolean = maxWidth / fontScale < 300.dp
