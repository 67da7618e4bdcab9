package ir.pelnenex.taxi

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Both buttons use weight(1f), so they split the row width equally.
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
        // debtMode decides which gold dialog opens; the other dialog's state is left untouched.
        OutlinedButton(
            onClick = {
                if (debtMode) {
                    // Hours are cleared before the dialog shows, so it never opens with a value
                    // from a previous use.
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
    // fillMaxWidth with TextAlign.Center centers the label across the whole surface, not just its
    // text width.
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

@Composable
private fun LazyItemScope.TransactionFilters(
    selectedTxnFilter: MutableState<String>,
    transactions: SnapshotStateList<TxText>,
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
        // Horizontal scrolling keeps pills past the screen edge reachable instead of squeezing or
        // clipping them.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each click lambda is remembered per filter key only, so it keeps the state holders
            // it captured the first time that key was composed.
            driverTxnFilters.forEach { (key, label) ->
                key.let { filterKey ->
                    FilterPill(
                        label = label,
                        selected = selectedTxnFilter.value == filterKey,
                        activeBg = PelnenexColors.driverPrimary,
                        inactiveBg = PelnenexColors.driverCard,
                        activeText = PelnenexColors.driverText,
                        onClick = remember(filterKey) {
                            {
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

private fun onFilterClick(
    filterKey: String,
    transactions: SnapshotStateList<TxText>,
    selectedTxnFilter: MutableState<String>,
    txnSortFilterDateSheet: MutableState<Boolean>,
    selectedPayoutStatus: MutableState<String>,
    showPayoutStatusDateSheet: MutableState<Boolean>
) {
    // A payout filter tap when no transaction has a payout status (including an empty list) skips
    // the sort sheet: the payout status resets to "all", the status sheet opens, and
    // selectedTxnFilter stays as it was.
    if (filterKey == "payout_request" && transactions.none { it.payoutStatus != null }) {
        selectedPayoutStatus.value = "all"
        showPayoutStatusDateSheet.value = true
    } else {
        // The filter is recorded before the sheet opens, so it stays selected even if the sheet is
        // dismissed.
        selectedTxnFilter.value = filterKey
        txnSortFilterDateSheet.value = true
    }
}
