/*
 * Decides what a signed-in driver sees, based on the driver status loaded from the server, and
 * shows the registration form that drivers without a profile submit. DriverHomeScreen keeps its
 * status in MutableState holders and hands them all to the private refreshDriverStatus. That
 * function fills them from one request and uses a mutex so that only one load runs at a time. A
 * reload happens when the token changes or when the device comes back online or returns to the
 * foreground, and also on every retry button. Offline and load errors appear either on their own
 * screen or in a blocking dialog, through DriverConnectionScreen and driverStatusError.
 */
package ir.pelnenex.taxi

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.runtime.MutableState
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

/**
 * Root screen of the driver side. It picks one branch from hasProfile and the loaded status,
 * checking them in the when order below, and every branch's refresh button leads to the same
 * retry().
 */
@Composable
fun DriverHomeScreen(token: String, onLogout: () -> Unit) {
    val context = LocalContext.current
    // Keyed on token, so the sync runs once for each token value and not on every recomposition.
    LaunchedEffect(token) {
        FcmTokenSync.onLoggedIn(context, token)
    }
    // These are kept as MutableState, not delegated vars, so that refreshDriverStatus can write to
    // them. hasProfile stays null until the first answer, becomes true after a 2xx and false after
    // a 404.
    val driverInfoState = remember { mutableStateOf<DriverStatusResponse?>(null) }
    val driverInfo by driverInfoState
    val hasProfileState = remember { mutableStateOf<Boolean?>(null) }
    val hasProfile by hasProfileState
    // rememberSaveable keeps this flag through configuration changes. Setting it to true moves a
    // rejected driver from the rejection view to the wizard.
    var resubmitRequested by rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The mutex, loading flag and session flag are keyed on token, so a new token starts with
    // fresh ones. driverInfo, hasProfile and loadError are not keyed, so they keep their values
    // until the next load writes them.
    val statusMutex = remember(token) { Mutex() }
    val statusLoadingState = remember(token) { mutableStateOf(false) }
    val statusLoading by statusLoadingState
    val loadErrorState = remember { mutableStateOf<String?>(null) }
    val loadError by loadErrorState
    val sessionExpiredState = remember(token) { mutableStateOf(false) }
    val sessionExpired by sessionExpiredState

    // A local wrapper that binds this screen's state holders, so callers pass only the token.
    suspend fun refreshDriverStatus(s: String) = refreshDriverStatus(
        statusMutex, context, s, statusLoadingState, sessionExpiredState, driverInfoState, hasProfileState, loadErrorState,
    )

    // The initial value comes from a direct check, so the first frame already knows whether the
    // device is offline before the flow emits.
    val offline by remember(context) { observeDeviceOffline(context) }
        .collectAsState(initial = loginDeviceOffline(context))
    val foreground = rememberForeground()

    // Runs in the composition's scope. If a load is already running, tryLock fails and this call
    // returns without loading.
    fun retry() {
        scope.launch { refreshDriverStatus(token) }
    }

    // Runs again whenever token, offline or foreground changes. Coming back online or returning to
    // the foreground therefore triggers a reload, and nothing loads while the device is offline or
    // in the background.
    LaunchedEffect(token, offline, foreground) {
        if (!offline && foreground) {
            refreshDriverStatus(token)
        }
    }

    // Null only when the device is online and the last load left no error. Being offline wins over
    // a stored server error.
    val connectionDialog = driverStatusError(offline, loadError)

    // The dialog is used only once a first answer exists and the driver is not approved. Approved
    // drivers receive offline and the error state as parameters of DriverAppShell instead. Because
    // hasProfile must be non-null here, the dialog and the inline screen at the hasProfile == null
    // branch never show together.
    if (connectionDialog != null && hasProfile != null && driverInfo?.status != "approved") {
        // Back press and outside taps do nothing. The dialog goes away only when connectionDialog
        // becomes null, that is, when the device is online and a load succeeds or returns 404.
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
        // Before the first answer, an error is shown inline in place of the spinner.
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
        // A 404 from the status call leads here. After a successful submit, retry() reloads, and
        // the status decides the next branch.
        hasProfile == false -> DriverRegisterWizard(token = token, onSubmitted = { retry() })
        // Suspended is checked before rejected and pending, so a suspended status always shows the
        // blocked card, with the server's block reason if there is one.
        driverInfo?.status == "suspended" -> DriverBlockedCard(
            reason = driverInfo?.block_reason,
            onRetry = { retry() },
            onLogout = onLogout,
        )
        // A rejected driver first sees the reason and can choose to resubmit. The wizard opens
        // only after resubmitRequested is set.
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
            Text(driverInfo?.rejection_reason ?: "", modifier = Modifier.padding(horizontal = 20.dp))
            Button(
                onClick = { resubmitRequested = true },
                modifier = Modifier.padding(20.dp),
                content = resubmitLabel,
            )
            TextButton(onClick = { retry() }, content = refreshStatusLabel)
            TextButton(onClick = onLogout, content = logoutLabel)
        }
        // Clearing the flag before reloading makes a status that is still "rejected" show the
        // rejection view again instead of the wizard.
        driverInfo?.status == "rejected" && resubmitRequested -> DriverRegisterWizard(
            token = token,
            onSubmitted = {
                resubmitRequested = false
                retry()
            },
        )
        // This catches every status other than the ones handled above, for example "pending", and
        // also a 2xx whose body was null, because null?.status is not "approved".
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
            driverInfo = driverInfo!!,
            onLogout = onLogout,
            offline = offline,
            profileStatusError = loadError != null,
            sessionExpired = sessionExpired,
            onRefreshInfo = { retry() },
        )
    }
}

