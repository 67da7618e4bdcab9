/*
 * Shows the driver whether the phone is ready to take trips. It checks location permission and
 * service, a fresh GPS fix, battery optimisation, notifications, network, the server, the live
 * connection, account approval, push registration and maker background limits. AppHealthScreen
 * keeps the two slow results, GPS and server, in remembered state and works out every other card
 * from system services on each recomposition, turning them into HealthItem cards drawn by
 * HealthCard. Resume, network changes, a 30-second timer while GPS is OK and the "check again"
 * buttons all bump one refreshKey counter, which relaunches checkGpsHealth and checkServerHealth
 * side by side. Card actions open system or maker settings through tryStart and fall back to the
 * app details page when an intent cannot start.
 */
package ir.pelnenex.taxi

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import java.util.concurrent.CancellationException
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.RowScope
import ir.pelnenex.taxi.ui.theme.PelnenexTheme
import android.os.SystemClock
import kotlinx.coroutines.withTimeoutOrNull
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** The driver's app health checks, opened from the profile tab. */
class AppHealthActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // finish is passed as the back action, so the screen's bottom button closes this activity.
        setContent { PelnenexTheme { AppHealthScreen(onBack = ::finish) } }
    }
}

/**
 * HealthCard reads these states as follows: CHECKING shows a spinner and disables the card's
 * button, OK hides the button, and WARNING and INFO keep the button when one is set.
 */
enum class HealthStatus { OK, WARNING, CHECKING, INFO }

/** One card: what is checked, why it matters now, its status and the action that mends it. */
data class HealthItem(
    val title: String,
    val why: String,
    val status: HealthStatus,
    val actionLabel: String? = null,
    val action: (() -> Unit)? = null,
)

/**
 * True only when all three flags hold. For example, permission granted and notifications enabled
 * but one trip channel blocked gives false, and the card shows WARNING.
 */
fun notificationsHealthy(permissionGranted: Boolean, enabled: Boolean, channelsReady: Boolean): Boolean =
    permissionGranted && enabled && channelsReady

/** The maker whose own background limits get a card of their own; null for the rest. */
fun manufacturerHealthFamily(manufacturer: String): String? =
    manufacturer.lowercase().let { maker ->
        listOf("xiaomi", "huawei", "oppo", "vivo", "samsung", "oneplus").firstOrNull { maker.contains(it) }
            ?: if (maker.contains("redmi") || maker.contains("poco")) "xiaomi" else if (maker.contains("honor")) "huawei" else null
    }

/** Reaches the server with the session and hands on the driver's account when it answers. */
private suspend fun checkServerHealth(
    token: String,
    onStatusResolved: (HealthStatus) -> Unit,
    onMessageResolved: (String) -> Unit,
    onDriverResolved: (DriverStatusResponse?) -> Unit,
) {
    // A blank token skips the network call, and onDriverResolved is never called. driverInfo
    // therefore stays at the null set by the refresh, and the account card is left out.
    if (token.isBlank()) {
        onStatusResolved(HealthStatus.WARNING)
        onMessageResolved("وارد حساب نشده‌اید.")
        return
    }
    try {
        val response = Repositories.drivers.driverStatus(token)
        // The body is handed on before the status code is judged, whatever that code turns out to
        // be.
        onDriverResolved(response.body())
        // A 404 still means the server answered, so it counts as reachable (OK) along with any
        // success code. Every other code, such as 401 or 500, gives WARNING.
        onStatusResolved(if (response.isSuccessful || response.code() == 404) HealthStatus.OK else HealthStatus.WARNING)
        onMessageResolved(
            when {
                response.isSuccessful || response.code() == 404 -> "ارتباط با سرور برقرار است."
                response.code() == 401 -> "ورود شما معتبر نیست؛ دوباره وارد شوید."
                else -> "سرور پاسخ نداد (${response.code()})."
            },
        )
    } catch (e: java.util.concurrent.CancellationException) {
        // Cancellation is rethrown rather than reported. A refresh that cancels an in-flight check
        // therefore leaves no failure message behind, and the new round sets its own state.
        throw e
    } catch (e: Exception) {
        // Any other exception from the call is reported as WARNING with a check-the-internet
        // message.
        onStatusResolved(HealthStatus.WARNING)
        onMessageResolved("ارتباط با سرور برقرار نشد؛ اینترنت را بررسی کنید.")
    }
}

