/*
 * Holds reusable composable content blocks for the passenger route screen: a location button
 * label, a fare-recalculation button label, and a notice for routes outside the service area, all
 * with fixed Persian text.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The RowScope receiver lets this lambda fill a Row-based slot such as a button's content, laying
 * the 19dp icon, a 6dp gap and the small label out horizontally; the null content description
 * leaves the label as the only text accessibility services read.
 */
private val myLocationButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Filled.MyLocation,
        null,
        modifier = Modifier.size(19.dp)
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text("موقعیت من", fontSize = 12.sp)
}

private val recalculateButtonContent: @Composable RowScope.() -> Unit = {
    Text("محاسبه دوباره کرایه")
}

/**
 * Without a receiver, this block fits any plain composable slot; the Column stacks a bold title
 * over the explanation, aligned to the layout's start edge, which is the right side under a
 * right-to-left layout direction.
 */
private val outOfAreaContent: @Composable () -> Unit = {
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Title and body share the same hard-coded color, so a change to one should usually be
        // made to both.
        Text(
            "خارج از محدوده خدمات",
            color = Color(0xFF9C3029),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(5.dp))
        Text(
            "این مسیر خارج از محدوده فعالیت دفتر است؛ مبدأ یا مقصد را تغییر دهید.",
            color = Color(0xFF9C3029),
            fontSize = 12.sp
        )
    }
}

@Composable
fun PaymentChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // A selected chip is filled and has no border. A disabled chip keeps white text if selected
    // and only mutes the text when unselected.
    Surface(onClick = onClick, modifier = modifier.height(46.dp), enabled = enabled, shape = RoundedCornerShape(13.dp), color = if (selected) PassengerDesign.blue else PelnenexColors.paxCard, border = if (selected) null else androidx.compose.foundation.BorderStroke(1.dp, PassengerDesign.line)) {
        Box(contentAlignment = Alignment.Center) {
            Text(label, color = if (selected) Color.White else if (!enabled) PassengerDesign.muted else PassengerDesign.ink, fontSize = 13.5.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
        }
    }
}
@Composable
fun PassengerRouteSelection(
    origin: MapPoint?,
    dest: MapPoint?,
    originAddress: String?,
    destAddress: String?,
    fare: Double?,
    loading: Boolean,
    message: String?,
    onRequestTrip: () -> Unit,
    onUseLocation: () -> Unit = {},
    onResetRoute: () -> Unit = {},
    cargo: CargoSpecs = CargoSpecs(),
    onCargoChange: (CargoSpecs) -> Unit = {},
) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = PelnenexColors.paxCard, border = androidx.compose.foundation.BorderStroke(1.dp, PassengerDesign.blue)) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.LocationOn, null, modifier = Modifier.size(24.dp), tint = PassengerDesign.blue)
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(if (dest == null) "مقصد را روی نقشه انتخاب کنید" else "مقصد سفر", color = PassengerDesign.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                if (dest != null) {
                    Text(readableAddress(destAddress) ?: "مقصد انتخاب شد", color = PassengerDesign.muted, fontSize = 12.sp, maxLines = 2)
                }
            }
        }
    }
    Spacer(Modifier.height(8.dp))
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(9.dp).clip(CircleShape).background(PassengerDesign.blue))
        Spacer(Modifier.width(10.dp))
        // The elvis operator binds inside the else branch, so the "origin chosen" fallback appears
        // only when an origin exists but readableAddress returns null.
        Text(
            if (origin == null) "ابتدا مبدأ را مشخص کنید" else readableAddress(originAddress) ?: "مبدأ انتخاب شد",
            modifier = Modifier.weight(1f), color = PassengerDesign.ink, fontSize = 12.sp, maxLines = 1
        )
        // One button does two things: before an origin exists it asks for the current location,
        // and after that it resets the route.
        TextButton(onClick = if (origin == null) onUseLocation else onResetRoute) {
            Text(if (origin == null) "موقعیت من" else "تغییر مسیر", fontSize = 12.sp)
        }
    }

    // Cargo options are locked while a request or fare load is in progress.
    if (isCargoApp()) CargoSelection(cargo, onCargoChange, !loading)

    if (fare != null) {
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(demoFareLabel(if (isCargoApp()) "کرایه حمل بار" else "کرایه سفر"), color = PassengerDesign.muted, fontSize = 13.sp)
            Text(toMoney(fare) + " تومان", color = PassengerDesign.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }
    // The hint asks for the origin first and only mentions the destination once the origin is set.
    if (origin == null || dest == null) {
        Text(if (origin == null) "مبدأ را روی نقشه بزنید یا از موقعیت من استفاده کنید." else "برای انتخاب مقصد، روی نقشه بزنید.", modifier = Modifier.padding(vertical = 6.dp), color = PassengerDesign.muted, fontSize = 12.sp)
    }

    // A message containing the out-of-area phrase is shown here as a warning. It is kept out of
    // the red notice below and disables the request button.
    if (message != null && message.contains("خارج از محدوده")) ServiceAreaWarning(message)

    // Any other message shows as red text under the button and does not block a request by itself.
    val friendlyMessage = message?.takeUnless { it.contains("خارج از محدوده") }
    // Both ends, a computed fare and no pending load are all required. With both points set but a
    // null fare, the button stays disabled.
    val canRequestTrip = origin != null && dest != null && !loading && fare != null &&
        (message == null || !message.contains("خارج از محدوده"))

    Button(onClick = onRequestTrip, modifier = Modifier.fillMaxWidth().height(52.dp), enabled = canRequestTrip, shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = PassengerDesign.blue)) {
        // The spinner replaces the label while loading. The button is already disabled then,
        // because canRequestTrip needs !loading.
        if (loading) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White) else Text(
            if (origin != null && dest != null) (if (isCargoApp()) "درخواست وانت" else "درخواست سفر") else "مبدأ و مقصد را انتخاب کنید",
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }
    friendlyMessage?.let { Text(it, modifier = Modifier.padding(top = 8.dp), color = PassengerDesign.red, fontSize = 12.sp) }
}