/**
 * Full-screen card for a suspended account. It shows the reason only when one is given and offers
 * a status recheck and a logout.
 */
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
                // The icon sits in a 64dp circle filled with the danger colour at 12% alpha.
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
                // A blank reason is hidden along with its label. The null check also smart-casts
                // reason to String for the Text below.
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
                    content = blockedRetryLabel,
                )
                TextButton(onClick = onLogout, content = blockedLogoutLabel)
            }
        }
    }
}

/**
 * The same card layout as DriverBlockedCard, with icon, tint, title and body supplied by the
 * caller. DriverHomeScreen uses it for drivers whose documents are under review.
 */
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
                // The circle takes the caller's tint at 12% alpha, so it always matches the icon
                // colour.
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
                // A null or blank body leaves out both the text and its spacer.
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
                    content = noticeRetryLabel,
                )
                TextButton(onClick = onLogout, content = noticeLogoutLabel)
            }
        }
    }
}

/** The message of the connection screen: no internet first, else the last load error. */
fun driverStatusError(offline: Boolean, loadError: String?): String? =
    if (offline) "اینترنت گوشی قطع است؛ اتصال را بررسی کنید." else loadError

/**
 * Card showing a connection or load error with a retry button. The caller supplies the message,
 * usually from driverStatusError.
 */
@Composable
fun DriverConnectionScreen(
    offline: Boolean,
    error: String,
    loading: Boolean,
    onRetry: () -> Unit,
) {
    Surface(
        Modifier.fillMaxWidth().padding(24.dp),
        shape = RoundedCornerShape(20.dp),
        color = PelnenexColors.driverCard,
        shadowElevation = 3.dp,
    ) {
        Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The icon tells apart no internet on the device from a failure reported while online.
            Icon(
                if (offline) Icons.Filled.WifiOff else Icons.Filled.CloudOff,
                null,
                modifier = Modifier.size(40.dp),
                tint = PelnenexColors.driverDanger,
            )
            Spacer(Modifier.height(12.dp))
            Text(error, color = PelnenexColors.driverText, fontSize = 15.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(18.dp))
            // Disabled while a load runs, so taps cannot queue retries that the mutex would skip
            // anyway.
            Button(
                onClick = onRetry,
                enabled = !loading,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = PelnenexColors.driverPrimary),
            ) {
                // While loading, the spinner replaces the label inside the same button.
                if (loading) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                else Text("تلاش دوباره")
            }
        }
    }
}

