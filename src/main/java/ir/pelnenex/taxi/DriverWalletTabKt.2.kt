package ir.pelnenex.taxi

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Starts the cancel request in the caller's scope, so it is dropped if that scope is cancelled.
 * The outcome is reported through the banner, never thrown.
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
                resp.body()?.message ?: "\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0644\u063a\u0648 \u0634\u062f"
            } else {
                apiErrorOf(resp.errorBody()?.string())
                    ?: "\u062e\u0637\u0627 \u062f\u0631 \u0644\u063a\u0648 \u062f\u0631\u062e\u0648\u0627\u0633\u062a"
            }
            banner.value = msg
            // The reload runs after any server response, success or error, but not after a
            // connection failure.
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
 * Items are emitted top to bottom in screen order, so the banner always sits below the withdraw
 * panel.
 */
private fun LazyListScope.walletListContent(
    pendingWithdrawals: SnapshotStateList<WithdrawalItemDto>,
    transactions: SnapshotStateList<DriverWalletListItemDto>,
    info: WalletInfo,
    banner: MutableState<String?>,
    walletAmount: MutableState<*>,
    walletIban: MutableState<*>,
    walletEnabled: MutableState<Boolean?>,
    earnings: MutableState<DriverEarningsResponse?>,
    actionsEnabled: Boolean,
    openAmountInput: MutableState<Boolean>,
    openIbanInput: MutableState<Boolean>,
    openNameInput: MutableState<Boolean>,
    showAmountSheet: MutableState<Boolean>,
    showConfirmDialog: MutableState<Boolean>,
    pendingWithdrawAmount: MutableState<*>,
    pendingWithdrawIban: MutableState<*>,
    pendingWithdrawOwnerName: MutableState<*>,
    scope: CoroutineScope,
    token: String,
    refreshKey: MutableState<Int>,
    transactionFilter: MutableState<*>,
    page: MutableState<*>,
    hasMore: MutableState<Boolean>,
    loadingTransactions: MutableState<Boolean>,
    transactionsError: MutableState<String?>,
    loadMoreState: MutableState<*>,
    transactionsMeta: MutableState<*>,
) {
    item { WalletHeader() }
    item {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = PelnenexColors.driverPrimary,
            shadowElevation = 1.dp,
        ) {
            WalletInfoContent(info, banner, walletAmount, walletIban)
        }
    }
    // Only an explicit "disabled" state shows the notice; unknown (null) does not.
    if (walletEnabled.value == false) {
        item { DisabledWalletNotice(info) }
    }
    // Copied to a local so the null check smart-casts and the card gets the same value that was
    // checked.
    val response = earnings.value
    if (response != null) {
        item { EarningsCard(response) }
    }
    item {
        ActionsCard(
            actionsEnabled,
            openAmountInput,
            openIbanInput,
            openNameInput,
            showAmountSheet,
            showConfirmDialog,
        )
    }
    item {
        WithdrawPanel(
            actionsEnabled,
            banner,
            walletAmount,
            walletIban,
            pendingWithdrawAmount,
            pendingWithdrawIban,
            pendingWithdrawOwnerName,
            showAmountSheet,
            showConfirmDialog,
        )
    }
    val notice = banner.value
    if (notice != null) {
        item { BannerCard(notice) }
    }
    if (pendingWithdrawals.isNotEmpty()) {
        item { PendingWithdrawalsHeader() }
        items(pendingWithdrawals) { withdrawal ->
            PendingWithdrawalRow(withdrawal) {
                // Each row captures its own withdrawal id, so a later list change does not
                // retarget a pending tap.
                cancelWithdraw(scope, token, banner, refreshKey, withdrawal.id)
            }
        }
    }
    item { TransactionsHeader(transactionFilter, transactions, page, hasMore, loadingTransactions) }
    if (transactionsError.value != null) {
        item { TransactionsError(transactionsError, page, refreshKey) }
    }
    // Loading takes precedence over both the empty state and the list. An empty list with an error
    // shows only the error item above.
    if (loadingTransactions.value) {
        item { TransactionsLoading() }
    } else if (transactions.isEmpty() && transactionsError.value == null) {
        item { EmptyTransactions(transactionFilter) }
    } else {
        items(transactions) { transaction -> TransactionRow(transaction) }
        // Load-more appears only after rows are shown and not while loading, which keeps a second
        // page request from starting.
        if (hasMore.value) {
            item {
                LoadMoreButton(
                    scope,
                    token,
                    loadMoreState,
                    loadingTransactions,
                    page,
                    transactions,
                    hasMore,
                    transactionsError,
                    transactionFilter,
                    transactionsMeta,
                    walletEnabled,
                    walletIban,
                    pendingWithdrawAmount,
                    openIbanInput,
                    openNameInput,
                    openAmountInput,
                )
            }
        }
    }
}