/**
 * Builds the card list and runs the checks. Cards that only read system state are recomputed on
 * every recomposition. The GPS and server cards show results written back by the coroutines
 * started in the LaunchedEffect below.
 */
@Composable
fun AppHealthScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Both flows are collected as state, so a change in the live connection or push registration
    // recomposes and rebuilds the cards.
    val diagnostics by DriverOnlineService.diagnostics.collectAsState()
    val pushRegistrationState by FcmTokenSync.registration.collectAsState()
    // Bumping this counter reloads the token and restarts both async checks. The resume observer,
    // the network callback, the 30-second timer and the retry buttons all increment it.
    var refreshKey by remember { mutableIntStateOf(0) }
    var gpsStatus by remember { mutableStateOf(HealthStatus.CHECKING) }
    var gpsMessage by remember { mutableStateOf("در حال دریافت موقعیت تازه…") }
    var serverStatus by remember { mutableStateOf(HealthStatus.CHECKING) }
    var serverMessage by remember { mutableStateOf("در حال بررسی ارتباط با سرور…") }
    var driverInfo by remember { mutableStateOf<DriverStatusResponse?>(null) }
    // The token is reloaded on each refresh. A failing load becomes blank, which checkServerHealth
    // treats as not logged in.
    val token = remember(refreshKey) {
        runCatching { SessionStore.loadToken(context) }.getOrNull().orEmpty()
    }
    // The permission and provider flags are read fresh on every recomposition, not remembered.
    // After the user returns from settings, ON_RESUME bumps refreshKey, and the next recomposition
    // picks up the new values.
    val fineGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    val coarseGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    val providerEnabled = LocationManagerCompat.isLocationEnabled(
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    )
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Both check effects are keyed on this value and do nothing while it is false.
    val foreground = rememberForeground()

    // The observer and callback are registered once per lifecycleOwner and context, and both are
    // removed in onDispose so they do not outlive the screen.
    DisposableEffect(lifecycleOwner, context) {
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refreshKey++
        }
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        // Network callbacks are not delivered on the main thread. Posting the increment to the
        // main looper keeps the state writes on the UI thread.
        val handler = Handler(Looper.getMainLooper())
        // Network changes trigger a fresh round of checks on the main thread.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                handler.post { refreshKey++ }
            }

            override fun onLost(network: Network) {
                handler.post { refreshKey++ }
            }
        }
        // A failed registration is swallowed. The flag ensures unregister is attempted only for a
        // callback that was actually registered.
        val callbackRegistered = runCatching {
            connectivityManager.registerDefaultNetworkCallback(callback)
        }.isSuccess
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
            if (callbackRegistered) {
                runCatching { connectivityManager.unregisterNetworkCallback(callback) }
            }
        }
    }

    // A change of refreshKey or foreground cancels any running checks and starts a new round. With
    // foreground false nothing runs, and the previous results stay on screen.
    LaunchedEffect(refreshKey, foreground) {
        if (foreground) {
            // Clearing driverInfo hides the account card until the new server response arrives.
            // The CHECKING states make both async cards show a spinner.
            driverInfo = null
            serverStatus = HealthStatus.CHECKING
            serverMessage = "در حال بررسی ارتباط با سرور…"
            gpsStatus = HealthStatus.CHECKING
            gpsMessage = "در حال دریافت موقعیت تازه…"
            // The two checks run as separate children, so the GPS check, which can wait up to 8
            // seconds, does not delay the server result.
            launch {
                checkGpsHealth(
                    fineGranted = fineGranted,
                    coarseGranted = coarseGranted,
                    providerEnabled = providerEnabled,
                    onStatusResolved = { gpsStatus = it },
                    onMessageResolved = { gpsMessage = it },
                    readLocation = { currentHealthLocation(context) }
                )
            }
            launch {
                checkServerHealth(
                    token = token,
                    onStatusResolved = { serverStatus = it },
                    onMessageResolved = { serverMessage = it },
                    onDriverResolved = { driverInfo = it }
                )
            }
        }
    }

    // While GPS is healthy, re-check every 30 seconds.
    LaunchedEffect(gpsStatus, foreground) {
        // A trace of the loop: GPS becomes OK, 30 seconds pass, and refreshKey is bumped. The new
        // round sets gpsStatus to CHECKING, which cancels this effect. The effect starts again
        // only if GPS returns to OK, so the timer repeats only while fixes stay good.
        if (gpsStatus == HealthStatus.OK && foreground) {
            delay(30_000)
            refreshKey++
        }
    }

    // The list is rebuilt on every recomposition, and the order of the additions below is the
    // order of the cards on screen.
    val items = mutableListOf<HealthItem>()

            // Only fine permission counts as OK. Coarse alone still gives WARNING, with a message
            // asking for precise location.
            items += HealthItem(
                title = "دسترسی به موقعیت",
                why = when {
                    fineGranted -> "دسترسی دقیق به موقعیت فعال است."
                    coarseGranted -> "فقط موقعیت تقریبی فعال است؛ برای دقت بیشتر، موقعیت دقیق را فعال کنید."
                    else -> "مجوز موقعیت برنامه فعال نیست."
                },
                status = if (fineGranted) HealthStatus.OK else HealthStatus.WARNING,
                actionLabel = "تنظیم مجوز موقعیت",
                action = { context.openAppSettings() },
            )

            // Uses the system location switch read above. Its action opens the location source
            // settings.
            items += HealthItem(
                title = "موقعیت مکانی گوشی",
                why = if (providerEnabled) {
                    "سرویس موقعیت گوشی روشن است."
                } else {
                    "برای دریافت موقعیت زنده، موقعیت گوشی را روشن کنید."
                },
                status = if (providerEnabled) HealthStatus.OK else HealthStatus.WARNING,
                actionLabel = "تنظیم موقعیت",
                        action = { context.tryStart(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) },
                    )

            // Shows the async GPS result. Its retry only bumps refreshKey, and HealthCard shows
            // that button only when the status is WARNING.
            items += HealthItem(
                title = "موقعیت تازه",
                why = gpsMessage,
                status = gpsStatus,
                actionLabel = "بررسی دوباره",
                action = { refreshKey++ },
            )

                    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                    // When the app is not exempt the card warns, and its action goes through
                    // openBatterySettings' chain of fallbacks.
                    val ignoringBatteryOptimizations =
                        powerManager.isIgnoringBatteryOptimizations(context.packageName)
                    items += HealthItem(
                        title = "محدودیت باتری",
                        why = if (ignoringBatteryOptimizations) {
                            "برنامه از محدودیت استاندارد بهینه‌سازی باتری معاف است."
                        } else {
                            "بهینه‌سازی باتری ممکن است فعالیت پس‌زمینه را محدود کند."
                        },
                        status = if (ignoringBatteryOptimizations) HealthStatus.OK else HealthStatus.WARNING,
                        actionLabel = "تنظیم باتری",
                        action = { context.openBatterySettings() },
                    )

                    // Before Android 13 there is no runtime notification permission, so it counts
                    // as granted.
                    val notificationPermissionGranted =
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                            PackageManager.PERMISSION_GRANTED
                    val notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
                    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // Every offer channel must not be IMPORTANCE_NONE. A channel not yet created
                    // returns null, which differs from NONE and so counts as ready. Before Android
                    // O channels do not apply, and an empty id list also yields true.
                    val criticalChannelsReady = DriverTripSound.offerChannelIds().all { channelId ->
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                            notificationManager.getNotificationChannel(channelId)?.importance != NotificationManager.IMPORTANCE_NONE
                    }
                    val notificationStatus =
                        notificationsHealthy(notificationPermissionGranted, notificationsEnabled, criticalChannelsReady)
                    items += HealthItem(
                        title = "اعلان سفر",
                        why = when {
                            // The first failing condition in this order decides the message.
                            // Permission is checked before the app-wide switch, and that before
                            // the channels.
                            !notificationPermissionGranted -> "مجوز نمایش اعلان داده نشده است."
                            !notificationsEnabled -> "اعلان‌های این برنامه در تنظیمات گوشی خاموش‌اند."
                            !criticalChannelsReady -> "کانال اعلان سفر غیرفعال است."
                            else -> "اعلان‌های برنامه و کانال‌های موجود سفر مسدود نیستند."
                        },
                        status = if (notificationStatus) HealthStatus.OK else HealthStatus.WARNING,
                        actionLabel = "تنظیم اعلان سفر",
                        action = { context.openNotificationSettings() },
                    )

                    // With no active network, capabilities is null, and only a server status of OK
                    // can make the card OK.
                    val activeNetwork = connectivityManager.activeNetwork
                    val capabilities = activeNetwork?.let { connectivityManager.getNetworkCapabilities(it) }
                    // Either a validated network or a reachable server is enough. For example, an
                    // unvalidated network during a successful server check still shows OK.
                    val networkReady = capabilities
                        ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true ||
                        serverStatus == HealthStatus.OK
                    items += HealthItem(
                        title = "شبکه گوشی",
                        why = if (networkReady) {
                            "ارتباط شبکه قابل استفاده است."
                        } else {
                            "ارتباط معتبر شبکه تأیید نشده؛ اینترنت گوشی را بررسی کنید."
                        },
                        status = if (networkReady) HealthStatus.OK else HealthStatus.WARNING,
                        actionLabel = "تنظیم اینترنت",
                        action = { context.tryStart(Intent(Settings.ACTION_WIRELESS_SETTINGS)) },
                    )

            // Shows the async server result. Its retry bumps refreshKey like the GPS card.
            items += HealthItem(
                title = "ارتباط با سرور",
                why = serverMessage,
                status = serverStatus,
                actionLabel = "بررسی دوباره",
                action = { refreshKey++ },
            )

            // This card has no action, so it never shows a button. Null diagnostics falls through
            // to INFO.
            items += HealthItem(
                title = "اتصال زنده راننده",
                why = when {
                    diagnostics?.isOnline == true -> "اتصال زنده برقرار است."
                    diagnostics?.isConnecting == true || diagnostics?.isReconnecting == true ->
                        "در حال اتصال یا بازیابی ارتباط…"
                    else -> "فعلاً آنلاین نیستید؛ برای دریافت پیشنهاد سفر از صفحه خانه آنلاین شوید."
                },
                status = when {
                    diagnostics?.isOnline == true -> HealthStatus.OK
                    diagnostics?.isConnecting == true || diagnostics?.isReconnecting == true -> HealthStatus.CHECKING
                    else -> HealthStatus.INFO
                },
            )

            // Added only after the server returned a body. A trace of the outcomes: "approved"
            // with can_go_online true gives OK; "approved" with null gives INFO; "approved" with
            // false gives WARNING; any other status gives WARNING.
            driverInfo?.let { account ->
                items += HealthItem(
                    title = "مجوز فعالیت حساب",
                    why = when {
                        account.status == "approved" && account.can_go_online == true ->
                            "حساب راننده برای آنلاین‌شدن تأیید شده است."
                        account.status == "approved" && account.can_go_online == null ->
                            "حساب تأیید شده است؛ شرایط آنلاین‌شدن از سرور دریافت نشده."
                        account.status == "approved" -> "شرایط حساب یا موجودی کیف پول اجازه آنلاین‌شدن نمی‌دهد."
                        else -> "وضعیت ثبت‌نام یا تأیید مدارک را در صفحه خانه بررسی کنید."
                    },
                    status = when {
                        account.status == "approved" && account.can_go_online == true -> HealthStatus.OK
                        account.status == "approved" && account.can_go_online == null -> HealthStatus.INFO
                        else -> HealthStatus.WARNING
                    },
                )
            }

                    // An exception while reading the status becomes UNKNOWN, which falls into the
                    // else branches below.
                    val pushRegistrationStatus = runCatching {
                        FcmTokenSync.registrationStatus(context)
                    }.getOrDefault(PushRegistrationState.UNKNOWN)
                    items += HealthItem(
                        title = "ثبت اعلان در سرور",
                        why = when (pushRegistrationStatus) {
                            // The message follows the status computed above, and anything not
                            // listed, including UNKNOWN, gets the not-confirmed text.
                            PushRegistrationState.REGISTERED -> "توکن اعلان همین نشست در سرور ثبت شده؛ تحویل واقعی اعلان با یک سفر آزمایشی بررسی می‌شود."
                            PushRegistrationState.UNAVAILABLE -> "تنظیمات سرویس اعلان در این نسخه در دسترس نیست."
                            PushRegistrationState.PENDING -> "در حال دریافت و ثبت توکن اعلان…"
                            else -> "ثبت اعلان برای این نشست تأیید نشده؛ دوباره بررسی کنید."
                        },
                        status = when {
                            pushRegistrationStatus == PushRegistrationState.REGISTERED -> HealthStatus.OK
                            pushRegistrationState == PushRegistrationState.PENDING -> HealthStatus.CHECKING
                            else -> HealthStatus.WARNING
                        },
                        actionLabel = "ثبت دوباره اعلان",
                        action = { if (token.isNotBlank()) FcmTokenSync.onLoggedIn(context, token) },
                    )

                    // For example, "Redmi" or "POCO" maps to the "xiaomi" family and "HONOR" to
                    // "huawei". An unmatched maker gets no card.
                    val manufacturer = Build.MANUFACTURER
                    val manufacturerFamily = manufacturerHealthFamily(manufacturer)
                    if (manufacturerFamily != null) {
                        // The status is always INFO, because the app cannot read this setting.
                        // INFO is not OK, so the manual-check button always shows.
                        items += HealthItem(
                            title = if (manufacturerFamily == "samsung") {
                                "محدودیت‌های پس‌زمینه سامسونگ"
                            } else {
                                "اجرای خودکار سازنده"
                            },
                            why = if (manufacturerFamily == "samsung") {
                                "بررسی کنید برنامه در فهرست خواب یا خواب عمیق نباشد. وضعیت این تنظیم از داخل برنامه قابل تأیید نیست."
                            } else {
                                "در تنظیمات سازنده، اجرای خودکار و فعالیت پس‌زمینه برنامه را بررسی کنید. وضعیت این گزینه از داخل برنامه قابل تأیید نیست."
                            },
                            status = HealthStatus.INFO,
                            actionLabel = "بررسی دستی تنظیمات",
                            action = { context.openManufacturerSettings(manufacturerFamily) },
                        )
                    }

    // The column scrolls vertically and pads for the status and navigation bars so that every card
    // can be reached.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PelnenexColors.driverBg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
    ) {
        Text("سلامت اپ", color = PelnenexColors.driverText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(
            "مجوزها، موقعیت و ارتباط جداگانه بررسی می‌شوند؛ بررسی دستی سازنده به معنی خطا نیست.",
            modifier = Modifier.padding(vertical = 10.dp),
            color = PelnenexColors.driverTextMuted,
            fontSize = 13.sp,
        )

        // Each card is followed by a 12 dp gap, including the last one before the footer text.
        items.forEach { item ->
            HealthCard(item = item)
            Spacer(modifier = Modifier.height(12.dp))
        }

        Text(
            "اگر بررسی‌ها مناسب‌اند ولی سفری دریافت نمی‌کنید، وضعیت آنلاین و حساب را بررسی کنید و با دفتر تماس بگیرید.",
            color = PelnenexColors.driverTextMuted,
            fontSize = 12.sp,
        )
        Spacer(modifier = Modifier.height(16.dp))
        // The button content comes from backLabel; onBack is the activity's finish.
        Button(
            onClick = onBack,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = PelnenexColors.driverPrimary),
            content = backLabel,
        )
    }
}