/**
 * The registration form: the driver's and car's details, a photo of the licence, a selfie and the
 * terms. It sends them as one multipart request and calls [onSubmitted] once the server took them.
 */
@Composable
fun DriverRegisterWizard(token: String, onSubmitted: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each pair is a request key and its on-screen label, in display order. The keys also index
    // form and required.
    val fields = listOf(
        "full_name" to "نام و نام خانوادگی",
        "national_id" to "کد ملی",
        "birth_date" to "تاریخ تولد",
        "city" to "شهر",
        "license_number" to "شماره گواهینامه",
        "car_model" to "مدل خودرو",
        "car_color" to "رنگ خودرو",
        "plate_number" to "شماره پلاک",
    )
    // Holds only the fields the user has typed into, so an untouched key is absent and reads as
    // null.
    val form = remember { mutableStateMapOf<String, String>() }
    var licenseFront by remember { mutableStateOf<ByteArray?>(null) }
    var selfie by remember { mutableStateOf<ByteArray?>(null) }
    var termsAccepted by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Returns null when the picker was cancelled (null uri), when the stream cannot be opened, or
    // when reading throws. The whole image is read into memory.
    fun read(uri: Uri?): ByteArray? = uri?.let { runCatching { context.contentResolver.openInputStream(it)?.use { s -> s.readBytes() } }.getOrNull() }
    // A null result leaves the previously chosen image in place, so a cancelled pick does not
    // clear it.
    val pickLicense = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> read(uri)?.let { licenseFront = it } }
    val pickSelfie = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> read(uri)?.let { selfie = it } }
    // Eight keys minus birth_date and city leaves six required fields. Those two can stay empty.
    val required = fields.map { it.first } - setOf("birth_date", "city")
    // The send button is enabled only when all six required fields are non-blank, both images are
    // picked and the terms are ticked. A field of only spaces counts as empty.
    val complete = required.all { !form[it].isNullOrBlank() } && licenseFront != null && selfie != null && termsAccepted

    Column(
        Modifier.fillMaxSize().background(PelnenexColors.driverBg).verticalScroll(rememberScrollState()).padding(20.dp),
    ) {
        Text("ثبت‌نام راننده", color = PelnenexColors.driverText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        fields.forEach { (key, label) ->
            OutlinedTextField(
                value = form[key].orEmpty(),
                onValueChange = { form[key] = it },
                label = { Text(label) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            )
        }
        OutlinedButton(onClick = { pickLicense.launch("image/*") }, modifier = Modifier.fillMaxWidth()) {
            Text(if (licenseFront == null) "عکس گواهینامه" else "عکس گواهینامه ✓")
        }
        OutlinedButton(onClick = { pickSelfie.launch("image/*") }, modifier = Modifier.fillMaxWidth()) {
            Text(if (selfie == null) "عکس چهره" else "عکس چهره ✓")
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = termsAccepted, onCheckedChange = { termsAccepted = it })
            Text("قوانین و شرایط را می‌پذیرم", color = PelnenexColors.driverText)
        }
        error?.let { Text(it, color = PelnenexColors.driverDanger, fontSize = 13.sp) }
        Spacer(Modifier.height(12.dp))
        // sending is set before the coroutine starts, so the button is disabled on the same frame
        // and cannot send twice.
        Button(
            onClick = {
                sending = true
                error = null
                scope.launch {
                    try {
                        // The !! operators rely on complete having gated the button. The form is
                        // sent together with a terms_version of "1".
                        val response = Repositories.drivers.registerDriver(token, form + ("terms_version" to "1"), licenseFront!!, selfie!!)
                        // Without a parseable API error, the message carries the HTTP code. For
                        // example, a 422 with an unreadable body shows "(422)" at the end.
                        if (response.isSuccessful) onSubmitted()
                        else error = apiErrorOf(response.errorBody()?.string()) ?: "ثبت مدارک انجام نشد (${response.code()})"
                    } catch (e: Exception) {
                        // Cancellation is rethrown so that leaving the composition still stops the
                        // coroutine instead of showing an error.
                        if (e is CancellationException) throw e
                        error = loginConnectionMessage(context, e)
                    } finally {
                        // Runs on success, error and cancellation alike, so the button is enabled
                        // again.
                        sending = false
                    }
                }
            },
            enabled = complete && !sending,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = PelnenexColors.driverPrimary),
        ) { Text(if (sending) "در حال ارسال…" else "ارسال مدارک") }
    }
}

