/*
 * Draws the passenger's view of one trip and picks its layout from the trip status string: a
 * searching view while waiting for a driver, a cancelled view, a no-driver view, or the live-trip
 * view with driver, pickup code, payment and fare. State from the view model comes in through two
 * collected flows. Per-trip local state covers the cancel dialog, the chosen payment method and
 * its lock, and the progress and error of a payment change. The payment change is the only network
 * call made here, sent through the trip repository in a coroutine from this composition's scope.
 * Helper functions give the status and cancellation titles, check which payment switches are
 * allowed, and build the cancel and rating dialogs.
 */
package ir.pelnenex.taxi

import androidx.compose.material3.OutlinedTextField

import androidx.compose.material3.TextButton

import androidx.compose.material3.AlertDialog

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.CompositionLocalProvider

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun PassengerActiveTrip(
    trip: TripResponse,
    token: String,
    vm: PassengerTripViewModel,
    walletBalance: Long?,
    onCancel: () -> Unit,
    onBack: () -> Unit,
    onOpenChat: () -> Unit = {}
) {
    // Both flows are collected as Compose state, so every new view-model emission recomposes the
    // whole screen; ui supplies loading, message, driver location and unread-chat flags.
    val ui by vm.uiState.collectAsState()
    val cancellationPending by vm.cancellationPending.collectAsState()
    // Keyed on trip.id, so these locals reset to their defaults when a different trip is shown,
    // but survive status changes of the same trip.
    var cancelSheetOpen by remember(trip.id) { mutableStateOf(false) }
    var paymentMethod by remember(trip.id) { mutableStateOf(trip.payment_method ?: "cash") }
    var locallyLocked by remember(trip.id) { mutableStateOf(false) }
    var paymentBusy by remember(trip.id) { mutableStateOf(false) }
    var paymentError by remember(trip.id) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Re-syncs the local choice whenever the server's payment_method changes, so a refreshed trip
    // overrides a stale local value; a null method falls back to cash.
    LaunchedEffect(trip.payment_method) { paymentMethod = trip.payment_method ?: "cash" }
    // Repeats the chip checks at call time, so a second tap while a request is in flight, a tap
    // after the trip has left the started state, or a disallowed switch sends nothing.
    val choosePayment: (String) -> Unit = choose@{ next ->
        if (paymentBusy || trip.status != "started" || paymentMethod == next || !canChooseTripPayment(next, paymentMethod, trip.payment_method_locked == true || locallyLocked)) return@choose
        paymentBusy = true
        paymentError = null
        scope.launch {
            try {
                // The local method changes only after the server accepts; on success the lock is
                // also set locally, so the chips lock at once without waiting for the trip to be
                // fetched again.
                val response = Repositories.trips.changePaymentMethod(token, trip.id, PaymentMethodBody(next))
                if (response.isSuccessful) {
                    paymentMethod = next
                    locallyLocked = true
                } else {
                    // Shows the message taken from the error body, or the fixed fallback text when
                    // apiErrorOf yields null.
                    paymentError = apiErrorOf(response.errorBody()?.string())
                        ?: "تغییر روش پرداخت تأیید نشد."
                }
            } catch (cause: CancellationException) {
                // Rethrown so that leaving the composition cancels the coroutine normally instead
                // of showing it as a failed payment change.
                throw cause
            } catch (_: Exception) {
                paymentError = "تغییر روش پرداخت تأیید نشد؛ وضعیت دوباره از سرور دریافت می‌شود."
            } finally {
                // Runs on success, failure and cancellation alike, so the chips and progress bar
                // never stay stuck in the busy state.
                paymentBusy = false
            }
        }
    }
    // The dialog is composed on top of whichever branch follows; submitting does not close it, so
    // it stays up with the pending flag and ui.message until dismissed or the trip id changes.
    if (cancelSheetOpen) {
        PaxCancelScreen(
            trip = trip,
            token = token,
            loading = cancellationPending,
            error = ui.message,
            onDismiss = { cancelSheetOpen = false },
            onSubmit = onCancel
        )
    }
    // Both waiting states share the searching view; the only action offered is opening the cancel
    // dialog, disabled while a cancellation is pending.
    if (trip.status == "requested" || trip.status == "assigned") {
        Column(
            Modifier.fillMaxWidth().padding(vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(38.dp),
                color = PassengerDesign.blue,
                strokeWidth = 3.dp
            )
            Spacer(Modifier.height(20.dp))
            Text(
                "در حال جستجوی راننده…",
                color = PassengerDesign.ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "درخواست شما برای رانندگان نزدیک ارسال می‌شود.",
                color = PassengerDesign.muted,
                fontSize = 12.sp
            )
        }
        Spacer(Modifier.height(12.dp))
        PaxSecondary(
            "لغو درخواست",
            { cancelSheetOpen = true },
            enabled = !cancellationPending
        )
    } else if (trip.status.isCancelledTrip()) {
        Text(
            cancellationTitle(trip.cancellation_actor),
            color = PassengerDesign.ink,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(12.dp))
        Text(
            "این سفر دیگر فعال نیست. برای همین مسیر می‌توانید درخواست تازه‌ای ثبت کنید؛ کرایه دوباره محاسبه می‌شود.",
            color = PassengerDesign.muted,
            fontSize = 13.sp
        )
        Spacer(Modifier.height(12.dp))
        // The first argument differs between the two rows, with false for the origin and true for
        // the destination.
        PaxAddress(false, "مبدأ", trip.origin_address)
        PaxAddress(true, "مقصد", trip.dest_address)
        Spacer(Modifier.height(12.dp))
        PaxNotice(
            "وضعیت کسر یا بازگشت وجه را در تراکنش‌های کیف پول بررسی کنید."
        )
        Spacer(Modifier.height(16.dp))
        // Retrying asks the view model for a new request; the busy flag and the disabled back
        // button both follow ui.loading, so neither can be used twice while it runs.
        PaxButton("درخواست مجدد", { vm.retryTrip() }, busy = ui.loading)
        Spacer(Modifier.height(8.dp))
        PaxSecondary(
            text = "بازگشت به خانه",
            onClick = onBack,
            enabled = !ui.loading
        )
    } else if (trip.status == "no_driver") {
        Column(
            Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A fixed light-red circle with an exclamation mark stands in for an icon in the
            // no-driver view.
            Surface(
                modifier = Modifier.size(64.dp),
                shape = CircleShape,
                color = Color(0xFFFFEEEE)
            ) {
                Text("!", Modifier.padding(22.dp), fontSize = 24.sp, fontWeight = FontWeight.Black)
            }
            Spacer(Modifier.height(16.dp))
            Text(
                "متأسفانه راننده‌ای پیدا نشد",
                color = PassengerDesign.ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                "می‌توانید همین مسیر را دوباره درخواست کنید.",
                Modifier.padding(top = 8.dp),
                color = PassengerDesign.muted,
                fontSize = 12.sp
            )
        }
        PaxAddress(false, "مبدأ", trip.origin_address)
        PaxAddress(true, "مقصد", trip.dest_address)
        Spacer(Modifier.height(16.dp))
        PaxButton("درخواست مجدد", { vm.retryTrip() }, busy = ui.loading)
        Spacer(Modifier.height(8.dp))
        PaxSecondary(
            text = "تغییر مسیر",
            onClick = { vm.returnToRoute() },
            enabled = !ui.loading
        )
    } else {
        // Any status not caught above ends here, including completed; unknown statuses get the
        // generic label from passengerStatusLabel.
        Text(
            passengerStatusLabel(trip.status),
            color = PassengerDesign.ink,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(12.dp))
        // A cargo summary shows whenever the trip carries cargo, in any of the states that reach
        // this branch.
        trip.cargo?.let { CargoSummary(it, token = token) }
        if (trip.status == "accepted" || trip.status == "arrived" || trip.status == "started") {
            // With no location yet it shows a fetching message; a location whose label equals the
            // fixed manual-position text gets a note that the point is fixed; any other label is
            // treated as a fresh position.
            Text(
                when (val driverLocation = ui.driverLocation) {
                    null -> "موقعیت تازه راننده در دسترس نیست؛ در حال دریافت…"
                    else -> when (driverLocation.label) {
                        "موقعیت دستی راننده" -> "راننده موقعیت را دستی اصلاح کرده؛ این نقطه ثابت است."
                        else -> "موقعیت تازه راننده"
                    }
                },
                color = PassengerDesign.muted,
                fontSize = 12.sp
            )
            Spacer(Modifier.height(8.dp))
            // The whole driver card, chat button included, is skipped when the trip has no driver
            // object, even in accepted, arrived or started.
            trip.driver?.let { driver ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Surface(
                        modifier = Modifier.size(52.dp),
                        shape = CircleShape,
                        color = PassengerDesign.soft
                    ) {
                        Icon(Icons.Filled.DirectionsCar, null, Modifier.padding(14.dp))
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            driver.full_name ?: "راننده",
                            color = PassengerDesign.ink,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            driver.car_model ?: "",
                            color = PassengerDesign.muted,
                            fontSize = 12.sp
                        )
                    }
                    // The rating is printed as given after a star, with no rounding or formatting.
                    driver.rating?.let {
                        Text("★ $it", color = PelnenexColors.paxWarning, fontSize = 12.sp)
                    }
                }
                // A null or blank plate shows no plate box at all.
                driver.plate_number?.takeIf { it.isNotBlank() }?.let { plate ->
                    Surface(
                        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                        shape = RoundedCornerShape(8.dp),
                        color = Color.White,
                        border = BorderStroke(1.dp, PassengerDesign.line)
                    ) {
                        // متن پلاک چپ‌به‌راست نمایش داده می‌شود تا ترتیب کاراکترهایش به هم نریزد.
                        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                            Text(
                                plate,
                                modifier = Modifier.padding(12.dp),
                                color = PassengerDesign.ink,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Keyed on vm and onOpenChat, so the same lambda instance is reused across
                // recompositions; the chat opens first and is then marked read on the view model.
                val openChat = remember(vm, onOpenChat) {
                    {
                        onOpenChat()
                        vm.markChatRead()
                    }
                }
                PaxSecondary(
                    text = if (ui.hasUnreadChat) "پیام جدید از راننده • گفتگو" else "گفتگو با راننده",
                    onClick = openChat
                )
            }
        }
        // The pickup code is shown only before the ride starts and only when it is non-blank;
        // after the start it is gone from the screen.
        if (trip.status == "accepted" || trip.status == "arrived") {
            trip.pickup_code?.takeIf { it.isNotBlank() }?.let { code ->
                Spacer(Modifier.height(16.dp))
                Surface(
                    Modifier.fillMaxWidth(),
                    shape = PassengerDesign.radius,
                    color = PassengerDesign.soft
                ) {
                    Column(
                        Modifier.padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            "کد شروع سفر",
                            color = PassengerDesign.muted,
                            fontSize = 12.sp
                        )
                        // Left-to-right layout keeps the code's characters in their order, and the
                        // wide letter spacing keeps them apart when read aloud.
                        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                            Text(
                                code,
                                color = PassengerDesign.blue,
                                fontSize = 32.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 8.sp
                            )
                        }
                        Text(
                            "پس از سوار شدن، کد را به راننده بگویید.",
                            color = PassengerDesign.muted,
                            fontSize = 11.sp
                        )
                    }
                }
            }
        }
        // Payment can be changed only during the started state; in every other live state the
        // method is not shown at all.
        if (trip.status == "started") {
            Spacer(Modifier.height(16.dp))
            Text("روش پرداخت", color = PassengerDesign.muted, fontSize = 12.sp)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The lock is either the server flag or the local flag set after a successful
                // change; a null server flag counts as unlocked.
                val paymentLocked = trip.payment_method_locked == true || locallyLocked
                // Each chip is enabled only when not busy and canChooseTripPayment allows the
                // switch; while locked on wallet only the cash chip stays enabled, and while
                // locked on cash neither does.
                PaymentChip(
                    label = "نقدی",
                    selected = paymentMethod == "cash",
                    onClick = { choosePayment("cash") },
                    modifier = Modifier.weight(1f),
                    enabled = !paymentBusy && canChooseTripPayment("cash", paymentMethod, paymentLocked)
                )
                PaymentChip(
                    label = "کیف پول",
                    selected = paymentMethod == "wallet",
                    onClick = { choosePayment("wallet") },
                    modifier = Modifier.weight(1f),
                    enabled = !paymentBusy && canChooseTripPayment("wallet", paymentMethod, paymentLocked)
                )
            }
            if (paymentBusy) {
                LinearProgressIndicator(
                    Modifier.fillMaxWidth().padding(top = 8.dp),
                    color = PassengerDesign.blue
                )
            }
            // The lock notice matches the switch rule: on wallet it says a cash request is still
            // possible, on cash it says the method is locked.
            if (trip.payment_method_locked == true || locallyLocked) {
                Text(
                    if (paymentMethod == "wallet") {
                        "در صورت کمبود موجودی، می‌توانید درخواست پرداخت نقدی بدهید."
                    } else {
                        "روش پرداخت این سفر قفل شده است."
                    },
                    color = PassengerDesign.muted,
                    fontSize = 11.sp
                )
            }
            // Hidden when the balance is unknown or wallet is already chosen; for example a
            // balance of 40000 against a fare of 55000 with cash selected shows the hint.
            if (walletBalance != null && walletBalance < trip.fare && paymentMethod != "wallet") {
                Text(
                    "برای پرداخت از کیف پول، موجودی کافی لازم است.",
                    color = PassengerDesign.muted,
                    fontSize = 11.sp
                )
            }
            paymentError?.let {
                PaxNotice(it, error = true)
            }
        }
        Spacer(Modifier.height(16.dp))
        Surface(color = PassengerDesign.soft, shape = RoundedCornerShape(12.dp)) {
            Row(Modifier.fillMaxWidth().padding(14.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("هزینه سفر", color = PassengerDesign.muted, fontSize = 12.sp)
                Text(
                    text = "${toMoney(trip.fare)} تومان",
                    color = PassengerDesign.ink,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // Cancelling from the live view is offered only before the ride starts; once started, no
        // cancel button is shown.
        if (trip.status == "accepted" || trip.status == "arrived") {
            Spacer(Modifier.height(12.dp))
            PaxSecondary(
                "لغو سفر",
                { cancelSheetOpen = true },
                enabled = !cancellationPending
            )
        }
        if (trip.status == "completed" || trip.status == "cancelled" || trip.status == "cancelled_by_driver") {
            Spacer(Modifier.height(16.dp))
            PaxButton("بازگشت به خانه", onClick = onBack)
        }
    }
    // The view-model message is shown under every branch, and the open cancel dialog also shows it
    // as its error.
    ui.message?.let {
        Spacer(Modifier.height(8.dp))
        PaxNotice(it, error = true)
    }
}

/**
 * Only the four live or finished statuses have their own titles; any other value, such as the
 * waiting statuses, gets the generic title.
 */
fun passengerStatusLabel(status: String): String = when (status) {
    "accepted" -> "راننده در راه است"
    "arrived" -> "راننده به مبدأ رسید"
    "started" -> "در مسیر مقصد"
    "completed" -> "سفر به پایان رسید"
    else -> "وضعیت سفر"
}

/**
 * A null or unknown actor gets the neutral title without naming who cancelled.
 */
fun cancellationTitle(actor: String?): String = when (actor) {
    "driver" -> "راننده سفر را لغو کرد"
    "office" -> "سفر از طرف دفتر لغو شد"
    else -> "سفر لغو شد"
}

/** A new method unlike the current one; once locked, only a move from wallet to cash is allowed. */
fun canChooseTripPayment(next: String, current: String, locked: Boolean): Boolean =
    next != current && (!locked || (current == "wallet" && next == "cash"))

/** Asks before a trip is cancelled; the server's refusal shows as [error]. */
@Composable
fun PaxCancelScreen(trip: TripResponse, token: String, loading: Boolean, error: String?, onDismiss: () -> Unit, onSubmit: () -> Unit) {
    // Outside taps and back presses are ignored while loading, so an in-flight cancellation cannot
    // be hidden, and both buttons are disabled then; the title changes wording for the waiting
    // statuses.
    AlertDialog(
        onDismissRequest = { if (!loading) onDismiss() },
        title = { Text(if (trip.status == "requested" || trip.status == "assigned") "لغو درخواست سفر؟" else "لغو سفر؟") },
        text = { Column { Text("راننده از لغو سفر باخبر می‌شود."); error?.let { Text(it, color = PassengerDesign.red) } } },
        confirmButton = { TextButton(onClick = onSubmit, enabled = !loading) { Text("لغو سفر", color = PassengerDesign.red) } },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !loading) { Text("ادامه سفر") } },
    )
}

