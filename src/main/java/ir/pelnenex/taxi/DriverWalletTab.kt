/*
 * Builds the driver's finance tab in Compose. It loads the wallet, a page of transactions, pending
 * withdrawals and earnings from the repositories, then shows everything in one LazyColumn. All
 * state is remembered in DriverWalletTab and passed down as MutableState to helpers that change
 * it. Reloads happen by incrementing retryCount, which keys the load effect; the refresh button,
 * retry buttons, lifecycle resumes and withdrawal cancels all do this. A generation counter tags
 * each reset load and each load-more page, so answers from superseded requests are dropped. Action
 * helpers run on the composition's coroutine scope and report results to banner or error states.
 */
package ir.pelnenex.taxi

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// True while no newer request has started and the key has not changed since the request began.
private fun isCurrent(
  requestId: Long,
  key: String,
  requestState: MutableState<Long>,
  keyState: MutableState<String>,
) = requestId == requestState.value && key == keyState.value


/**
 * Loads one page of wallet data and copies the response into the caller's states. With reset it
 * starts a new generation, empties the list and reads from offset 0; without reset it appends
 * after the items already shown. The result, the error message and the loading flag are applied
 * only while isCurrent still holds for the generation and kind filter captured at the start.
 * DriverWalletTab passes walletGeneration as requestId, transactionsLoading as loading and
 * loadingMore as refreshing.
 */
private suspend fun loadWallet(
  items: SnapshotStateList<WalletTransactionItem>,
  token: String,
  requestId: MutableState<Long>,
  loading: MutableState<Boolean>,
  refreshing: MutableState<Boolean>,
  hasMore: MutableState<Boolean>,
  msg: MutableState<String?>,
  kindFilter: MutableState<String>,
  wallet: MutableState<WalletInfo?>,
  canGoOnline: MutableState<Boolean?>,
  withdrawable: MutableState<Long>,
  minWithdraw: MutableState<Long>,
  shebaNum: MutableState<String>,
  shebaOwner: MutableState<String>,
  bankName: MutableState<String>,
  reset: Boolean,
) {
  if (reset) {
    // Incrementing first makes any reset load or load-more page still in flight stale, because
    // both compare a captured number with this state. Example: an older load captured 3; this sets
    // 4, so its answer is dropped when it arrives.
    requestId.value = requestId.value + 1L
    loading.value = true
    // Clearing the refreshing flag keeps a load-more spinner from the previous list from staying
    // on after the list is reset.
    refreshing.value = false
    items.clear()
    hasMore.value = false
    msg.value = null
  }
  // Read after the reset increment, so this call compares against its own generation number.
  val currentRequestId = requestId.value
  val currentKindFilter = kindFilter.value
  // Load-more continues from the items already shown, a page of TXN_PAGE_SIZE at a time.
  val offset = if (reset) 0 else items.size
  try {
    val resp =
      Repositories.wallets.myWallet(
        token,
        offset,
        TXN_PAGE_SIZE,
        currentKindFilter,
      )
    // A newer request has replaced this one; drop its result.
    if (!isCurrent(currentRequestId, currentKindFilter, requestId, kindFilter)) {
      // Returning skips every state write. The finally block still runs, but it leaves loading
      // alone because the request is no longer current.
      return
    }
    val body = resp.body()
    // A non-2xx status and an empty body both count as failure. The wallet fields keep their
    // previous values and only the message changes.
    if (!resp.isSuccessful || body == null) {
      msg.value = "خطا در دریافت اطلاعات کیف پول"
    } else {
      wallet.value = body.wallet
      canGoOnline.value = body.can_go_online
      // Missing values fall back to 0 and MIN_WITHDRAW. Example: if the server omits both, 0 >=
      // 50_000 is false, so ActionsCard keeps the settle button disabled.
      withdrawable.value = body.withdrawable ?: 0L
      minWithdraw.value = body.min_withdraw ?: MIN_WITHDRAW
      // Stored without the IR prefix: "IR" plus 24 characters becomes 24 characters. That matches
      // the length check of shebaValid and the form saveAccount rebuilds with "IR" prepended.
      shebaNum.value = (body.sheba_number ?: "").removePrefix("IR")
      shebaOwner.value = body.sheba_owner_name ?: ""
      bankName.value = body.bank_name ?: ""
      // The list was already emptied when the load started. Clearing again right before adding
      // keeps only this response's page, even if something was appended in between.
      if (reset) {
        items.clear()
      }
      items.addAll(body.transactions)
      // A null has_more counts as false, which hides the load-more item.
      hasMore.value = body.has_more == true
      msg.value = null
    }
  } catch (e: CancellationException) {
    // Cancellation must propagate. A LaunchedEffect restarted by a key change then stops this call
    // instead of reporting a connection error.
    throw e
  } catch (_: Exception) {
    // A failure of a superseded request is not shown, so it cannot overwrite the newer request's
    // message.
    if (isCurrent(
        currentRequestId,
        currentKindFilter,
        requestId,
        kindFilter,
      )
    ) {
      msg.value = "ارتباط برقرار نشد؛ دوباره تلاش کنید."
    }
  } finally {
    // Only the current reset call turns the spinner off. A load-more never touches loading, and a
    // stale reset leaves it to the newer request.
    if (isCurrent(currentRequestId, currentKindFilter, requestId, kindFilter) &&
      reset
    ) {
      loading.value = false
    }
  }
}

/**
 * Refreshes pending withdrawals and the earnings summary. The two requests run one after the
 * other, so an exception in the first skips the second. Exceptions other than cancellation are
 * swallowed, and the tab keeps whatever it last had.
 */