/**
 * Draws one check as a card: an icon, or a spinner, beside the title, the explanation below, and
 * an optional action button.
 */
@Composable
private fun HealthCard(item: HealthItem) {
    // OK and WARNING use fixed colours. CHECKING and INFO take theme colours.
    val color = when (item.status) {
        HealthStatus.OK -> Color(0xFF17A673)
        HealthStatus.WARNING -> Color(0xFFC94751)
        HealthStatus.CHECKING -> PelnenexColors.driverPrimary
        HealthStatus.INFO -> PelnenexColors.driverTextMuted
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = PelnenexColors.driverCard,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // CHECKING shows a spinner. Otherwise a mark is shown: ✓ for OK, ! for WARNING,
                // and ⓘ for INFO.
                if (item.status == HealthStatus.CHECKING) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = color,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(
                        text = if (item.status == HealthStatus.OK) "✓"
                        else if (item.status == HealthStatus.WARNING) "!" else "ⓘ",
                        color = color,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(modifier = Modifier.width(10.dp))
                Text(item.title, color = PelnenexColors.driverText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(modifier = Modifier.height(8.dp))
            Text(item.why, color = PelnenexColors.driverTextMuted, fontSize = 12.sp, lineHeight = 20.sp)
            // The button needs both an action and a label, and is hidden once the check is OK. It
            // stays visible but disabled while CHECKING.
            if (item.action != null && item.actionLabel != null && item.status != HealthStatus.OK) {
                Spacer(modifier = Modifier.height(10.dp))
                OutlinedButton(
                    onClick = item.action,
                    enabled = item.status != HealthStatus.CHECKING,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 46.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = PelnenexColors.driverPrimary),
                ) { Text(item.actionLabel) }
            }
        }
    }
}

