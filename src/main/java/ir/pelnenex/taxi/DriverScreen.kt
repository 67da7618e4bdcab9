package ir.pelnenex.taxi

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

@Composable
fun DriverHomeScreen(token: String, onLogout: () -> Unit) {
    val context = LocalContext.current
    // Runs once per token, so a new login token is pushed again.
    LaunchedEffect(token) {
        FcmTokenSync.onLoggedIn(context, token)
    }
    var driverInfo by remember { mutableStateOf<DriverStatusResponse?>(null) }
    var hasProfile by remember { mutableStateOf<Boolean?>(null) }
    // Saveable so the resubmit choice survives configuration changes. The other states here do
    // not.
    var resubmitRequested by rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // These are keyed on token, so a new token gets its own lock and resets its flags. driverInfo,
    // hasProfile and loadError carry over.
    val statusMutex = remember(token) { Mutex() }
    var statusLoading by remember(token) { mutableStateOf(false) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var sessionExpired by remember(token) { mutableStateOf(false) }
    // The synchronous initial value lets the first frame use the current connectivity instead of a
    // default.
    val offline by remember(context) { observeDeviceOffline(context) }
        .collectAsState(initial = loginDeviceOffline(context))
    val foreground = rememberForeground()

    suspend fun refreshDriverStatus(s: String) {
        // Skip when a status refresh is already running
        if (!statusMutex.tryLock()) return
        statusLoading = true
        try {
            checkLoginConnectivity(context)
            val r = Repositories.drivers.driverStatus(s)
            // This runs on every response. On success errorBody() is null, so the check gets a
            // null body and sessionExpired can go back to false.
            sessionExpired = driverDemoSessionExpired(r.code(), r.errorBody()?.string())
            if (r.isSuccessful) {
                driverInfo = r.body()
                hasProfile = true
                loadError = null
            } else if (r.code() == 404) {
                hasProfile = false
                loadError = null
            } else {
                loadError = if (sessionExpired) {
                    "نشست راننده منقضی شده است"
                } else {
                    "خطای سرور (${r.code()}) در دریافت وضعیت راننده"
                }
            }
        } catch (e: Exception) {
            // Coroutine cancellation throws this type, for example when the LaunchedEffect below
            // restarts. Rethrowing it lets cancellation propagate, and finally still clears the
            // loading flag and releases the lock.
            if (e is CancellationException) throw e
            // Network failures also keep the previous driverInfo and hasProfile.
            loadError = loginConnectionMessage(context, e)
        } finally {
            statusLoading = false
            statusMutex.unlock()
        }
    }

    // This runs in the composition scope, not the effect scope. If a refresh is already running,
    // the tryLock makes this a no-op.
    fun retry() {
        scope.launch { refreshDriverStatus(token) }
    }

    // Changing any key cancels the running refresh and starts a new one. Coming back online or to
    // the foreground triggers a fresh check, and going offline or to the background only cancels.
    LaunchedEffect(token, offline, foreground) {
        if (!offline && foreground) {
            refreshDriverStatus(token)
        }
    }

    val connectionDialog = driverStatusError(offline, loadError)

    // The dialog appears only after a first answer has set hasProfile, and never for approved
    // drivers. Approved drivers get connection state through the shell instead. Before a first
    // answer, the error shows inline in the branch below.
    if (connectionDialog != null && hasProfile != null && driverInfo?.status != "approved") {
        Dialog(
            onDismissRequest = {},
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
            ),
        ) {
            DriverConnectionScreen(
                offline = offline,
                error = connectionDialog,
                loading = statusLoading,
                onRetry = { retry() },
            )
        }
    }

    when {
        // Branch order matters. Profile existence is checked first, then suspended before
        // rejected, then anything not approved.
        hasProfile == null -> Box(
            Modifier.fillMaxSize().background(PelnenexColors.driverBg).padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (connectionDialog != null) {
                DriverConnectionScreen(
                    offline = offline,
                    error = connectionDialog,
                    loading = statusLoading,
                    onRetry = { retry() },
                )
            } else {
                CircularProgressIndicator(color = PelnenexColors.driverPrimary)
            }
        }
        // After submission the refresh should no longer return 404, which moves the driver to the
        // pending or approved branches.
        hasProfile == false -> DriverRegisterWizard(token = token, onSubmitted = { retry() })
        driverInfo?.status == "suspended" -> DriverBlockedCard(
            reason = driverInfo?.block_reason,
            onRetry = { retry() },
            onLogout = onLogout,
        )
        driverInfo?.status == "rejected" && !resubmitRequested -> Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "درخواست ثبت‌نام تأیید نشد",
                modifier = Modifier.padding(20.dp),
                color = PelnenexColors.driverDanger,
            )
            // A missing rejection reason renders as empty text, not "null".
            Text(driverInfo?.rejection_reason ?: "", modifier = Modifier.padding(horizontal = 20.dp))
            Button(
                onClick = { resubmitRequested = true },
                modifier = Modifier.padding(20.dp),
            ) { Text("ارسال مجدد مدارک") }
            TextButton(onClick = { retry() }) { Text("بررسی مجدد وضعیت") }
            TextButton(onClick = onLogout) { Text("خروج") }
        }
        // Clearing the flag before refreshing means a driver who is still rejected sees the
        // rejection screen again, not the wizard.
        driverInfo?.status == "rejected" && resubmitRequested -> DriverRegisterWizard(
            token = token,
            onSubmitted = {
                resubmitRequested = false
                retry()
            },
        )
        // A null driverInfo with hasProfile true also lands here. So the else branch runs only
        // when status is "approved", which implies driverInfo is non-null and keeps driverInfo!!
        // from throwing.
        driverInfo?.status != "approved" -> DriverStatusNotice(
            icon = Icons.Filled.HourglassEmpty,
            tint = PelnenexColors.driverWarning,
            title = "در انتظار بررسی مدارک",
            body = "مدارک شما در حال بررسی است. پس از تأیید، امکان دریافت سفر فعال می‌شود.",
            onRetry = { retry() },
            onLogout = onLogout,
        )
        else -> DriverAppShell(
            token = token,
            driver = driverInfo!!,
            onLogout = onLogout,
            connectionOffline = offline,
            connectionChecking = loadError != null,
            sessionExpired = sessionExpired,
            onConnectionRetry = { retry() },
        )
    }
}

