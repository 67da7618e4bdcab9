package ir.pelnenex.taxi

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// Selecting another value drops the loaded list and asks for a fresh load.
private fun onTokenChanged(
    token: String,
    items: androidx.compose.runtime.snapshots.SnapshotStateList<WalletTxn>,
    lastToken: androidx.compose.runtime.MutableState<String>,
    refreshCount: androidx.compose.runtime.MutableState<Long>,
    loaded: androidx.compose.runtime.MutableState<Boolean>,
    reloadPending: androidx.compose.runtime.MutableState<Boolean>,
) {
    if (lastToken.value != token) {
        // The counter is bumped before anything else so that any page still in flight, which
        // carries the old number, is ignored when it arrives.
        refreshCount.value++
        lastToken.value = token
        // Pages loaded for the previous value must not be mixed into the new list.
        items.clear()
        loaded.value = false
        // Keeps "show more" disabled until the fresh first load finishes, so no page is appended
        // onto the emptied list.
        reloadPending.value = true
    }
}

@androidx.compose.runtime.Composable
private fun LazyItemScope.errorRetryItem(
    errorText: androidx.compose.runtime.MutableState<String?>,
    refreshCount: androidx.compose.runtime.MutableState<Long>,
    retryCount: androidx.compose.runtime.MutableState<Int>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(errorText.value ?: "", color = PelnenexColors.driverDanger)
        // Bumping the request counter also invalidates any request still running, so a late reply
        // cannot overwrite the retried one.
        TextButton(onClick = { refreshCount.value++; retryCount.value++ }) { Text("تلاش مجدد") }
    }
}

@androidx.compose.runtime.Composable
private fun LazyItemScope.emptyHistoryItem(
    lastToken: androidx.compose.runtime.MutableState<String>,
) {
    // An empty token gets the general "no transactions yet" message, and any other token gets the
    // "none of this type" message.
    Text(
        if (lastToken.value.isEmpty()) "هنوز تراکنشی ثبت نشده" else "تراکنشی از این نوع نیست",
        color = PelnenexColors.driverTextMuted,
        fontSize = 13.5.sp,
    )
}

@androidx.compose.runtime.Composable
private fun LazyItemScope.toggleDetailsItem(
    scope: kotlinx.coroutines.CoroutineScope,
    token: String,
    loadingMore: androidx.compose.runtime.MutableState<Boolean>,
    reloadPending: androidx.compose.runtime.MutableState<Boolean>,
    refreshCount: androidx.compose.runtime.MutableState<Long>,
    items: androidx.compose.runtime.snapshots.SnapshotStateList<WalletTxn>,
    loaded: androidx.compose.runtime.MutableState<Boolean>,
    page: androidx.compose.runtime.MutableState<Int>,
    reachedEnd: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    filter: androidx.compose.runtime.MutableState<String?>,
    lastToken: androidx.compose.runtime.MutableState<String>,
    retryCount: androidx.compose.runtime.MutableState<Int>,
    walletInfo: androidx.compose.runtime.MutableState<WalletInfo?>,
    earnings: androidx.compose.runtime.MutableState<DriverEarningsResponse?>,
    message: androidx.compose.runtime.MutableState<String?>,
) {
    // نمایش بیشتر — تراکنش‌های بیشتر بارگذاری می‌شوند.
    TextButton(
        onClick = {
            if (!loadingMore.value && !reloadPending.value) {
                // This is set synchronously, before the coroutine starts, so a second tap in the
                // same frame sees it and cannot launch a duplicate load.
                loadingMore.value = true
                // The request number lets a stale page be ignored after a reload.
                val requestId = refreshCount.value
                // The loader compares requestId with refreshCount, so a token change or retry
                // during this call discards its result.
                scope.launch {
                    loadMoreTransactions(
                        requestId, refreshCount, items, token, reloadPending, loadingMore,
                        loaded, page, reachedEnd, error, filter, lastToken, retryCount, walletInfo, earnings, message,
                    )
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !loadingMore.value && !reloadPending.value,
    ) {
        // The spinner takes the label's place while loading, so the button keeps its layout.
        if (loadingMore.value) CircularProgressIndicator(
            modifier = Modifier.size(18.dp), color = PelnenexColors.driverPrimary, strokeWidth = 2.dp,
        ) else Text("نمایش بیشتر", color = PelnenexColors.driverPrimaryDark, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
    }
}

private fun topupCallback(
    scope: kotlinx.coroutines.CoroutineScope,
    topupBusy: androidx.compose.runtime.MutableState<Boolean>,
    topupError: androidx.compose.runtime.MutableState<String>,
    token: String,
    context: Context,
    refreshTrigger: androidx.compose.runtime.MutableState<Int>,
    topupSheet: androidx.compose.runtime.MutableState<Boolean>,
    amount: Long,
) = startTopup(scope, topupBusy, topupError, token, context, refreshTrigger, topupSheet, amount)

private fun clearIfNotLoading(
    topupBusy: androidx.compose.runtime.MutableState<Boolean>,
    topupSheet: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The sheet stays open while a top-up is running, so its outcome still has somewhere to show.
    if (!topupBusy.value) topupSheet.value = false
}

private fun withdrawCallback(
    scope: kotlinx.coroutines.CoroutineScope,
    withdrawBusy: androidx.compose.runtime.MutableState<Boolean>,
    withdrawError: androidx.compose.runtime.MutableState<String>,
    token: String,
    prefill: androidx.compose.runtime.MutableState<String>,
    withdrawSheet: androidx.compose.runtime.MutableState<Boolean>,
    refreshTrigger: androidx.compose.runtime.MutableState<Int>,
    amount: Long,
) = startWithdraw(scope, withdrawBusy, withdrawError, token, prefill, withdrawSheet, refreshTrigger, amount)

private fun resetWithdrawForm(
    withdrawSheet: androidx.compose.runtime.MutableState<Boolean>,
    accountError: androidx.compose.runtime.MutableState<String?>,
    accountSheet: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The withdraw sheet closes before the account sheet opens, so only one sheet is shown, and
    // the account form starts with no old error.
    withdrawSheet.value = false
    accountError.value = null
    accountSheet.value = true
}

private fun resetIfIdle(
    withdrawBusy: androidx.compose.runtime.MutableState<Boolean>,
    withdrawSheet: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Dismissal is ignored while a withdrawal is in flight.
    if (!withdrawBusy.value) withdrawSheet.value = false
}

private fun saveAccountCallback(
    scope: kotlinx.coroutines.CoroutineScope,
    accountBusy: androidx.compose.runtime.MutableState<Boolean>,
    accountError: androidx.compose.runtime.MutableState<String>,
    token: String,
    accountSaved: androidx.compose.runtime.MutableState<String>,
    accountEdit: androidx.compose.runtime.MutableState<Boolean>,
    refreshTrigger: androidx.compose.runtime.MutableState<Int>,
    savedSheba: androidx.compose.runtime.MutableState<String>,
    savedOwner: androidx.compose.runtime.MutableState<String>,
    sheba: String,
    owner: String,
) = saveAccount(scope, accountBusy, accountError, token, accountSaved, accountEdit, refreshTrigger, savedSheba, savedOwner, sheba, owner)

private fun clearIfNotSaving(
    accountBusy: androidx.compose.runtime.MutableState<Boolean>,
    accountSheet: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Dismissal is ignored while the account is being saved.
    if (!accountBusy.value) accountSheet.value = false
}
