package ir.pelnenex.taxi

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.CancellationException

// True while no newer request has started and the key has not changed since the request began.
private fun isCurrent(
  requestId: Long,
  key: String,
  requestState: MutableState<Long>,
  keyState: MutableState<String>,
) = requestId == requestState.value && key == keyState.value


private suspend fun loadWallet(
  items: SnapshotStateList<WalletTransactionItem>,
  token: String,
  requestId: MutableState<Long>,
  loading: MutableState<Boolean>,
  refreshing: MutableState<Boolean>,
  hasMore: MutableState<Boolean>,
  msg: MutableState<String?>,
  driverKey: MutableState<String>,
  wallet: MutableState<WalletInfo>,
  canGoOnline: MutableState<Boolean?>,
  withdrawable: MutableState<Long>,
  minWithdraw: MutableState<Long>,
  shebaNum: MutableState<String>,
  shebaOwner: MutableState<String>,
  bankName: MutableState<String>,
  reset: Boolean,
) {
  if (reset) {
    // Bumping the id makes any request still in flight stale, so its result, error and loading
    // reset are ignored.
    requestId.value = requestId.value + 1L
    loading.value = true
    refreshing.value = false
    items.clear()
    hasMore.value = false
    msg.value = null
  }
  val currentRequestId = requestId.value
  val currentDriverKey = driverKey.value
  // Load-more continues from the items already shown, 20 per page.
  val offset = if (reset) 0 else items.size
  try {
    val resp =
      Repositories.wallets.myWallet(
        token,
        offset,
        20,
        currentDriverKey,
      )
    // A newer request has replaced this one; drop its result.
    if (!isCurrent(currentRequestId, currentDriverKey, requestId, driverKey)) {
      return
    }
    val body = resp.body()
    if (!resp.isSuccessful || body == null) {
      msg.value = "خطا در دریافت اطلاعات کیف پول"
    } else {
      wallet.value = body.wallet
      canGoOnline.value = body.can_go_online
      withdrawable.value = body.withdrawable ?: 0L
      minWithdraw.value = body.min_withdraw ?: 50_000L
      // Stored without the "IR" prefix, so "IR12…" becomes "12…".
      shebaNum.value = (body.sheba_number ?: "").removePrefix("IR")
      shebaOwner.value = body.sheba_owner_name ?: ""
      bankName.value = body.bank_name ?: ""
      if (reset) {
        // Clears again because a non-reset load shares this id and may have appended items while
        // this request was pending.
        items.clear()
      }
      items.addAll(body.transactions)
      hasMore.value = body.has_more == true
      msg.value = null
    }
  } catch (e: CancellationException) {
    // Rethrown so cancellation ends the coroutine instead of showing the connection error.
    throw e
  } catch (_: Exception) {
    if (isCurrent(
        currentRequestId,
        currentDriverKey,
        requestId,
        driverKey,
      )
    ) {
      msg.value = "ارتباط برقرار نشد؛ دوباره تلاش کنید."
    }
  } finally {
    if (isCurrent(currentRequestId, currentDriverKey, requestId, driverKey) &&
      reset
    ) {
      // Only the latest reset clears loading. A superseded reset leaves it to the newer one, and
      // load-more calls never touch it.
      loading.value = false
    }
  }
}

private suspend fun loadExtras(
  token: String,
  withdrawals: SnapshotStateList<WithdrawalItem>,
  earnings: MutableState<DriverEarningsResponse?>,
) {
  try {
    val eresp = Repositories.drivers.driverEarnings(token)
    if (eresp.isSuccessful) {
      earnings.value = eresp.body()
    }
  } catch (e: Exception) {
    // Failures keep the previous earnings value, and only cancellation propagates.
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
  val observer = LifecycleEventObserver { _, event ->
    if (event == Lifecycle.Event.ON_RESUME) {
      resumeCount.value = resumeCount.value + 1
    }
  }
  lifecycleOwner.lifecycle.addObserver(observer)
  return onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}