private suspend fun loadExtras(
  token: String,
  withdrawals: SnapshotStateList<WithdrawalItem>,
  earnings: MutableState<DriverEarningsResponse?>,
) {
  try {
    val wresp = Repositories.wallets.listWithdrawals(token)
    if (wresp.isSuccessful) {
      // The list is replaced only on a successful response; a failed one keeps the old list.
      withdrawals.clear()
      // Keeps only entries whose status is exactly "pending". A missing body or list gives an
      // empty list, which hides the withdrawals section.
      withdrawals.addAll(wresp.body()?.withdrawals.orEmpty().filter { it.status == "pending" })
    }
    val eresp = Repositories.drivers.driverEarnings(token)
    if (eresp.isSuccessful) {
      // A missing body sets null here, and walletListContent then leaves out EarningsCard.
      earnings.value = eresp.body()
    }
  } catch (e: Exception) {
    if (e is CancellationException) {
      throw e
    }
  }
}

// Counts every ON_RESUME of the owner's lifecycle until the effect is disposed.
private fun DisposableEffectScope.observeResume(
  lifecycleOwner: LifecycleOwner,
  resumeCount: MutableState<Int>,
): DisposableEffectResult {
  // resumeCount is the retryCount of DriverWalletTab, a key of its load effect, so each resume
  // reloads the wallet. Lifecycle delivers the events an observer missed when it is added. An
  // observer registered while the owner is already resumed therefore gets ON_RESUME at once and
  // raises the count.
  val observer = LifecycleEventObserver { _, event ->
    if (event == Lifecycle.Event.ON_RESUME) {
      resumeCount.value = resumeCount.value + 1
    }
  }
  lifecycleOwner.lifecycle.addObserver(observer)
  // Removing the observer on dispose keeps it from outliving the composition. It also prevents a
  // second registration when the owner changes.
  return onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}

const val MIN_TOPUP = 10_000L

/**
 * Fallback minimum for settling, used until a response supplies min_withdraw.
 */
const val MIN_WITHDRAW = 50_000L

/**
 * Sent as the page size on every myWallet call, for reset loads and load-more pages alike.
 */
const val TXN_PAGE_SIZE = 20

// Transaction kind filter: key sent to the server to its label
private val driverTxnFilters = listOf(
    "" to "همه",
    "topup" to "شارژ",
    "trip_income" to "درآمد سفر",
    "commission" to "کمیسیون",
    "withdraw" to "برداشت"
)

/**
 * Holds every state of the finance tab and connects it to the loaders and to walletListContent.
 * The LaunchedEffect keyed on token, retryCount and kindFilter does the loading. The top-bar
 * refresh, retry buttons, lifecycle resumes and withdrawal cancels all reload by incrementing
 * retryCount. The body shows one of three screens: a full-screen error, a full-screen spinner, or
 * the list.
 */
@Composable
fun DriverWalletTab(token: String) {
    val walletInfo = remember { mutableStateOf<WalletInfo?>(null) }
    val canGoOnline = remember { mutableStateOf<Boolean?>(null) }
    val withdrawable = remember { mutableStateOf(0L) }
    val minWithdraw = remember { mutableStateOf(MIN_WITHDRAW) }
    val savedSheba = remember { mutableStateOf("") }
    val savedOwner = remember { mutableStateOf("") }
    val savedBank = remember { mutableStateOf("") }
    // 24 is the length of a saved sheba after loadWallet or saveAccount strips its IR prefix.
    // Example: a stored 24-character value gives true, an empty one gives false. This flag is
    // passed on as hasAccount.
    val shebaValid = savedSheba.value.length == 24
    val txns = remember { mutableStateListOf<WalletTransactionItem>() }
    val hasMore = remember { mutableStateOf(false) }
    // Shows the load-more spinner and blocks repeated taps. loadMoreItem sets it;
    // loadMoreTransactions and each reset load clear it.
    val loadingMore = remember { mutableStateOf(false) }
    // Starts at the first driverTxnFilters key. Changing it re-keys the load effect and reloads
    // the transactions.
    val kindFilter = remember { mutableStateOf("") }
    // Request generation shared by loadWallet, loadMoreTransactions and both retry buttons. Any
    // increment makes results of earlier requests be ignored.
    val walletGeneration = remember { mutableStateOf(0L) }
    // True while a reset load of transactions runs. The list then shows a spinner instead of
    // transactions, and the load-more button is disabled.
    val transactionsLoading = remember { mutableStateOf(false) }
    val earnings = remember { mutableStateOf<DriverEarningsResponse?>(null) }
    val withdrawals = remember { mutableStateListOf<WithdrawalItem>() }
    val errorMsg = remember { mutableStateOf<String?>(null) }
    val actionMsg = remember { mutableStateOf<String?>(null) }
    // Cleared only when a run of the load effect finishes both loaders. While it is true and no
    // wallet info exists yet, the full-screen spinner is shown.
    val initialLoading = remember { mutableStateOf(true) }
    val showTopupSheet = remember { mutableStateOf(false) }
    val showWithdrawSheet = remember { mutableStateOf(false) }
    val withdrawMsg = remember { mutableStateOf<String?>(null) }
    val showAccountSheet = remember { mutableStateOf(false) }
    val accountError = remember { mutableStateOf<String?>(null) }
    // Reload counter and key of both LaunchedEffects. It is incremented by refresh, retry, resume,
    // and by the list helpers that receive it as refreshKey.
    val retryCount = remember { mutableStateOf(0) }

    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current

    LaunchedEffect(token, retryCount.value) {
    }

    // A change to any key cancels the running block and starts it again. Both loaders rethrow
    // cancellation, so initialLoading is cleared only by a run that reaches its end.
    LaunchedEffect(token, retryCount.value, kindFilter.value) {
        loadWallet(txns, token, walletGeneration, transactionsLoading, loadingMore, hasMore, errorMsg, kindFilter, walletInfo, canGoOnline, withdrawable, minWithdraw, savedSheba, savedOwner, savedBank, true)
        // Runs after loadWallet returns, so the extras are fetched even when the wallet request
        // failed.
        loadExtras(token, withdrawals, earnings)
        initialLoading.value = false
    }

    DisposableEffect(owner) {
        // Keyed on owner so the observer moves to a new lifecycle owner when it changes.
        observeResume(owner, retryCount)
    }

    Column(Modifier.fillMaxSize().background(PelnenexColors.DriverBg)) {
        // Top bar
        Row(Modifier.statusBarsPadding().padding(start = 20.dp, top = 10.dp, end = 8.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("مالی", fontSize = 19.sp, color = PelnenexColors.DriverText, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Clears the banner and reloads by restarting the load effect.
            IconButton({ actionMsg.value = null; retryCount.value++ }) { Icon(Icons.Rounded.Refresh, "بازخوانی", tint = PelnenexColors.DriverTextSec, modifier = Modifier.size(20.dp)) }
        }
        Spacer(Modifier.height(8.dp))

        // The full-screen error appears only before any wallet info has arrived. Once info exists,
        // later errors show inside the list through errorRetryItem.
        if (errorMsg.value != null && walletInfo.value == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(errorMsg.value ?: "", color = PelnenexColors.DriverDanger, fontSize = 14.sp)
                    // Incrementing the generation first drops any request still in flight before
                    // the effect restarts.
                    TextButton({ walletGeneration.value++; retryCount.value++ }) { Text("تلاش مجدد") }
                }
            }
        } else if (initialLoading.value && walletInfo.value == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = PelnenexColors.DriverPrimary)
            }
        } else {
            // This can still be null when loading ended with no info and no error, so walletListContent
            // receives a nullable value.
            val info = walletInfo.value
            // All wallet content lives in a single LazyColumn.
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 0.dp, bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // actionsEnabled is false in demo mode, which disables top-up and settle in
                // ActionsCard. shebaValid becomes hasAccount for the bank card. walletGeneration
                // and retryCount arrive as generation and refreshKey.
                walletListContent(withdrawals, txns, info, actionMsg, showTopupSheet, withdrawable, canGoOnline, earnings, !BuildConfig.DEMO_MODE, shebaValid, savedBank, savedSheba, savedOwner, accountError, showAccountSheet, minWithdraw, withdrawMsg, showWithdrawSheet, scope, token, retryCount, kindFilter, walletGeneration, hasMore, transactionsLoading, errorMsg, loadingMore, walletInfo)
            }
        }
    }

    // Sheet flags
    if (showTopupSheet.value) {
    }
    if (showWithdrawSheet.value) {
    }
    if (showAccountSheet.value) {
    }
}

