package ir.pelnenex.taxi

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

const val MIN_TOPUP = 10_000L

const val MIN_WITHDRAW = 50_000L

const val TXN_PAGE_SIZE = 20

// Transaction kind filter: key sent to the server to its label
private val driverTxnFilters = listOf(
    "" to "همه",
    "topup" to "شارژ",
    "trip_income" to "درآمد سفر",
    "commission" to "کمیسیون",
    "withdraw" to "برداشت"
)

@Composable
fun DriverWalletTab(token: String) {
    // These states are remembered without keys, so their values survive a token change until the
    // reload overwrites them.
    val walletInfo = remember { mutableStateOf<WalletInfo?>(null) }
    val canGoOnline = remember { mutableStateOf<Boolean?>(null) }
    val withdrawable = remember { mutableStateOf(0L) }
    // Starts at MIN_WITHDRAW and is handed to loadWallet along with the other wallet fields.
    val minWithdraw = remember { mutableStateOf(MIN_WITHDRAW) }
    val savedSheba = remember { mutableStateOf("") }
    val savedOwner = remember { mutableStateOf("") }
    val savedBank = remember { mutableStateOf("") }
    // Recomputed on every recomposition from the saved value, so it follows whatever loadWallet
    // stores there.
    val shebaValid = savedSheba.value.length == 24
    val txns = remember { mutableStateListOf<WalletTransactionItem>() }
    val hasMore = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    // Starts at the first driverTxnFilters key. Changing it re-keys the effect at 93 and reloads
    // the transactions.
    val kindFilter = remember { mutableStateOf("") }
    val walletGeneration = remember { mutableStateOf(0L) }
    val transactionsLoading = remember { mutableStateOf(false) }
    val earnings = remember { mutableStateOf<DriverEarningsResponse?>(null) }
    val withdrawals = remember { mutableStateListOf<WithdrawalItem>() }
    val errorMsg = remember { mutableStateOf<String?>(null) }
    val actionMsg = remember { mutableStateOf<String?>(null) }
    val initialLoading = remember { mutableStateOf(true) }
    val showTopupSheet = remember { mutableStateOf(false) }
    val extraFlag1 = remember { mutableStateOf(false) }
    val showWithdrawSheet = remember { mutableStateOf(false) }
    val extraFlag2 = remember { mutableStateOf(false) }
    val withdrawMsg = remember { mutableStateOf<String?>(null) }
    val showDetailsSheet = remember { mutableStateOf(false) }
    val extraFlag3 = remember { mutableStateOf(false) }
    val detailsMsg = remember { mutableStateOf<String?>(null) }
    val retryCount = remember { mutableStateOf(0) }

    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current

    LaunchedEffect(token, retryCount.value) {
    }

    // Restarts on a token change, a retry bump or a new kind filter, and cancels any load still in
    // flight. initialLoading turns false only after both loads return, whether they succeeded or
    // not.
    LaunchedEffect(token, retryCount.value, kindFilter.value) {
        loadWallet(txns, token, walletGeneration, transactionsLoading, loadingMore, hasMore, errorMsg, kindFilter, walletInfo, canGoOnline, withdrawable, minWithdraw, savedSheba, savedOwner, savedBank, true)
        loadExtras(token, withdrawals, earnings)
        initialLoading.value = false
    }

    // Keyed on owner, so it is disposed and registered again when the lifecycle owner changes.
    DisposableEffect(owner) {
        onLifecycleEffect(owner, retryCount)
    }

    Column(Modifier.fillMaxSize().background(PelnenexColors.DriverBg)) {
        // Top bar
        Row(Modifier.statusBarsPadding().padding(start = 20.dp, top = 10.dp, end = 8.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("مالی", fontSize = 19.sp, color = PelnenexColors.DriverText, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Clears the last action message, then bumps retryCount, which re-runs the load effect
            // with the current filter.
            IconButton({ actionMsg.value = null; retryCount.value++ }) { Icon(Icons.Rounded.Refresh, "بازخوانی", tint = PelnenexColors.DriverTextSec, modifier = Modifier.size(20.dp)) }
        }
        Spacer(Modifier.height(8.dp))

        // The error screen replaces content only while no wallet info has ever loaded. A later
        // failure leaves the loaded wallet on screen.
        if (errorMsg.value != null && walletInfo.value == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(errorMsg.value ?: "", color = PelnenexColors.DriverDanger, fontSize = 14.sp)
                    // Unlike the top-bar refresh, this also bumps walletGeneration before
                    // restarting the effect.
                    TextButton({ walletGeneration.value++; retryCount.value++ }) { Text("تلاش مجدد") }
                }
            }
        } else if (initialLoading.value && walletInfo.value == null) {
            // The spinner shows only before the first load completes. Later reloads keep the
            // existing content visible.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = PelnenexColors.DriverPrimary)
            }
        } else {
            // This can still be null when loading ended with no info and no error, so lazyContent
            // receives a nullable value.
            val info = walletInfo.value
            // All wallet content lives in a single LazyColumn.
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 0.dp, bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                lazyContent(withdrawals, txns, info, actionMsg, showTopupSheet, withdrawable, canGoOnline, earnings, shebaValid, savedBank, savedSheba, savedOwner, detailsMsg, showDetailsSheet, minWithdraw, withdrawMsg, showWithdrawSheet, scope, token, retryCount, kindFilter, walletGeneration, hasMore, transactionsLoading, errorMsg, loadingMore, walletInfo)
            }
        }
    }

    // Sheet flags
    if (showTopupSheet.value) {
    }
    if (showWithdrawSheet.value) {
    }
    if (showDetailsSheet.value) {
    }
}
