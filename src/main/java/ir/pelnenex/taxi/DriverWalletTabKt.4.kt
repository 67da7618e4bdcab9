package ir.pelnenex.taxi

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Warning shown when the wallet balance is too low to go online.
@Composable
private fun walletWarningColumn(w: WalletInfo?) {
    Column(Modifier.padding(13.dp).fillMaxWidth()){
        Text("⚠ موجودی برای آنلاین شدن کافی نیست", color= PelnenexColors.DriverDanger, fontSize=13.sp, fontWeight= FontWeight.Bold)
        // Copying the property into a local lets the null check smart-cast it for the comparison
        // and `toMoney()`.
        val minimumBalance = w?.minimum_balance
        // The required-amount line appears only when the wallet is known and its minimum is
        // positive. A null wallet or a zero or negative minimum leaves just the headline warning.
        if (minimumBalance != null && minimumBalance > 0.0) {
            Spacer(Modifier.height(3.dp))
            Text("حداقل موجودی لازم: ${minimumBalance.toMoney()} تومان — کیف پول را شارژ کن.", color=PelnenexColors.DriverDanger, fontSize=12.sp)
        }
    }
}

@Composable
private fun LazyItemScope.earningsCard(response: DriverEarningsResponse) {
    Surface(shape= RoundedCornerShape(16.dp), color=PelnenexColors.DriverCard, shadowElevation=1.dp) {
        Column(Modifier.padding(16.dp).fillMaxWidth()){
            Text("درآمد خالص سفرها", color=PelnenexColors.DriverText, fontSize=14.sp, fontWeight=FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth()){
                // Equal weights give each of the three periods a third of the row.
                EarningsCell("امروز", response.today, Modifier.weight(1f))
                EarningsCell("این هفته", response.week, Modifier.weight(1f))
                EarningsCell("کل", response.total, Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun LazyItemScope.bankAccountItem(
    saving: Boolean,
    cardNumber: MutableState<String>,
    accountOwner: MutableState<String>,
    bankName: MutableState<String>,
    bankFormError: MutableState<String?>,
    showBankForm: MutableState<Boolean>
) {
    // Clears the previous error and opens the bank account form.
    val onEdit = remember {
        {
            // Clear the old error before opening so the form never starts with a stale message.
            bankFormError.value = null
            showBankForm.value = true
        }
    }
    ir.pelnenex.taxi.BankAccountCard(
        saving,
        cardNumber.value,
        accountOwner.value,
        bankName.value,
        onEdit,
        false
    )
}