// These helpers start the top-up, withdrawal and bank-account saving requests on a coroutine scope
// and post each outcome to shared state.

private fun startTopup(
    scope: CoroutineScope, topupLoading: MutableState<Boolean>,
    banner: MutableState<String?>, token: String,
    context: Context, refreshKey: MutableState<Int>,
    showTopupDialog: MutableState<Boolean>, amount: Long,
) {
    // The busy flag rejects a second top-up while one is running. It is set before launching, so a
    // second tap in the same frame is also rejected.
    if (topupLoading.value) return
    topupLoading.value = true; banner.value = null
    scope.launch { try {
        val r = Repositories.wallets.requestTopup(token, TopupRequestBody(amount))
        val body = r.body()
        if (!r.isSuccessful || body == null) {
            banner.value = apiErrorOf(r.errorBody()?.string()) ?: "خطا در ساخت پرداخت"
        } else {
            // The payment id is recorded before verifying or opening the gateway. It therefore
            // stays on record if the app is closed while the gateway page is open.
            PendingWalletPayments.remember(context, token, false, body.payment_id)
            // Only an explicit true takes the test path; null goes to the gateway.
            if (body.test_mode == true) {
                // Test mode: verify the payment right away instead of opening the gateway
                val verify = Repositories.wallets.verifyTopup(token, TopupVerifyBody(body.payment_id))
                banner.value = if (verify.isSuccessful) verify.body()?.message ?: "شارژ انجام شد"
                else "خطا در تأیید پرداخت تستی"
                // Reloads the wallet so the new balance appears, and closes the dialog whether
                // verification succeeded or failed.
                refreshKey.value++; showTopupDialog.value = false
            } else {
                val url = body.gateway_url
                // A missing or blank URL leaves the dialog open and shows an error in the banner.
                if (url.isNullOrBlank()) { banner.value = "پاسخ درگاه نامعتبر بود" }
                else { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(body.gateway_url))); showTopupDialog.value = false }
            }
        }
    } catch (e: Exception) { if (e is CancellationException) throw e; banner.value = "خطای اتصال: ${e.message}" }
    // Cleared after both the success and the error paths, which lets another top-up start.
    topupLoading.value = false }
}

private fun startWithdraw(
    scope: CoroutineScope, withdrawLoading: MutableState<Boolean>,
    withdrawError: MutableState<String?>, token: String,
    banner: MutableState<String?>,
    showWithdrawDialog: MutableState<Boolean>,
    refreshKey: MutableState<Int>, amount: Long,
) {
    // Same busy guard as startTopup, set before launching.
    if (withdrawLoading.value) return
    withdrawLoading.value = true; withdrawError.value = null
    scope.launch { try {
        val r = Repositories.wallets.requestWithdrawal(token, WithdrawRequestBody(amount))
        val body = r.body()
        // Success puts the server message in the banner, closes the sheet and reloads. Failure
        // keeps the sheet open and writes to withdrawError, so form errors stay separate from the
        // banner.
        if (r.isSuccessful && body != null) {
            banner.value = body.message ?: "درخواست تسویه ثبت شد"
            showWithdrawDialog.value = false; refreshKey.value++
        } else { withdrawError.value = apiErrorOf(r.errorBody()?.string()) ?: "خطا در ثبت درخواست برداشت" }
    } catch (e: Exception) { if (e is CancellationException) throw e; withdrawError.value = "خطای اتصال: ${e.message}" }
    withdrawLoading.value = false }
}

/**
 * Saves the bank account by sending "IR" plus the entered characters with the owner name. Example:
 * 24 entered characters go out as a 26-character string. On success the server's values are copied
 * back with IR stripped again, the same form loadWallet stores.
 */