/**
 * Loads the driver's status into the caller's state holders; skipped while another load holds the
 * mutex.
 */
private suspend fun refreshDriverStatus(
    statusLoadMutex: Mutex,
    context: Context,
    token: String?,
    statusLoading: MutableState<Boolean>,
    sessionExpired: MutableState<Boolean>,
    driverInfo: MutableState<DriverStatusResponse?>,
    hasProfile: MutableState<Boolean?>,
    loadError: MutableState<String?>,
) {
    // Skip when a status refresh is already running
    if (!statusLoadMutex.tryLock()) return
    // Set after the lock is taken, so a skipped call leaves the running load's flag untouched.
    statusLoading.value = true
    try {
        // Any exception from this check or from the request lands in the catch below and becomes
        // loadError.
        checkLoginConnectivity(context)
        // A null token is sent as an empty string.
        val r = Repositories.drivers.driverStatus(token.orEmpty())
        // Computed for every response, including successes, so a later 2xx clears an earlier
        // expired flag. The error body is read only here.
        sessionExpired.value = driverDemoSessionExpired(r.code(), r.errorBody()?.string())
        // On success the body is stored even if null, and any earlier error is cleared.
        if (r.isSuccessful) {
            driverInfo.value = r.body()
            hasProfile.value = true
            loadError.value = null
        } else if (r.code() == 404) {
            hasProfile.value = false
            loadError.value = null
        } else {
            loadError.value = if (sessionExpired.value) {
                "نشست راننده منقضی شده است"
            } else {
                "خطای سرور (${r.code()}) در دریافت وضعیت راننده"
            }
        }
    } catch (e: Exception) {
        // Cancellation is passed on instead of being shown as a connection message.
        if (e is CancellationException) throw e
        loadError.value = loginConnectionMessage(context, e)
    } finally {
        // Reached only after a successful tryLock, because the early return comes before try. The
        // unlock therefore always matches a lock, even when an exception or a cancellation occurs.
        statusLoading.value = false
        statusLoadMutex.unlock()
    }
}

// Button labels of the status screens.
private val resubmitLabel: @Composable RowScope.() -> Unit = {
    Text("اصلاح اطلاعات و عکاسی مجدد مدارک")
}

/**
 * Label of the rejected view's refresh button, which calls retry().
 */
private val refreshStatusLabel: @Composable RowScope.() -> Unit = {
    Text("تازه\u200cسازی وضعیت")
}

/**
 * Label of the rejected view's logout button.
 */
private val logoutLabel: @Composable RowScope.() -> Unit = {
    Text("خروج")
}

/**
 * Label of DriverBlockedCard's full-width recheck button.
 */
private val blockedRetryLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "بررسی مجدد وضعیت",
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Label of DriverBlockedCard's logout text button, smaller and in a muted colour.
 */
private val blockedLogoutLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "خروج از حساب",
        color = PelnenexColors.DriverTextMuted,
        fontSize = 13.sp,
    )
}

/**
 * Same text and style as blockedRetryLabel, but a separate value, so a change to one does not
 * reach the other.
 */
private val noticeRetryLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "بررسی مجدد وضعیت",
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Same as blockedLogoutLabel; edit both together to keep them alike.
 */
private val noticeLogoutLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "خروج از حساب",
        color = PelnenexColors.DriverTextMuted,
        fontSize = 13.sp,
    )
}