/**
 * Wraps the fused provider's one-shot current-location request as a suspend call. It resumes with
 * null when permission is missing, when the task is cancelled or when a SecurityException is
 * thrown. A successful task can itself deliver null when no fix is available. Other failures are
 * rethrown to the caller.
 */
@SuppressLint("MissingPermission")
private suspend fun currentHealthLocation(context: Context): Location? =
    suspendCancellableCoroutine { continuation ->
        val hasPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // The permission is re-checked here because it may have been revoked between recomposition
        // and this call.
        if (!hasPermission) {
            continuation.resume(null)
            return@suspendCancellableCoroutine
        }

        val source = CancellationTokenSource()
        // Cancelling the coroutine, for example on refresh or on checkGpsHealth's 8-second
        // timeout, cancels the pending location request through the token.
        continuation.invokeOnCancellation { source.cancel() }
        try {
            LocationServices.getFusedLocationProviderClient(context)
                .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, source.token)
                .addOnSuccessListener { if (continuation.isActive) continuation.resume(it) }
                .addOnFailureListener { error ->
                    if (continuation.isActive) continuation.resumeWithException(error)
                }
                .addOnCanceledListener { if (continuation.isActive) continuation.resume(null) }
        } catch (error: SecurityException) {
            // A permission revoked mid-call is reported as no fix rather than an error.
            if (continuation.isActive) continuation.resume(null)
        } catch (error: Exception) {
            if (continuation.isActive) continuation.resumeWithException(error)
        }
    }