private fun saveAccount(
    scope: CoroutineScope, accountLoading: MutableState<Boolean>,
    accountError: MutableState<String?>, token: String,
    savedSheba: MutableState<String?>,
    savedOwner: MutableState<String?>,
    savedBank: MutableState<String?>,
    banner: MutableState<String?>,
    showAccountDialog: MutableState<Boolean>, shebaDigits: String, owner: String,
) {
    // clearIfNotSaving reads this busy flag to keep the account sheet open while the save runs.
    accountLoading.value = true; accountError.value = null
    scope.launch { try {
        val r = Repositories.wallets.saveBankAccount(token, BankAccountBody("IR$shebaDigits", owner))
        val body = r.body()
        if (r.isSuccessful && body != null) {
            // orEmpty means a missing field clears the saved value; an empty sheba makes
            // shebaValid false.
            savedSheba.value = body.sheba_number.orEmpty().removePrefix("IR")
            savedOwner.value = body.sheba_owner_name.orEmpty()
            savedBank.value = body.bank_name.orEmpty()
            banner.value = body.message ?: "حساب بانکی ذخیره شد"; showAccountDialog.value = false
        } else { accountError.value = apiErrorOf(r.errorBody()?.string()) ?: "خطا در ذخیره\u200cی حساب" }
    } catch (e: Exception) { if (e is CancellationException) throw e; accountError.value = "خطای اتصال: ${e.message}" }
    accountLoading.value = false }
}

// Action button row, centered notice item and horizontally scrolling
// transaction filter row of the wallet list.

@Composable
private fun LazyItemScope.ActionButtons(
    debtMode: Boolean,
    chargeHours: MutableState<String?>,
    showChargeDialog: MutableState<Boolean>,
    spouseGoldHours: MutableState<String?>,
    showSpouseGoldDialog: MutableState<Boolean>,
    maxGoldHours: MutableState<String?>,
    showMaxGoldDialog: MutableState<Boolean>
) {
    // Two buttons of equal width. Each sets its hours choice to null before raising its dialog
    // flag, so the dialog opens with nothing picked.
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        Button(
            onClick = {
                chargeHours.value = null
                showChargeDialog.value = true
            },
            modifier = Modifier
                .weight(1f)
                .height(52.dp),
            shape = RoundedCornerShape(15.dp),
            colors = ButtonDefaults.buttonColors(containerColor = PelnenexColors.driverPrimaryDark)
        ) {
            Text("شارژ ساعت")
        }
        OutlinedButton(
            onClick = {
                if (debtMode) {
                    spouseGoldHours.value = null
                    showSpouseGoldDialog.value = true
                } else {
                    maxGoldHours.value = null
                    showMaxGoldDialog.value = true
                }
            },
            modifier = Modifier
                .weight(1f)
                .height(52.dp),
            shape = RoundedCornerShape(15.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = PelnenexColors.driverPrimaryDark
            )
        ) {
            Text("هدیه طلایی")
        }
    }
}

/**
 * Centered text on a tinted rounded surface. walletListContent uses it to show the banner.
 */
@Composable
private fun LazyItemScope.FilterLabelItem(value: String) {
    Surface(
        shape = RoundedCornerShape(13.dp),
        color = PelnenexColors.driverPrimaryTint
    ) {
        FilterLabelContent(value)
    }
}

@Composable
private fun FilterLabelContent(value: String) {
    Text(
        text = value,
        modifier = Modifier
            .padding(13.dp)
            .fillMaxWidth(),
        color = PelnenexColors.driverPrimaryDark,
        fontSize = 13.sp,
        textAlign = TextAlign.Center
    )
}

/**
 * A title plus a horizontally scrolling row of pills, one per driverTxnFilters entry. A pill is
 * selected when its key equals selectedTxnFilter, so the empty key marks "all".
 */
