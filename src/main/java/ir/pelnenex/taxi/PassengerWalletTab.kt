/*
 * Shows the passenger's wallet balance and a paged, filterable transaction history, and lets the
 * passenger start a top-up. PassengerWalletTab holds all screen state and a local load() that
 * fetches one page from Repositories.wallets.passengerWallet. It either replaces the list (reset)
 * or appends to it. A LaunchedEffect keyed on token, refreshKey and kindFilter reloads page 1, and
 * resume events, the refresh icon, the retry button and a successful top-up all trigger it by
 * bumping refreshKey. TopupDialog only collects and checks an amount; the parent posts it with
 * passengerTopup. Rows are drawn through PassengerTxnItem, PassengerTxnRow and paxTxnVisual.
 */
package ir.pelnenex.taxi

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/**
 * Content for the header's refresh IconButton; the getter builds a new lambda on each read.
 */
private val refreshIconLambda: @Composable () -> Unit
    get() = {
        Icon(
            Icons.Filled.Refresh,
            contentDescription = "به\u200cروزرسانی",
            tint = PassengerDesign.muted
        )
    }

private val lazyItemInfoLambda: @Composable LazyItemScope.() -> Unit
    get() = {
        Text(
            "کیف پول دمو فقط قابل مشاهده است؛ شارژ واقعی غیرفعال است.",
            color = PassengerDesign.muted,
            fontSize = 12.sp
        )
    }

private val centeredAddIconLambda: @Composable () -> Unit
    get() = {
        // Centered plus icon, nothing else
        Box(Modifier, contentAlignment = Alignment.Center) {
            Icon(
                Icons.Filled.Add,
                contentDescription = "شارژ",
                modifier = Modifier.size(24.dp),
                tint = Color.White
            )
        }
    }

