/*
 * Draws the passenger's trips, profile, support and settings pages, each a full-size white column
 * topped by PaxHeader, with every way out handed in as a callback. The trips and profile pages
 * load their data in a LaunchedEffect keyed on the token, so a new token restarts the load and
 * resets any state remembered with that key. A CancellationException is always rethrown, so
 * leaving a page ends its call without showing a notice. Other failures become a notice through
 * passengerDataHttpError or passengerDataException, and on the profile page through the server's
 * error text first.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** A passenger page's title row with its back button and optional actions. */
@Composable
fun PaxHeader(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    // statusBarsPadding keeps the row below the system status bar, and the title's weight of 1
    // pushes any actions to the far end.
    Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "بازگشت", tint = PassengerDesign.ink) }
        Text(title, Modifier.weight(1f), color = PassengerDesign.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        actions()
    }
}

/** The passenger's past trips, newest first. */
@Composable
fun PassengerTripsTab(token: String, onBack: () -> Unit) {
    // Null means the list is still loading, which is kept apart from an empty list. Because the
    // value is remembered per token, a new token returns the page to its spinner.
    var trips by remember(token) { mutableStateOf<List<TripHistoryItem>?>(null) }
    var error by remember(token) { mutableStateOf<String?>(null) }
    // The load runs once per token, not on each recomposition.
    LaunchedEffect(token) {
        // A failed status code and a thrown error both end in the error notice, and trips then
        // stays null.
        try {
            val response = Repositories.passengerHistory.passengerTripHistory(token)
            // A successful answer with no body counts as an empty list and shows the "no trips
            // yet" text. The sort puts the highest trip id first.
            if (response.isSuccessful) trips = response.body().orEmpty().sortedByDescending { it.id } else error = passengerDataHttpError(response.code())
        } catch (e: CancellationException) { throw e } catch (e: Exception) { error = passengerDataException(e) }
    }
    Column(Modifier.fillMaxSize().background(Color.White)) {
        PaxHeader("سفرهای من", onBack)
        // The local copy lets the when branches smart-cast the list, which a delegated var does
        // not allow.
        val list = trips
        when {
            // Error is tested first, so a failure replaces the spinner even though trips is still
            // null. The !! is needed because a delegated var cannot be smart-cast.
            error != null -> Column(Modifier.padding(20.dp)) { PaxNotice(error!!, true) }
            list == null -> CircularProgressIndicator(Modifier.padding(40.dp).align(Alignment.CenterHorizontally), color = PassengerDesign.blue)
            list.isEmpty() -> Text("هنوز سفری نداشته‌اید", Modifier.padding(30.dp).align(Alignment.CenterHorizontally), color = PassengerDesign.muted)
            else -> LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Items are keyed by trip id, so the ids in the list must be unique.
                items(list, key = { it.id }) { trip ->
                    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), PelnenexColors.paxCard, border = androidx.compose.foundation.BorderStroke(1.dp, PassengerDesign.line)) {
                        Column(Modifier.padding(14.dp)) {
                            Row(Modifier.fillMaxWidth()) {
                                Text(
                                    when {
                                        // Every status that starts with "cancelled" shares a
                                        // single label, "no_driver" has its own, and any other
                                        // status goes to passengerStatusLabel.
                                        trip.status.isCancelledTrip() -> "لغو شده"
                                        trip.status == "no_driver" -> "راننده‌ای پیدا نشد"
                                        else -> passengerStatusLabel(trip.status)
                                    },
                                    Modifier.weight(1f), color = PassengerDesign.ink, fontWeight = FontWeight.Bold,
                                )
                                // The fare shows only when the trip has one. toMoney rounds it to
                                // whole tomans, so 125000.6 prints as "125,001".
                                trip.fare?.let { Text("${toMoney(it)} تومان", color = PassengerDesign.ink) }
                            }
                            PaxAddress(false, "مبدأ", trip.origin_address)
                            PaxAddress(true, "مقصد", trip.dest_address)
                            // The trip number is shown in Persian digits, so trip 42 reads "۴۲".
                            Text("سفر ${toPersianDigits(trip.id.toString())}  ${formatShortDate(trip.created_at)}", color = PassengerDesign.muted, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }
}

/** The passenger's name, which can be changed, the mobile, and the ways out to wallet, trips and logout. */
@Composable
fun PassengerProfileTab(token: String, session: String?, onLogout: () -> Unit, onWallet: () -> Unit, onBack: () -> Unit, onTrips: () -> Unit) {
    // Only the name is keyed on the token. saving and notice survive a token change.
    var name by remember(token) { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val scope = rememberCoroutineScope()
    // A failed or empty profile load leaves the field as it is and shows no notice.
    LaunchedEffect(token) {
        try {
            Repositories.profiles.getProfile(token).body()?.name?.let { name = it }
        } catch (e: CancellationException) { throw e } catch (_: Exception) {}
    }
    Column(Modifier.fillMaxSize().background(Color.White)) {
        PaxHeader("حساب کاربری", onBack)
        Column(Modifier.padding(20.dp)) {
            // The session value is shown in Persian digits, with a dash when there is none.
            Text("شماره موبایل: ${session?.let(::toPersianDigits) ?: "—"}", color = PassengerDesign.muted)
            Spacer(Modifier.height(12.dp))
            // Input is cut to 60 characters, editing clears the last notice, and the field is
            // locked while a save runs.
            OutlinedTextField(name, { name = it.take(60); notice = null }, Modifier.fillMaxWidth(), enabled = !saving, label = { Text("نام و نام خانوادگی") }, singleLine = true)
            Spacer(Modifier.height(12.dp))
            // The button works only while the name is not blank. busy shows a spinner and blocks a
            // second tap until saving is reset.
            PaxButton("ذخیره نام", {
                saving = true
                scope.launch {
                    // The notice is a pair of text and an is-error flag. A failure prefers the
                    // message parsed from the server's error body and falls back to the text for
                    // the status code. The name is trimmed before it is sent.
                    notice = try {
                        val response = Repositories.profiles.updateProfileName(token, UpdateNameBody(name.trim()))
                        if (response.isSuccessful) "نام ذخیره شد" to false
                        else (apiErrorOf(response.errorBody()?.string()) ?: passengerDataHttpError(response.code())) to true
                    } catch (e: CancellationException) { throw e } catch (e: Exception) { passengerDataException(e) to true }
                    // This runs after a success or a handled failure, but not after a
                    // cancellation, which leaves the page anyway.
                    saving = false
                }
            }, name.isNotBlank(), saving)
            // Each notice is unpacked into its text and its error flag.
            notice?.let { (text, error) -> PaxNotice(text, error) }
            Spacer(Modifier.height(16.dp))
            PaxSecondary("کیف پول", onWallet)
            Spacer(Modifier.height(8.dp))
            PaxSecondary("سفرهای من", onTrips)
            Spacer(Modifier.height(8.dp))
            PaxSecondary("خروج از حساب", onLogout)
        }
    }
}

/** How to reach the office about a trip. */
@Composable
fun PassengerSupportPage(onBack: () -> Unit, onTrips: () -> Unit) {
    Column(Modifier.fillMaxSize().background(Color.White)) {
        PaxHeader("پشتیبانی", onBack)
        Column(Modifier.padding(20.dp)) {
            Text("برای پیگیری یک سفر، شماره آن را از فهرست سفرها بردارید و به پشتیبانی دفتر بگویید.", color = PassengerDesign.ink)
            // A plain notice, so it uses the soft tint rather than the error colour.
            PaxNotice("پیش از تماس، وضعیت کسر یا بازگشت وجه را در تراکنش‌های کیف پول ببینید.")
            Spacer(Modifier.height(16.dp))
            PaxButton("سفرهای من", onTrips)
        }
    }
}

/** Settings: the profile, and app updates where this build offers them. */
@Composable
fun PassengerSettingsPage(onBack: () -> Unit, onProfile: () -> Unit, onUpdates: (() -> Unit)?) {
    Column(Modifier.fillMaxSize().background(Color.White)) {
        PaxHeader("تنظیمات", onBack)
        Column(Modifier.padding(20.dp)) {
            PaxSecondary("حساب کاربری", onProfile)
            // The update row and its spacer appear only when a callback is given, and a null
            // callback hides both.
            onUpdates?.let {
                Spacer(Modifier.height(8.dp))
                PaxSecondary("به‌روزرسانی برنامه", it)
            }
        }
    }
}
