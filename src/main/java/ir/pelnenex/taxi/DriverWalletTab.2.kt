package ir.pelnenex.taxi

import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// These helpers start the top-up, withdrawal and bank-account saving requests on a coroutine scope
// and post each outcome to shared state.

private fun startTopup(
    scope: CoroutineScope, topupLoading: androidx.compose.runtime.MutableState<Boolean>,
    banner: androidx.compose.runtime.MutableState<String?>, token: String,
    context: android.content.Context, refreshKey: androidx.compose.runtime.MutableState<Int>,
    showTopupDialog: androidx.compose.runtime.MutableState<Boolean>, amount: Long,
) {
    // A second tap while a request is in flight returns here, because the flag is set before
    // launching.
    if (topupLoading.value) return
    topupLoading.value = true; banner.value = null
    scope.launch { try {
        val r = Repositories.wallets.requestTopup(token, TopupRequestBody(amount))
        val body = r.body()
        if (!r.isSuccessful || body == null) {
            banner.value = apiErrorOf(r.errorBody()?.string()) ?: "خطا در ساخت پرداخت"
        } else {
            // Records the payment id before leaving the app for the gateway or verifying, so the
            // payment can still be found if the app is closed meanwhile.
            PendingWalletPayments.remember(context, token, false, body.payment_id)
            if (body.test_mode == true) {
                // Test mode: verify the payment right away instead of opening the gateway
                val verify = Repositories.wallets.verifyTopup(token, TopupVerifyBody(body.payment_id))
                // Even a failed test verification closes the dialog and bumps refreshKey, so the
                // wallet reloads.
                banner.value = if (verify.isSuccessful) verify.body()?.message ?: "شارژ انجام شد"
                else "خطا در تأیید پرداخت تستی"
                refreshKey.value++; showTopupDialog.value = false
            } else {
                val url = body.gateway_url
                // With no gateway URL the dialog stays open and only the banner changes.
                if (url.isNullOrBlank()) { banner.value = "پاسخ درگاه نامعتبر بود" }
                else { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(body.gateway_url))); showTopupDialog.value = false }
            }
        }
    } catch (e: Exception) { if (e is kotlinx.coroutines.CancellationException) throw e; banner.value = "خطای اتصال: ${e.message}" }
    // Runs after success or after any handled error, re-enabling the button.
    topupLoading.value = false }
}

private fun startWithdraw(
    scope: CoroutineScope, withdrawLoading: androidx.compose.runtime.MutableState<Boolean>,
    withdrawError: androidx.compose.runtime.MutableState<String?>, token: String,
    banner: androidx.compose.runtime.MutableState<String?>,
    showWithdrawDialog: androidx.compose.runtime.MutableState<Boolean>,
    refreshKey: androidx.compose.runtime.MutableState<Int>, amount: Long,
) {
    if (withdrawLoading.value) return
    withdrawLoading.value = true; withdrawError.value = null
    scope.launch { try {
        val r = Repositories.wallets.requestWithdrawal(token, WithdrawRequestBody(amount))
        val body = r.body()
        if (r.isSuccessful && body != null) {
            banner.value = body.message ?: "درخواست تسویه ثبت شد"
            showWithdrawDialog.value = false; refreshKey.value++
        } else { withdrawError.value = apiErrorOf(r.errorBody()?.string()) ?: "خطا در ثبت درخواست برداشت" }
    } catch (e: Exception) { if (e is kotlinx.coroutines.CancellationException) throw e; withdrawError.value = "خطای اتصال: ${e.message}" }
    withdrawLoading.value = false }
}

private fun saveAccount(
    scope: CoroutineScope, accountLoading: androidx.compose.runtime.MutableState<Boolean>,
    accountError: androidx.compose.runtime.MutableState<String?>, token: String,
    savedSheba: androidx.compose.runtime.MutableState<String?>,
    savedOwner: androidx.compose.runtime.MutableState<String?>,
    savedBank: androidx.compose.runtime.MutableState<String?>,
    banner: androidx.compose.runtime.MutableState<String?>,
    showAccountDialog: androidx.compose.runtime.MutableState<Boolean>, shebaDigits: String, owner: String,
) {
    accountLoading.value = true; accountError.value = null
    scope.launch { try {
        // The dialog holds only the digits; the server gets the full number, e.g. "123…" is sent
        // as "IR123…".
        val r = Repositories.wallets.saveBankAccount(token, BankAccountBody("IR$shebaDigits", owner))
        val body = r.body()
        if (r.isSuccessful && body != null) {
            // Strips the prefix again so savedSheba matches what the dialog edits.
            savedSheba.value = body.sheba_number.orEmpty().removePrefix("IR")
            savedOwner.value = body.sheba_owner_name.orEmpty()
            savedBank.value = body.bank_name.orEmpty()
            banner.value = body.message ?: "حساب بانکی ذخیره شد"; showAccountDialog.value = false
        } else { accountError.value = apiErrorOf(r.errorBody()?.string()) ?: "خطا در ذخیره\u200cی حساب" }
    } catch (e: Exception) { if (e is kotlinx.coroutines.CancellationException) throw e; accountError.value = "خطای اتصال: ${e.message}" }
    accountLoading.value = false }
}