@Composable
fun CompactPassengerRoute(
    origin: MapPoint?,
    dest: MapPoint?,
    originAddress: String?,
    destAddress: String?,
    fare: Double?,
    loading: Boolean,
    message: String?,
    onEditOrigin: () -> Unit,
    onEditDest: () -> Unit,
    onUseLocation: () -> Unit,
    onRequestTrip: () -> Unit,
    onRetryFare: () -> Unit = {},
) {
    // The fare and request view appears only once both ends are set. Otherwise the user is
    // prompted for the origin first, then the destination.
    if (origin != null && dest != null) {
        PassengerFareRequest(
            fare, loading,
            inServiceArea = !(message != null && message.contains("خارج از محدوده")), onRequestTrip,
        )
    } else {
        val missingOrigin = origin == null
        val prompt = if (missingOrigin) "مبدأ کجاست؟" else "مقصد کجاست؟"
        Text(prompt, color = PassengerDesign.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            val paxButtonShape = RoundedCornerShape(12.dp)
            val paxButtonPadding = PaddingValues(horizontal = 8.dp)
            // This calls onUseLocation whichever end is missing, so the handler must decide which
            // end the location fills.
            Button(
                onClick = onUseLocation,
                modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                shape = paxButtonShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFE8EFFF), contentColor = PassengerDesign.blue
                ),
                contentPadding = paxButtonPadding,
                content = myLocationButtonContent,
            )
            // Search edits the origin while it is missing and the destination afterwards, matching
            // the prompt above.
            OutlinedButton(
                onClick = if (missingOrigin) onEditOrigin else onEditDest,
                modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                shape = paxButtonShape,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = PassengerDesign.blue),
                border = androidx.compose.foundation.BorderStroke(1.dp, PassengerDesign.blue),
                contentPadding = paxButtonPadding,
            ) {
                Icon(Icons.Filled.Search, null, modifier = Modifier.size(19.dp))
                Spacer(Modifier.width(6.dp))
                Text(if (missingOrigin) "جستجوی مبدأ" else "جستجوی مقصد", fontSize = 12.sp)
            }
        }
    }

    // The out-of-area warning appears only with a full route. The same message is still excluded
    // from the notice below.
    if (origin != null && dest != null && message != null && message.contains("خارج از محدوده")) {
        Spacer(Modifier.height(8.dp))
        ServiceAreaWarning(message)
    }

    message?.takeUnless { it.contains("خارج از محدوده") }?.let {
        Spacer(Modifier.height(8.dp))
        PaxNotice(it, true)
        // Retry is offered only when a non-area message is shown for a full route with no fare. It
        // is disabled while a load is running.
        if (origin != null && dest != null && fare == null) {
            TextButton(onClick = onRetryFare, enabled = !loading, content = recalculateButtonContent)
        }
    }
}

@Composable
private fun PassengerFareRequest(
    fare: Double?,
    loading: Boolean,
    inServiceArea: Boolean,
    onRequest: () -> Unit,
) {
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(
                demoFareLabel("هزینه سفر"),
                color = PassengerDesign.muted,
                fontSize = 13.sp
            )
            Spacer(Modifier.weight(1f))
            Text(
                text = when {
                    // A known fare is shown even while loading. The dash appears only when there
                    // is no fare and nothing loading.
                    fare != null -> "${toPersianDigits(toMoney(fare))} تومان"
                    loading -> "در حال محاسبه…"
                    else -> "—"
                },
                color = PassengerDesign.ink,
                fontSize = 23.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = onRequest,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = fare != null && !loading && inServiceArea,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = PassengerDesign.blue),
        ) {
            if (loading) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                Text("درخواست سفر", fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
        }
    }


@Composable
private fun ServiceAreaWarning(message: String) {
    // Callers pass this only messages that contain the out-of-area phrase.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
        shape = RoundedCornerShape(12.dp), color = Color(0xFFFFF1F0),
        border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFFEFC1BE)),
        content = outOfAreaContent,
    )
}