@Composable
fun DriverBlockedCard(
    reason: String?,
    onRetry: () -> Unit,
    onLogout: () -> Unit,
) {
    Box(
        Modifier.fillMaxSize().background(PelnenexColors.driverBg).padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = PelnenexColors.driverCard,
            shadowElevation = 3.dp,
        ) {
            Column(
                Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    Modifier
                        .size(64.dp)
                        .clip(CircleShape)
                        .background(PelnenexColors.driverDanger.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Block,
                        null,
                        modifier = Modifier.size(32.dp),
                        tint = PelnenexColors.driverDanger,
                    )
                }
                Spacer(Modifier.height(16.dp))
                Text(
                    "حساب شما مسدود شده است",
                    color = PelnenexColors.driverText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "در حال حاضر امکان آنلاین شدن و دریافت سفر را ندارید.",
                    color = PelnenexColors.driverTextMuted,
                    fontSize = 13.5.sp,
                    textAlign = TextAlign.Center,
                )
                // The reason box is shown only for a non-blank reason, so an empty or whitespace
                // reason adds no spacing either.
                if (!reason.isNullOrBlank()) {
                    Spacer(Modifier.height(16.dp))
                    Surface(
                        Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        color = PelnenexColors.driverDanger.copy(alpha = 0.07f),
                    ) {
                        Column(Modifier.padding(14.dp)) {
                            Text(
                                "دلیل:",
                                color = PelnenexColors.driverTextMuted,
                                fontSize = 12.sp,
                            )
                            Spacer(Modifier.height(4.dp))
                            Text(
                                reason,
                                color = PelnenexColors.driverText,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(18.dp))
                Text(
                    "برای پیگیری با پشتیبانی تماس بگیرید.",
                    color = PelnenexColors.driverTextMuted,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(18.dp))
                Button(
                    onClick = onRetry,
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = PelnenexColors.driverPrimary),
                ) { Text("بررسی مجدد وضعیت") }
                TextButton(onClick = onLogout) { Text("خروج", color = PelnenexColors.driverTextMuted) }
            }
        }
    }
}

@Composable
fun DriverStatusNotice(
    icon: ImageVector,
    tint: Color,
    title: String,
    body: String?,
    onRetry: () -> Unit,
    onLogout: () -> Unit,
) {
    Box(
        Modifier.fillMaxSize().background(PelnenexColors.driverBg).padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = PelnenexColors.driverCard,
            shadowElevation = 3.dp,
        ) {
            Column(
                Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    Modifier
                        .size(64.dp)
                        .clip(CircleShape)
                        .background(tint.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(icon, null, modifier = Modifier.size(32.dp), tint = tint)
                }
                Spacer(Modifier.height(16.dp))
                Text(
                    title,
                    color = PelnenexColors.driverText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                // The body and its spacer are both skipped when the body is null or blank, so the
                // button follows the title directly.
                if (!body.isNullOrBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        body,
                        color = PelnenexColors.driverTextMuted,
                        fontSize = 13.5.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                Spacer(Modifier.height(18.dp))
                Button(
                    onClick = onRetry,
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = PelnenexColors.driverPrimary),
                ) { Text("بررسی مجدد وضعیت") }
                TextButton(onClick = onLogout) { Text("خروج", color = PelnenexColors.driverTextMuted) }
            }
        }
    }
}