/** Stars and a comment for the driver after a completed trip; it can be dismissed unsent. */
@Composable
fun PassengerRatingDialog(
    driverName: String?,
    trip: TripResponse,
    token: String,
    loading: Boolean,
    error: String?,
    onSubmit: (stars: Int, comment: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on trip.id, so rating a different trip starts again from no stars and an empty
    // comment.
    var stars by remember(trip.id) { mutableStateOf(0) }
    var comment by remember(trip.id) { mutableStateOf("") }
    // As in the cancel dialog, dismissal is blocked while loading, and later closes it without
    // calling onSubmit.
    AlertDialog(
        onDismissRequest = { if (!loading) onDismiss() },
        title = { Text("به ${driverName ?: "راننده"} امتیاز دهید") },
        text = {
            Column {
                // Tapping star n sets the rating to n and every star up to n is drawn filled; with
                // stars at 3, stars one to three are filled and four and five are empty.
                Row { (1..5).forEach { n -> TextButton(onClick = { stars = n }) { Text(if (n <= stars) "★" else "☆", fontSize = 26.sp, color = PelnenexColors.paxWarning) } } }
                // Input longer than 300 characters, pasted text included, is cut to its first 300
                // characters.
                OutlinedTextField(comment, { comment = it.take(300) }, Modifier.fillMaxWidth(), placeholder = { Text("نظر شما (اختیاری)") })
                error?.let { Text(it, color = PassengerDesign.red) }
            }
        },
        confirmButton = { TextButton(onClick = { onSubmit(stars, comment) }, enabled = stars > 0 && !loading) { Text("ثبت امتیاز") } },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !loading) { Text("بعداً") } },
    )
}