@Composable
private fun LazyItemScope.TransactionFilters(
    selectedTxnFilter: MutableState<String>,
    transactions: SnapshotStateList<WalletTransactionItem>,
    txnSortFilterDateSheet: MutableState<Boolean>,
    selectedPayoutStatus: MutableState<String>,
    showPayoutStatusDateSheet: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("تراکنش\u200cها", color = PelnenexColors.driverText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            driverTxnFilters.forEach { (key, label) ->
                key.let { filterKey ->
                    FilterPill(
                        label = label,
                        selected = selectedTxnFilter.value == filterKey,
                        activeColor = PelnenexColors.driverPrimary,
                        idleBg = PelnenexColors.driverCard,
                        idleText = PelnenexColors.driverText,
                        onClick = remember(filterKey) {
                            {
                                // The handler is remembered per filterKey, so it keeps the state
                                // objects passed when this pill was first composed.
                                onFilterClick(
                                    filterKey = filterKey,
                                    transactions = transactions,
                                    selectedTxnFilter = selectedTxnFilter,
                                    txnSortFilterDateSheet = txnSortFilterDateSheet,
                                    selectedPayoutStatus = selectedPayoutStatus,
                                    showPayoutStatusDateSheet = showPayoutStatusDateSheet
                                )
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * Decides what a pill tap does. Any key becomes the selected filter, which in walletListContent is
 * kindFilter and restarts the load effect from offset 0. Example: tapping "topup" reloads with
 * kind "topup". The exception is "payout_request" when no loaded transaction has that kind: the
 * payout status sheet opens reset to "all".
 */
private fun onFilterClick(
    filterKey: String,
    transactions: SnapshotStateList<WalletTransactionItem>,
    selectedTxnFilter: MutableState<String>,
    txnSortFilterDateSheet: MutableState<Boolean>,
    selectedPayoutStatus: MutableState<String>,
    showPayoutStatusDateSheet: MutableState<Boolean>
) {
    if (filterKey == "payout_request" && transactions.none { it.kind == filterKey }) {
        selectedPayoutStatus.value = "all"
        showPayoutStatusDateSheet.value = true
    } else {
        selectedTxnFilter.value = filterKey
        txnSortFilterDateSheet.value = true
    }
}

// Selecting another value drops the loaded list and asks for a fresh load.
private fun onTokenChanged(
    token: String,
    items: SnapshotStateList<WalletTransactionItem>,
    lastToken: MutableState<String>,
    refreshCount: MutableState<Long>,
    loaded: MutableState<Boolean>,
    reloadPending: MutableState<Boolean>,
) {
    // The same token changes nothing, so repeated calls with one token do not reload.
    if (lastToken.value != token) {
        // Incrementing refreshCount makes loadMoreTransactions drop a page for the old token that
        // is still in flight.
        refreshCount.value++
        lastToken.value = token
        items.clear()
        loaded.value = false
        // reloadPending disables the load-more button until a fresh load finishes.
        reloadPending.value = true
    }
}

/**
 * Inline error with a retry button. Retry first increments the generation to drop in-flight
 * requests, then the reload counter; in walletListContent those are walletGeneration and
 * retryCount.
 */
@Composable
private fun LazyItemScope.errorRetryItem(
    errorText: MutableState<String?>,
    refreshCount: MutableState<Long>,
    retryCount: MutableState<Int>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(errorText.value ?: "", color = PelnenexColors.driverDanger)
        TextButton(onClick = { refreshCount.value++; retryCount.value++ }) { Text("تلاش مجدد") }
    }
}

@Composable
private fun LazyItemScope.emptyHistoryItem(
    kindFilter: MutableState<String>,
) {
    // The "all" filter (empty) gets the general "no transactions yet" message, and any other filter
    // gets the "none of this type" message.
    Text(
        if (kindFilter.value.isEmpty()) "هنوز تراکنشی ثبت نشده" else "تراکنشی از این نوع نیست",
        color = PelnenexColors.driverTextMuted,
        fontSize = 13.5.sp,
    )
}

/**
 * The load-more button under the transactions. Each tap launches loadMoreTransactions with the
 * generation number captured at tap time.
 */
@Composable
private fun LazyItemScope.loadMoreItem(
    scope: CoroutineScope,
    token: String,
    loadingMore: MutableState<Boolean>,
    reloadPending: MutableState<Boolean>,
    refreshCount: MutableState<Long>,
    items: SnapshotStateList<WalletTransactionItem>,
    loaded: MutableState<Boolean>,
    page: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String?>,
    filter: MutableState<String>,
    lastToken: MutableState<String>,
    retryCount: MutableState<Int>,
    walletInfo: MutableState<WalletInfo?>,
    earnings: MutableState<DriverEarningsResponse?>,
    message: MutableState<String?>,
) {
    // نمایش بیشتر — تراکنش‌های بیشتر بارگذاری می‌شوند.
    TextButton(
        onClick = {
            if (!loadingMore.value && !reloadPending.value) {
                // Set synchronously before launching, so a second tap sees it and is ignored.
                // loadMoreTransactions clears it in its finally block.
                loadingMore.value = true
                // The request number lets a stale page be ignored after a reload.
                val requestId = refreshCount.value
                // Runs in the caller's scope, so it is cancelled when that composition leaves.
                scope.launch {
                    loadMoreTransactions(
                        requestId, refreshCount, items, token, reloadPending, loadingMore,
                        loaded, page, hasMore, error, filter, lastToken, retryCount, walletInfo, earnings, message,
                    )
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !loadingMore.value && !reloadPending.value,
    ) {
        // The spinner replaces the label while a page is loading.
        if (loadingMore.value) CircularProgressIndicator(
            modifier = Modifier.size(18.dp), color = PelnenexColors.driverPrimary, strokeWidth = 2.dp,
        ) else Text("نمایش بیشتر", color = PelnenexColors.driverPrimaryDark, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Forwards to startTopup with the arguments in the same order.
 */
private fun topupCallback(
    scope: CoroutineScope,
    topupBusy: MutableState<Boolean>,
    topupError: MutableState<String?>,
    token: String,
    context: Context,
    refreshTrigger: MutableState<Int>,
    topupSheet: MutableState<Boolean>,
    amount: Long,
) = startTopup(scope, topupBusy, topupError, token, context, refreshTrigger, topupSheet, amount)

/**
 * Closes the top-up sheet only when no top-up is running, so the sheet stays open until the
 * request ends.
 */
private fun clearIfNotLoading(
    topupBusy: MutableState<Boolean>,
    topupSheet: MutableState<Boolean>,
) {
    if (!topupBusy.value) topupSheet.value = false
}

/**
 * Forwards to startWithdraw with the arguments in the same order.
 */
private fun withdrawCallback(
    scope: CoroutineScope,
    withdrawBusy: MutableState<Boolean>,
    withdrawError: MutableState<String?>,
    token: String,
    banner: MutableState<String?>,
    withdrawSheet: MutableState<Boolean>,
    refreshTrigger: MutableState<Int>,
    amount: Long,
) = startWithdraw(scope, withdrawBusy, withdrawError, token, banner, withdrawSheet, refreshTrigger, amount)

/**
 * Switches from the withdraw sheet to the bank account form and clears the form's old error first.
 */
private fun resetWithdrawForm(
    withdrawSheet: MutableState<Boolean>,
    accountError: MutableState<String?>,
    accountSheet: MutableState<Boolean>,
) {
    withdrawSheet.value = false
    accountError.value = null
    accountSheet.value = true
}

/**
 * Closes the withdraw sheet only when no withdrawal request is running.
 */
private fun resetIfIdle(
    withdrawBusy: MutableState<Boolean>,
    withdrawSheet: MutableState<Boolean>,
) {
    if (!withdrawBusy.value) withdrawSheet.value = false
}

/**
 * Forwards to saveAccount with the arguments in the same order.
 */
private fun saveAccountCallback(
    scope: CoroutineScope,
    accountBusy: MutableState<Boolean>,
    accountError: MutableState<String?>,
    token: String,
    savedSheba: MutableState<String?>,
    savedOwner: MutableState<String?>,
    savedBank: MutableState<String?>,
    banner: MutableState<String?>,
    accountSheet: MutableState<Boolean>,
    sheba: String,
    owner: String,
) = saveAccount(scope, accountBusy, accountError, token, savedSheba, savedOwner, savedBank, banner, accountSheet, sheba, owner)

/**
 * Closes the account sheet only when no save is running.
 */
private fun clearIfNotSaving(
    accountBusy: MutableState<Boolean>,
    accountSheet: MutableState<Boolean>,
) {
    if (!accountBusy.value) accountSheet.value = false
}

/**
 * Cancels a pending withdrawal by its id. Every server answer, success or error, goes to the
 * banner and triggers a reload. A connection failure only sets the banner.
 */
private fun cancelWithdraw(
    scope: CoroutineScope,
    token: String,
    banner: MutableState<String?>,
    refreshKey: MutableState<Int>,
    id: Int,
) {
    scope.launch {
        try {
            val resp = Repositories.wallets.cancelWithdrawal(token, id)
            val msg = if (resp.isSuccessful) {
                // The server's message is preferred, with a built-in fallback text.
                resp.body()?.message ?: "\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0644\u063a\u0648 \u0634\u062f"
            } else {
                // On an error status, the message parsed from the error body is used if there is
                // one, otherwise a built-in fallback.
                apiErrorOf(resp.errorBody()?.string())
                    ?: "\u062e\u0637\u0627 \u062f\u0631 \u0644\u063a\u0648 \u062f\u0631\u062e\u0648\u0627\u0633\u062a"
            }
            banner.value = msg
            // The reload also runs after an error response, so the pending list is read again from
            // the server.
            refreshKey.value = refreshKey.value + 1
        } catch (t: CancellationException) {
            throw t
        } catch (t: Exception) {
            banner.value = "\u062e\u0637\u0627\u06cc \u0627\u062a\u0635\u0627\u0644: ${t.message}"
        }
    }
}

// Clears the banner and triggers a reload of the wallet data.
private fun dismissBannerAndRefresh(banner: MutableState<String?>, refreshKey: MutableState<Int>) {
    banner.value = null
    refreshKey.value = refreshKey.value + 1
}

// Bumps the reload counter together with the refresh key so both data sources reload.
private fun reloadAll(reloadCounter: MutableState<Long>, refreshKey: MutableState<Int>) {
    reloadCounter.value = reloadCounter.value + 1L
    refreshKey.value = refreshKey.value + 1
}

/**
 * Emits the list items in a fixed order: header, balance card, disabled notice, earnings, actions,
 * bank account, banner, pending withdrawals, filters, transaction error, then spinner, empty
 * message or rows plus load-more. Conditions are read when this content runs, so items appear and
 * disappear with the states. generation is the request generation, refreshKey the reload counter
 * and loadingTransactions the reset-load flag.
 */
private fun LazyListScope.walletListContent(
    pendingWithdrawals: SnapshotStateList<WithdrawalItem>,
    transactions: SnapshotStateList<WalletTransactionItem>,
    info: WalletInfo?,
    banner: MutableState<String?>,
    showTopupSheet: MutableState<Boolean>,
    withdrawable: MutableState<Long>,
    canGoOnline: MutableState<Boolean?>,
    earnings: MutableState<DriverEarningsResponse?>,
    actionsEnabled: Boolean,
    hasAccount: Boolean,
    bankName: MutableState<String>,
    shebaDigits: MutableState<String>,
    ownerName: MutableState<String>,
    accountError: MutableState<String?>,
    showAccountSheet: MutableState<Boolean>,
    minWithdraw: MutableState<Long>,
    withdrawError: MutableState<String?>,
    showWithdrawSheet: MutableState<Boolean>,
    scope: CoroutineScope,
    token: String,
    refreshKey: MutableState<Int>,
    transactionFilter: MutableState<String>,
    generation: MutableState<Long>,
    hasMore: MutableState<Boolean>,
    loadingTransactions: MutableState<Boolean>,
    transactionsError: MutableState<String?>,
    loadingMore: MutableState<Boolean>,
    walletInfo: MutableState<WalletInfo?>,
) {
    // WalletHeader draws something only in demo mode; otherwise this item is empty.
    item { WalletHeader() }
    item {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = PelnenexColors.driverPrimary,
            shadowElevation = 1.dp,
        ) {
            WalletInfoContent(info, banner, showTopupSheet, withdrawable)
        }
    }
    // Only an explicit "disabled" state shows the notice; unknown (null) does not.
    if (canGoOnline.value == false) {
        // Only false shows the notice; null, meaning not yet known, shows nothing.
        item { DisabledWalletNotice(info) }
    }
    val response = earnings.value
    // Earnings are left out until loadExtras has stored a response.
    if (response != null) {
        item { EarningsCard(response) }
    }
    item {
        // Example: withdrawable 60_000 against minimum 50_000 enables settle; 40_000 keeps it
        // disabled.
        ActionsCard(actionsEnabled, withdrawable.value >= minWithdraw.value, banner, showTopupSheet, withdrawError, showWithdrawSheet)
    }
    item { bankAccountItem(hasAccount, shebaDigits, ownerName, bankName, accountError, showAccountSheet) }
    val notice = banner.value
    if (notice != null) {
        // The banner from actions and cancels is shown as a centered notice while it is set.
        item { FilterLabelItem(notice) }
    }
    // The withdrawals section and its header appear only while pending withdrawals exist.
    if (pendingWithdrawals.isNotEmpty()) {
        item(content = withdrawalsHeaderItem)
        // Rows are addressed by index. Each builds a WithdrawalItemContent and invokes it with
        // this item scope.
        items(pendingWithdrawals.size) { index -> WithdrawalItemContent(pendingWithdrawals, scope, token, banner, refreshKey)(this, index) }
    }
    item {
        // The three sheet flags are remembered inside this item, so they belong to it alone and
        // start over if it leaves composition.
        TransactionFilters(transactionFilter, transactions, remember { mutableStateOf(false) }, remember { mutableStateOf("all") }, remember { mutableStateOf(false) })
    }
    if (transactionsError.value != null) {
        // Passing generation and refreshKey lets its retry drop stale requests before reloading.
        item { errorRetryItem(transactionsError, generation, refreshKey) }
    }
    // The spinner wins during a reset load. The empty message shows only without an error.
    // Example: an empty list with an error shows the error item above and no rows.
    if (loadingTransactions.value) {
        item(content = transactionsSpinner)
    } else if (transactions.isEmpty() && transactionsError.value == null) {
        item { emptyHistoryItem(transactionFilter) }
    } else {
        items(transactions.size) { index -> WalletTransactionItemContent(transactions)(this, index) }
        // Load-more appears only while the last page reported more.
        if (hasMore.value) {
            item {
                // generation doubles as refreshCount, so a reset load makes a page in flight
                // stale. loadingTransactions doubles as reloadPending and disables the button
                // during a reset.
                loadMoreItem(
                    scope, token, loadingMore, loadingTransactions, generation, transactions, remember { mutableStateOf(true) },
                    remember { mutableStateOf(0) }, hasMore, transactionsError, transactionFilter, transactionFilter, refreshKey,
                    walletInfo, earnings, banner,
                )
            }
        }
    }
}

// The wallet balance column and the lazy wallet item; WalletInfoContent(info) is the warning column
// further down.
@Composable
private fun WalletInfoContent(
    info: WalletInfo?,
    infoMsg: MutableState<String?>,
    showChargeDialog: MutableState<Boolean>,
    withdrawable: MutableState<Long>
) {
    // Balance card content: icon, balance, charge button and withdrawable line.
    Column(Modifier.padding(22.dp).fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(50.dp)
                    .clip(CircleShape)
                    .background(Color(0x33FFFFFF)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Filled.AccountBalanceWallet,
                    null,
                    tint = Color.White,
                    modifier = Modifier.size(26.dp)
                )
            }
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                Text("موجودی کیف پول", color = Color(0xCCFFFFFF), fontSize = 13.sp)
                Spacer(Modifier.height(4.dp))
                // Missing info shows a balance of 0.0, formatted by toMoney.
                Text(
                    "${(info?.balance ?: 0.0).toMoney()} تومان",
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // دکمه شارژ
            Surface(
                onClick = {
                    infoMsg.value = null
                    showChargeDialog.value = true
                },
                shape = CircleShape,
                color = Color(0x33FFFFFF),
                modifier = Modifier.size(40.dp),
                enabled = false,
                content = chargeIcon,
            )
        }

        Spacer(Modifier.height(12.dp))
        // The withdrawable amount comes from its own state, set by loadWallet, and not from info.
        Text(
            "قابل برداشت: ${withdrawable.value.toMoney()} تومان",
            color = Color(0xCCFFFFFF),
            fontSize = 12.5.sp
        )
    }
}

// واحد لیست Compose (برای آیتم‌های LazyColumn)

@Composable
private fun LazyItemScope.DisabledWalletNotice(info: WalletInfo?) {
    Surface(
        shape = RoundedCornerShape(13.dp),
        color = Color(0xFFFDECEA)
    ) {
        // Calls the one-parameter overload, the low-balance warning column.
        WalletInfoContent(info)
    }
}

// Warning shown when the wallet balance is too low to go online.
@Composable
private fun WalletInfoContent(w: WalletInfo?) {
    Column(Modifier.padding(13.dp).fillMaxWidth()){
        Text("⚠ موجودی برای آنلاین شدن کافی نیست", color= PelnenexColors.DriverDanger, fontSize=13.sp, fontWeight= FontWeight.Bold)
        val minimumBalance = w?.minimum_balance
        // The minimum line appears only for a positive value. Example: null or 0.0 leaves only the
        // warning line.
        if (minimumBalance != null && minimumBalance > 0.0) {
            Spacer(Modifier.height(3.dp))
            Text("حداقل موجودی لازم: ${minimumBalance.toMoney()} تومان — کیف پول را شارژ کن.", color=PelnenexColors.DriverDanger, fontSize=12.sp)
        }
    }
}

@Composable
private fun LazyItemScope.EarningsCard(response: DriverEarningsResponse) {
    Surface(shape= RoundedCornerShape(16.dp), color=PelnenexColors.DriverCard, shadowElevation=1.dp) {
        Column(Modifier.padding(16.dp).fillMaxWidth()){
            Text("درآمد خالص سفرها", color=PelnenexColors.DriverText, fontSize=14.sp, fontWeight=FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth()){
                // The three cells share the row width equally through weight.
                EarningsCell("امروز", response.today, Modifier.weight(1f))
                EarningsCell("این هفته", response.week, Modifier.weight(1f))
                EarningsCell("کل", response.total, Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun LazyItemScope.bankAccountItem(
    hasAccount: Boolean,
    shebaDigits: MutableState<String>,
    ownerName: MutableState<String>,
    bankName: MutableState<String>,
    bankFormError: MutableState<String?>,
    showBankForm: MutableState<Boolean>
) {
    // Clears the previous error and opens the bank account form.
    val onEdit = remember {
        {
            bankFormError.value = null
            showBankForm.value = true
        }
    }
    // The values are read from the states here, so the card recomposes when a load or a save
    // changes them.
    BankAccountCard(
        hasAccount,
        bankName.value,
        shebaDigits.value,
        ownerName.value,
        onEdit,
        false
    )
}

// Composable lambdas of the wallet list: icons, labels and fixed items.

private val refreshIcon: @Composable () -> Unit = {
  Icon(Icons.Filled.Refresh, "به\u200cروزرسانی", tint = PelnenexColors.driverTextMuted)
}

/**
 * Shown by WalletHeader in demo mode. Like the other lambdas below, it is a top-level value, so
 * every composition uses the same instance.
 */
private val demoWalletNotice: @Composable LazyItemScope.() -> Unit = {
    Text(
        "کیف پول دمو فقط قابل مشاهده است؛ شارژ، برداشت و تغییر حساب بانکی غیرفعال\u200cاند.",
        color = PelnenexColors.driverTextMuted,
        fontSize = 12.sp,
    )
  }

/**
 * Content of the circular charge button in the balance card.
 */
private val chargeIcon: @Composable () -> Unit = {
  Box(Modifier, Alignment.Center) {
    Icon(
        Icons.Filled.Add,
        "شارژ کیف پول",
        Modifier.size(22.dp),
        Color.White,
    )
  }
}

/**
 * Label of the top-up button in ActionsCard.
 */
private val chargeWalletLabel: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Filled.Add,
        null,
        Modifier.size(19.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text(
        "شارژ کیف پول",
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
    )
  }

/**
 * Label of the settle button in ActionsCard.
 */
private val settleLabel: @Composable RowScope.() -> Unit = {
    Text(
        "تسویه",
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
    )
  }

/**
 * Header item placed above the pending withdrawal rows.
 */
private val withdrawalsHeaderItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "درخواست\u200cهای برداشت",
        modifier = Modifier.padding(top = 8.dp),
        color = PelnenexColors.driverText,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
    )
  }

private val retryLabel: @Composable RowScope.() -> Unit = {
    Text(
        "تلاش مجدد",
    )
  }

/**
 * Item shown instead of the transaction rows while a reset load runs.
 */
private val transactionsSpinner: @Composable LazyItemScope.() -> Unit = {
    CircularProgressIndicator(
        Modifier.size(24.dp),
        PelnenexColors.driverPrimary,
    )
  }

/**
 * Draws one transaction card by index. The index must be within the list; walletListContent sizes
 * its items call to the list.
 */
class WalletTransactionItemContent(
    private val items: List<WalletTransactionItem>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        WalletTransactionCard(items[index])
    }
}

/**
 * Draws one pending withdrawal with a cancel action that calls cancelWithdraw. A null token is
 * sent as an empty string.
 */
class WithdrawalItemContent(
    private val items: List<WithdrawalItem>,
    private val scope: CoroutineScope,
    private val token: String?,
    private val banner: MutableState<String?>,
    private val refreshKey: MutableState<Int>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be within the list; walletListContent sizes its items call to the list.
        val withdrawal = items[index]
        // The click action is rebuilt only when the scope, token or item changes
        val click = remember(scope, token, withdrawal) {
            { cancelWithdraw(scope, token.orEmpty(), banner, refreshKey, withdrawal.id) }
        }
        // The card receives the remembered click action, which cancels this withdrawal by its id.
        WithdrawalCard(withdrawal, click)
    }
}

/** Says that the demo wallet can only be viewed. */
@Composable
private fun LazyItemScope.WalletHeader() {
    // Outside demo mode this draws nothing.
    if (BuildConfig.DEMO_MODE) demoWalletNotice()
}

/** The top-up and settle buttons; settling also needs the withdrawable amount to reach the minimum. */
@Composable
private fun LazyItemScope.ActionsCard(
    enabled: Boolean,
    canWithdraw: Boolean,
    banner: MutableState<String?>,
    showTopupSheet: MutableState<Boolean>,
    withdrawError: MutableState<String?>,
    showWithdrawSheet: MutableState<Boolean>,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Clears the banner before opening the sheet. Enabled only outside demo mode.
        Button(
            onClick = { banner.value = null; showTopupSheet.value = true },
            enabled = enabled,
            modifier = Modifier.weight(1f).height(52.dp),
            shape = RoundedCornerShape(15.dp),
            colors = ButtonDefaults.buttonColors(containerColor = PelnenexColors.driverPrimaryDark),
            content = chargeWalletLabel,
        )
        // Needs both non-demo mode and canWithdraw. It clears the old form error before opening
        // the sheet.
        OutlinedButton(
            onClick = { withdrawError.value = null; showWithdrawSheet.value = true },
            enabled = enabled && canWithdraw,
            modifier = Modifier.weight(1f).height(52.dp),
            shape = RoundedCornerShape(15.dp),
            content = settleLabel,
        )
    }
}

/** The next page of transactions for the current filter; a page of a superseded load is dropped. */
private suspend fun loadMoreTransactions(
    requestId: Long,
    refreshCount: MutableState<Long>,
    items: SnapshotStateList<WalletTransactionItem>,
    token: String,
    reloadPending: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
    page: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String?>,
    filter: MutableState<String>,
    lastToken: MutableState<String>,
    retryCount: MutableState<Int>,
    walletInfo: MutableState<WalletInfo?>,
    earnings: MutableState<DriverEarningsResponse?>,
    message: MutableState<String?>,
) {
    try {
        // The offset is the number of rows already loaded. Example: with 40 rows this asks for 20
        // more starting at 40.
        val resp = Repositories.wallets.myWallet(token, items.size, TXN_PAGE_SIZE, filter.value)
        // Example: the tap captured 4 but a reset since raised the generation to 5, so this page
        // is ignored.
        if (requestId != refreshCount.value) return
        val body = resp.body()
        if (resp.isSuccessful && body != null) {
            // Appends this page and also updates walletInfo from the same response.
            items.addAll(body.transactions)
            hasMore.value = body.has_more == true
            walletInfo.value = body.wallet
            // Counts pages loaded by this path; walletListContent gives it a state remembered
            // inside the load-more item.
            page.value += 1
        } else {
            // The request is current but failed, so the error shows through errorRetryItem.
            error.value = "خطا در دریافت اطلاعات کیف پول"
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        // Connection errors are shown only for the current generation.
        if (requestId == refreshCount.value) error.value = "ارتباط برقرار نشد؛ دوباره تلاش کنید."
    } finally {
        // Always cleared, even for a stale page, so the button is enabled again.
        loadingMore.value = false
    }
}

/** Payment ids sent to the gateway, kept per account, so a payment is still found if the app closes. */
object PendingWalletPayments {
    /**
     * The key is the role plus the token with any "Token " prefix removed. Example: token "Token
     * abc" for a driver gives "driver:abc". A newer payment for the same key overwrites the stored
     * id, and apply writes to disk asynchronously.
     */
    fun remember(context: Context, token: String, passenger: Boolean, paymentId: Int) {
        context.getSharedPreferences("pending_wallet_payments", Context.MODE_PRIVATE).edit()
            .putInt("${if (passenger) "passenger" else "driver"}:${token.removePrefix("Token ").trim()}", paymentId).apply()
    }
}