private val addButtonContentLambda: @Composable RowScope.() -> Unit
    get() = {
        Icon(Icons.Filled.Add, null, Modifier.size(19.dp))
        Spacer(Modifier.width(6.dp))
        Text("شارژ کیف پول", fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }

private val retryTextButtonLambda: @Composable RowScope.() -> Unit
    get() = { Text("تلاش مجدد") }

private val cancelTextButtonLambda: @Composable RowScope.() -> Unit
    get() = { Text("انصراف", color = PassengerDesign.muted) }

private val chargeWalletTitleLambda: @Composable () -> Unit
    get() = { Text("شارژ کیف پول", fontSize = 16.sp, fontWeight = FontWeight.Bold) }

private val amountLabelLambda: @Composable () -> Unit
    get() = { Text("مبلغ (تومان)", fontSize = 12.5.sp) }

// Smallest top-up amount, in toman.
private const val PAX_MIN_TOPUP = 10_000L

/**
 * Page size passed as the limit to passengerWallet, together with an offset equal to the number of
 * rows already held.
 */
private const val PAX_TXN_PAGE = 20

/**
 * Pairs of filter key (sent as the kind argument) and pill label. The first entry has the empty
 * key and matches the initial kindFilter, so it starts selected. The empty-list message picks
 * different wording for that key.
 */
private val paxTxnFilters = listOf(
    "" to "همه",
    "topup" to "شارژ",
    "fare" to "کرایه سفر",
    "refund" to "برگشت وجه",
)

@Composable
fun PassengerWalletTab(
    token: String,
    onBack: () -> Unit = {},
) {
    // Bumped on every fresh page-1 load; a response is applied only while its
    // generation is still current, so a late reply for an older filter is dropped.
    var generation by remember { mutableIntStateOf(0) }
    // Null means no balance has arrived yet. It shows a placeholder in the hero card and, while
    // null, allows the full-screen spinner at the top level. It is keyed on token, so a new token
    // starts from null.
    var balance by remember(token) { mutableStateOf<Double?>(null) }
    // A snapshot list, so clear() and addAll() recompose the LazyColumn. It is keyed on token, so
    // rows from one session never show under another.
    val txns = remember(token) { mutableStateListOf<PassengerTxn>() }
    // Last page's has_more flag. It controls the "show more" button and is set false on every
    // reset so the button hides while page 1 reloads.
    var hasMore by remember { mutableStateOf(false) }
    var loadingMore by remember { mutableStateOf(false) }
    var kindFilter by remember { mutableStateOf("") }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    var initialLoading by remember { mutableStateOf(true) }
    var showTopup by remember { mutableStateOf(false) }
    var topupLoading by remember { mutableStateOf(false) }
    var topupMessage by remember { mutableStateOf<String?>(null) }
    // Counter whose only job is to restart the load effect. Resume, the refresh icon, retry and a
    // successful top-up each bump it.
    var refreshKey by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Fetches one page and applies it only if nothing newer has started meanwhile. reset=true
    // bumps generation, clears rows and asks for offset 0. reset=false appends from offset
    // txns.size. The check after the await matters most for "show more", which runs in
    // rememberCoroutineScope and is not cancelled when the filter changes.
    suspend fun load(reset: Boolean) {
        // Captured before the suspension so the check after the reply can tell whether the user
        // picked another pill meanwhile.
        val kind = kindFilter
        if (reset) {
            generation++
            initialLoading = true
            // Cleared at once so the previous filter's rows disappear while the new page loads.
            txns.clear()
            hasMore = false
        }
        val gen = generation
        try {
            // Example: 40 rows held gives offset 40, so the next call asks for rows 40 to 59.
            val offset = if (!reset) txns.size else 0
            val response = Repositories.wallets.passengerWallet(token, offset, PAX_TXN_PAGE, kind)
            // Stale replies are dropped without touching balance, rows or errorMsg. For example,
            // an append started under "fare" that returns after the user chose "topup" is
            // discarded.
            if (gen != generation || kind != kindFilter) return
            val body = response.body()
            if (response.isSuccessful && body != null) {
                balance = body.wallet.balance
                // Cleared again so page 1 replaces whatever the list holds when the reply lands,
                // not only what it held when the request began.
                if (reset) txns.clear()
                txns.addAll(body.transactions)
                // A missing (null) has_more counts as no further pages.
                hasMore = body.has_more == true
                errorMsg = null
            } else {
                // A 2xx reply with no parsed body gets the format-mismatch text. Any non-2xx reply
                // gets the text for its status code.
                errorMsg = if (response.isSuccessful) {
                    "پاسخ سرور با قالب اطلاعات اپ سازگار نیست."
                } else {
                    passengerDataHttpError(response.code())
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so a cancelled run (effect restarted or screen left) ends quietly instead
            // of showing an error.
            throw e
        } catch (e: Exception) {
            // Only generation is checked here, not kind, so a network failure from the current
            // generation is shown even if the filter changed meanwhile.
            if (gen == generation) errorMsg = passengerDataException(e)
        }
    }

    LaunchedEffect(token, refreshKey) { }

    // Each restart cancels the previous run and reloads page 1. initialLoading is cleared after
    // load returns, including when it returned early for a stale reply. A cancelled run never
    // reaches that line, but the next run sets the flag again anyway.
    LaunchedEffect(token, refreshKey, kindFilter) {
        load(reset = true)
        initialLoading = false
    }

    // Re-pull the wallet whenever the screen resumes.
    DisposableEffect(lifecycleOwner, token) {
        // An observer added while the lifecycle is already resumed is brought up to that state, so
        // it also gets ON_RESUME once at registration and bumps refreshKey then.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refreshKey++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps a replaced owner or token from leaving an old
        // observer that keeps bumping refreshKey.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    Column(Modifier.fillMaxSize().background(Color.White), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        PaxHeader("کیف پول", onBack) {
            // Clears any old top-up message before reloading, so the notice card does not outlive
            // the refresh.
            IconButton(onClick = {
                topupMessage = null
                refreshKey++
            }, content = refreshIconLambda)
        }

        Spacer(Modifier.height(8.dp))

        // The full-screen spinner appears only before anything is known. Once a balance or an
        // error exists, later reloads keep the list layout and show the empty or partial state
        // instead.
        if (initialLoading && balance == null && errorMsg == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = PassengerDesign.blue)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 0.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                item { Spacer(Modifier.height(4.dp)) }

                // Balance hero
                item {
                    Surface(
                        color = PassengerDesign.blue, shape = RoundedCornerShape(16.dp),
                        shadowElevation = 1.dp,
                    ) {
                        Row(
                            modifier = Modifier.padding(22.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(
                                Modifier.size(50.dp).clip(CircleShape).background(Color(0x33FFFFFF)),
                                contentAlignment = Alignment.Center,
                            ) { Icon(Icons.Filled.AccountBalanceWallet, null, Modifier.size(26.dp), tint = Color.White) }
                            Spacer(Modifier.width(16.dp))
                            Column(Modifier.weight(1f)) {
                                Text("موجودی کیف پول", color = Color(0xCCFFFFFF), fontSize = 13.sp)
                                Spacer(Modifier.height(4.dp))
                                // Shows the placeholder text until the first successful load sets
                                // balance.
                                Text(
                                    balance?.let { "${it.toMoney()} تومان" } ?: "دریافت نشده",
                                    color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                                )
                            }
                            // Has the same click handler as the button below. With enabled = false
                            // the circle does not respond to taps, so the full-width button is the
                            // way into the dialog.
                            Surface(
                                onClick = {
                                    topupMessage = null
                                    showTopup = true
                                },
                                modifier = Modifier.size(44.dp),
                                enabled = false,
                                shape = CircleShape,
                                color = Color(0x33FFFFFF),
                                content = centeredAddIconLambda,
                            )
                        }
                    }
                }

                item {
                    Button(
                        onClick = {
                            topupMessage = null
                            showTopup = true
                        },
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        shape = RoundedCornerShape(15.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = PassengerDesign.blue),
                        content = addButtonContentLambda,
                    )
                }

                // The notice card is added only while topupMessage is non-null. A failed top-up
                // sets it, and opening the dialog or refreshing clears it.
                topupMessage?.let { msg ->
                    item {
                        Surface(shape = RoundedCornerShape(13.dp), color = PassengerDesign.soft) {
                            Text(
                                msg, modifier = Modifier.padding(13.dp).fillMaxWidth(),
                                color = PassengerDesign.blue, fontSize = 13.sp, textAlign = TextAlign.Center,
                            )
                        }
                    }
                }

                // Retry only bumps refreshKey, so it reloads page 1 for the current filter instead
                // of repeating a failed append.
                errorMsg?.let { err ->
                    item {
                        PaxNotice(err, true)
                        TextButton(onClick = { refreshKey++ }, content = retryTextButtonLambda)
                    }
                }

                item {
                    Column(Modifier.padding(top = 6.dp)) {
                        Text(
                            "تاریخچه تراکنش\u200cها", color = PassengerDesign.ink, fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(10.dp))
                        Row(
                            Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Tapping a pill changes kindFilter and restarts the load effect.
                            // Tapping the selected pill writes the same value, which does not
                            // change state and starts no reload.
                            paxTxnFilters.forEach { (key, label) ->
                                PaxFilterPill(label, kindFilter == key) { kindFilter = key }
                            }
                        }
                    }
                }

                // The empty message needs no error and no initial load in progress. With an error
                // and no rows, the else branch adds zero rows and no message.
                if (txns.isEmpty() && errorMsg == null && !initialLoading) {
                    item {
                        Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) {
                            Text(
                                if (kindFilter.isEmpty()) "هنوز تراکنشی نداری" else "تراکنشی از این نوع نیست",
                                color = PassengerDesign.muted, fontSize = 14.sp,
                            )
                        }
                    }
                } else {
                    // Rows are looked up by index from the same snapshot list whose size is given
                    // here.
                    items(txns.size) { index -> PassengerTxnItem(txns)(this, index) }
                    if (hasMore) {
                        item {
                            TextButton(
                                onClick = {
                                    scope.launch {
                                        // loadingMore disables the button until the append
                                        // finishes, so repeated taps cannot request the same
                                        // offset twice.
                                        loadingMore = true
                                        load(reset = false)
                                        loadingMore = false
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !loadingMore,
                            ) {
                                if (loadingMore) {
                                    CircularProgressIndicator(Modifier.size(18.dp), color = PassengerDesign.blue, strokeWidth = 2.dp)
                                } else {
                                    Text("نمایش بیشتر", color = PassengerDesign.blue, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Dismissing is ignored while a top-up is in flight, and a second confirm is ignored, so at
    // most one request runs per dialog.
    if (showTopup) {
        TopupDialog(
            loading = topupLoading, message = topupMessage,
            onDismiss = { if (!topupLoading) showTopup = false },
            onConfirm = { amount ->
                if (topupLoading) return@TopupDialog
                topupLoading = true
                topupMessage = null
                scope.launch {
                    try {
                        val response = Repositories.wallets.passengerTopup(
                            token, PassengerTopupBody(amount = amount),
                        )
                        // Closes the dialog and bumps refreshKey so the new balance and the top-up
                        // row are fetched, then shows a toast.
                        if (response.isSuccessful) {
                            showTopup = false
                            refreshKey++
                            Toast.makeText(context, "کیف پول شارژ شد", Toast.LENGTH_SHORT).show()
                        } else {
                            // Uses apiErrorOf on the error body first and falls back to the
                            // status-code text when that yields null.
                            topupMessage = apiErrorOf(response.errorBody()?.string()) ?: passengerDataHttpError(response.code())
                        }
                    } catch (ce: CancellationException) {
                        throw ce
                    } catch (e: Exception) {
                        topupMessage = passengerDataException(e)
                    } finally {
                        // Runs on every outcome, including cancellation, so the dialog's buttons
                        // never stay stuck in the loading state.
                        topupLoading = false
                    }
                }
            },
        )
    }
}

/**
 * Selected pills are filled blue with white bold text and no shadow. Unselected ones use the card
 * colour with a shadow.
 */
@Composable
private fun PaxFilterPill(label: String, selected: Boolean, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp),
        color = if (selected) PassengerDesign.blue else PelnenexColors.paxCard,
        shadowElevation = if (selected) 0.dp else 1.dp,
    ) {
        Text(
            label, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            color = if (selected) Color.White else PassengerDesign.ink, fontSize = 12.5.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

@Composable
private fun PassengerTxnRow(txn: PassengerTxn) {
    // Zero counts as a credit, so a zero amount gets the "+" prefix and the success colour.
    val isCredit = txn.amount >= 0
    val (icon, iconTint, iconBg) = paxTxnVisual(txn.kind, isCredit)
    Surface(
        modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
        color = PelnenexColors.paxCard, border = BorderStroke(1.dp, PassengerDesign.line),
    ) {
        Row(
            modifier = Modifier.padding(14.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(40.dp).clip(CircleShape).background(iconBg), contentAlignment = Alignment.Center) {
                Icon(icon, null, Modifier.size(20.dp), tint = iconTint)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // Uses the server's display name when present, otherwise the raw kind key.
                Text(txn.kind_display ?: txn.kind, color = PassengerDesign.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(3.dp))
                // Prefers the server's Jalali date string and only otherwise formats created_at
                // locally.
                val date = txn.created_at_jalali ?: formatShortDate(txn.created_at)
                // A blank or missing trip code leaves just the date.
                Text(
                    if (txn.trip_code.isNullOrBlank()) date else "سفر ${txn.trip_code}  $date",
                    color = PassengerDesign.muted, fontSize = 11.5.sp, maxLines = 1,
                )
            }
            Text(
                text = (if (isCredit) "+" else "") + txn.amount.toMoney(),
                color = if (isCredit) PelnenexColors.paxSuccess else PassengerDesign.red, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Icon and colours per transaction kind. Unknown kinds fall back to a
 * credit/debit split.
 */
private fun paxTxnVisual(kind: String, isCredit: Boolean): Triple<ImageVector, Color, Color> = when (kind) {
    "topup" -> Triple(Icons.Filled.Add, PelnenexColors.paxOrigin, PelnenexColors.paxOriginTint)
    "fare" -> Triple(Icons.Filled.DirectionsCar, PelnenexColors.paxDest, PelnenexColors.paxDestTint)
    "refund" -> Triple(Icons.Filled.History, PelnenexColors.paxOrigin, PelnenexColors.paxOriginTint)
    else -> if (isCredit) Triple(Icons.Filled.Payments, PelnenexColors.paxOrigin, PelnenexColors.paxOriginTint)
    else Triple(Icons.Filled.Payments, PelnenexColors.paxDest, PelnenexColors.paxDestTint)
}

@Composable
private fun TopupDialog(
    loading: Boolean, message: String?,
    onDismiss: () -> Unit, onConfirm: (Long) -> Unit,
) {
    // The dialog leaves composition whenever showTopup is false, so this text starts empty each
    // time the dialog opens.
    var amountText by remember { mutableStateOf("") }
    val presets = listOf(50_000L, 100_000L, 200_000L)
    // Any unparsable text counts as 0, which keeps the confirm button disabled and hides the
    // supporting text.
    val amount = amountText.toLongOrNull() ?: 0L
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { amountText.toLongOrNull()?.let(onConfirm) },
                enabled = !loading && amount >= PAX_MIN_TOPUP,
            ) {
                if (loading) CircularProgressIndicator(Modifier.size(18.dp), color = PassengerDesign.blue, strokeWidth = 2.dp)
                else Text("پرداخت", color = PassengerDesign.blue, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = cancelTextButtonLambda) },
        title = chargeWalletTitleLambda,
        text = {
            Column {
                // Preset amounts as tap shortcuts
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    presets.forEach { p ->
                        val selected = amountText == p.toString()
                        Surface(
                            onClick = { amountText = p.toString() },
                            modifier = Modifier.weight(1f).padding(horizontal = 3.dp),
                            shape = RoundedCornerShape(10.dp),
                            color = if (selected) PassengerDesign.soft else Color.White,
                        ) {
                            // Shown in thousands: 100000 / 1000 gives "100".
                            Text("${p / 1_000} هزار", modifier = Modifier.padding(vertical = 10.dp).fillMaxWidth(), textAlign = TextAlign.Center, color = PassengerDesign.ink, fontSize = 12.5.sp)
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = amountText, onValueChange = { value -> amountText = value.filter { it.isDigit() }.take(8) },
                    modifier = Modifier.fillMaxWidth(),
                    label = amountLabelLambda,
                    supportingText = {
                        if (amount > 0) Text("${amount.toMoney()} تومان", fontSize = 11.5.sp)
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = PassengerDesign.blue),
                )
                if (message != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(message, color = PassengerDesign.blue, fontSize = 13.sp)
                }
            }
        },
    )
}

/**
 * Renders one row of the wrapped list by index. The list passed in is the same one whose size
 * drives items(), so any index LazyColumn asks for is in range.
 */
class PassengerTxnItem(private val items: List<PassengerTxn>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        PassengerTxnRow(item)
    }
}

/** The wallet's text for a failed answer from the server. */
fun passengerDataHttpError(code: Int): String = when (code) {
    // 401 maps to a log-in-again text and any 500–599 code to a try-later text. Every other code
    // is embedded in a generic text, for example 404 gives "…(خطای 404).".
    401 -> "نشست شما منقضی شده است؛ دوباره وارد شوید."
    in 500..599 -> "سرور پاسخ نداد؛ کمی بعد دوباره تلاش کنید."
    else -> "دریافت اطلاعات ممکن نشد (خطای $code)."
}

/** The wallet's text for a call that did not reach the server. */
fun passengerDataException(error: Exception): String =
    if (error is java.io.IOException) "ارتباط با سرور برقرار نشد؛ اینترنت را بررسی کنید." else "خطای نامشخص در دریافت اطلاعات."