/**
 * NEW_TASK lets the start work from a non-activity context. Any failure to start returns false so
 * that callers can try the next intent.
 */
private fun Context.tryStart(intent: Intent): Boolean = try {
    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    true
} catch (e: Exception) {
    false
}

/**
 * Opens the app details page. The other openers use it as their last fallback.
 */
private fun Context.openAppSettings() {
    tryStart(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse("package:$packageName"))
    )
}

/**
 * Tries the app's notification settings first and falls back to app details if that intent cannot
 * start.
 */
private fun Context.openNotificationSettings() {
    if (!tryStart(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        )
    ) {
        openAppSettings()
    }
}

private fun Context.openBatterySettings() {
    // || stops at the first intent that starts: the per-app exemption request, then the
    // optimisation list, then app details.
    val opened =
        tryStart(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(Uri.parse("package:$packageName"))
        ) ||
            tryStart(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
    if (!opened) openAppSettings()
}

/**
 * Holds one known settings screen per maker family. any stops at the first component that starts.
 * An unknown family or a missing screen falls back to app details.
 */
private fun Context.openManufacturerSettings(family: String) {
    val targets = when (family) {
        "xiaomi" -> listOf(
            "com.miui.securitycenter" to
                "com.miui.permcenter.autostart.AutoStartManagementActivity"
        )
        "huawei" -> listOf(
            "com.huawei.systemmanager" to
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
        )
        "oppo" -> listOf(
            "com.coloros.safecenter" to
                "com.coloros.safecenter.startupapp.StartupAppListActivity"
        )
        "vivo" -> listOf(
            "com.vivo.permissionmanager" to
                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
        )
        "samsung" -> listOf(
            "com.samsung.android.lool" to
                "com.samsung.android.sm.ui.battery.BatteryActivity"
        )
        "oneplus" -> listOf(
            "com.oneplus.security" to
                "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"
        )
        else -> emptyList()
    }
    val opened = targets.any { (packageName, className) ->
        tryStart(Intent().setComponent(ComponentName(packageName, className)))
    }
    if (!opened) openAppSettings()
}

/**
 * Reports the GPS status and message and always leaves one of OK or WARNING; coroutine
 * cancellation is rethrown, not reported as a result.
 */
@SuppressLint("MissingPermission")
private suspend fun checkGpsHealth(
    fineGranted: Boolean,
    coarseGranted: Boolean,
    providerEnabled: Boolean,
    onStatusResolved: (HealthStatus) -> Unit,
    onMessageResolved: (String) -> Unit,
    readLocation: suspend () -> Location?,
    mockPoint: MapPoint? = null,
) {
    // Checks run in a fixed order: permission, then the location switch. Each failure returns
    // early with WARNING before any location is requested.
    val permissionGranted = fineGranted || coarseGranted
    if (!permissionGranted) {
        onStatusResolved(HealthStatus.WARNING)
        onMessageResolved("برای سفر واقعی، مجوز موقعیت گوشی لازم است؛ پین دستی جایگزین GPS نمی‌شود.")
        return
    }
    if (!providerEnabled) {
        onStatusResolved(HealthStatus.WARNING)
        onMessageResolved("GPS گوشی خاموش است؛ پین دستی برای تخصیص سفر معتبر نیست.")
        return
    }
    if (!fineGranted && !coarseGranted) {
        onStatusResolved(HealthStatus.WARNING)
        onMessageResolved("برای دریافت موقعیت، مجوز برنامه را فعال کنید.")
        return
    }
    if (!providerEnabled) {
        onStatusResolved(HealthStatus.WARNING)
        onMessageResolved("موقعیت مکانی گوشی خاموش است.")
        return
    }
    // A read that runs past 8 seconds yields a null fix through withTimeoutOrNull rather than an
    // exception, so it is judged invalid below. Only errors thrown by readLocation reach the
    // generic catch.
    val fix: Location? = try {
        withTimeoutOrNull(8_000L) { readLocation() }
    } catch (e: CancellationException) {
        // The imported CancellationException is the one Kotlin coroutines use on the JVM, so a
        // cancelled parent still stops this check.
        throw e
    } catch (e: Exception) {
        onStatusResolved(HealthStatus.WARNING)
        onMessageResolved("بررسی موقعیت انجام نشد؛ دوباره تلاش کنید.")
        return
    }
    try {
        // Every condition must hold: a non-null fix, a reported accuracy that is usable, valid
        // coordinates, and freshness measured against the same elapsed-realtime clock as the fix.
        // For example, a timed-out read (null) or a fix without accuracy gives WARNING.
        val valid = fix != null && fix.hasAccuracy() && fix.accuracy.isUsableAccuracy() &&
            areValidCoordinates(fix.latitude, fix.longitude) &&
            fix.elapsedRealtimeNanos.isFreshGpsFix(SystemClock.elapsedRealtimeNanos())
        onStatusResolved(if (valid) HealthStatus.OK else HealthStatus.WARNING)
        onMessageResolved(
            if (valid) {
                // The pin wording is chosen only when a mockPoint is passed. The caller above
                // leaves it null.
                if (mockPoint != null) {
                    "GPS واقعی معتبر است؛ پین انتخابی فقط نمایشی است."
                } else {
                    "موقعیت تازه با دقت قابل قبول از گوشی دریافت شد."
                }
            } else {
                "GPS معتبر دریافت نشد؛ در محیط باز موقعیت گوشی را بررسی کنید."
            },
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any exception while checking the fix becomes WARNING with the retry message, and
        // cancellation is rethrown above it.
        onStatusResolved(HealthStatus.WARNING)
        onMessageResolved("بررسی موقعیت انجام نشد؛ دوباره تلاش کنید.")
    }
}

/**
 * Button content for the back button, kept as a RowScope lambda so it can be passed directly as
 * content.
 */
private val backLabel: @Composable RowScope.() -> Unit = {
    Text("بازگشت")
}
