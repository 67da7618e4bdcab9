/*
 * Draws the driver wallet's small display pieces with Jetpack Compose: an earnings summary cell, a
 * selectable filter pill, withdrawal request rows, a bank-account row and wallet transaction rows.
 * The composables hold no state of their own. They render the data passed in and pass taps on to
 * the caller's lambdas. WalletTransactionCard gets its icon and colours from txnVisual. Both
 * WithdrawalCard and WalletTransactionCard fall back to formatShortDate when the server sends no
 * Jalali date string. Amounts are formatted through toMoney and most colours come from
 * PelnenexColors.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Driver wallet — leaf UI cards and pills. Pure presentation.
 */

@Composable
fun EarningsCell(label: String, p: EarningsPeriod, modifier: Modifier = Modifier) {
    // Stacks the label, the net amount and the trip count, all centred. The caller's modifier goes
    // on the Column, so the caller decides the cell's width, for example by sharing a row evenly.
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, fontSize = 11.5.sp, color = PelnenexColors.DriverTextMuted)
        Spacer(Modifier.height(4.dp))
        // Only the net figure of the period is shown, formatted by toMoney, and unlike the other
        // cards it has no currency suffix.
        Text(
            toMoney(p.net),
            fontSize = 14.5.sp,
            fontWeight = FontWeight.Bold,
            color = PelnenexColors.DriverText,
        )
        Spacer(Modifier.height(2.dp))
        // Shows the period's trip count followed by the word for trips.
        Text(
            "${p.trips} سفر",
            fontSize = 11.sp,
            color = PelnenexColors.DriverTextMuted,
        )
    }
}

/**
 * The pill keeps no selection state, so the caller must pass the current selected value and change
 * it in onClick. When selected, it uses activeColor with white bold text and no shadow. Otherwise
 * it uses idleBg and idleText with a 1dp shadow.
 */
@Composable
fun FilterPill(
    label: String,
    selected: Boolean,
    activeColor: Color,
    idleBg: Color,
    idleText: Color,
    onClick: () -> Unit,
) {
    // The click handler sits on the Surface itself, so the whole pill, padding included, reacts to
    // taps.
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp),
        color = if (selected) activeColor else idleBg,
        shadowElevation = if (selected) 0.dp else 1.dp,
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            color = if (selected) Color.White else idleText,
            fontSize = 12.5.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/**
 * One withdrawal-request row. The status pill picks a warning colour for
 * pending/processing and a success colour for paid; rejections carry
 * `admin_note` which surfaces below the row.
 */
@Composable
fun WithdrawalCard(
    w: WithdrawalItem,
    onCancel: () -> Unit,
) {
    // Matching is on exact status strings. "pending" and "processing" share the warning pair and
    // "paid" gets the success pair. Any other value, including "rejected" or an unknown status,
    // falls to the danger pair. Each pair is the foreground colour followed by the background
    // colour.
    val (statusFg, statusBg) = when (w.status) {
        "pending", "processing" -> PelnenexColors.DriverWarning to Color(0xFFFEF6E7)
        "paid" -> PelnenexColors.DriverSuccess to Color(0xFFE7F8EE)
        else -> PelnenexColors.DriverDanger to Color(0xFFFDECEA)
    }
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = PelnenexColors.DriverCard,
        shadowElevation = 1.dp,
    ) {
        Column(
            modifier = Modifier
                .padding(14.dp)
                .fillMaxWidth(),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The text column takes all leftover width through weight(1f), so the status pill
                // always stays at the far end of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "${toMoney(w.amount)} تومان",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        color = PelnenexColors.DriverText,
                    )
                    Spacer(Modifier.height(3.dp))
                    // A null IBAN becomes an empty string. takeLast(4) returns at most four
                    // characters, so a value ending in "6789" shows "…6789", and null shows only
                    // the ellipsis.
                    val tail = (w.sheba_number ?: "").takeLast(4)
                    // The server's Jalali string wins. Otherwise created_at goes through
                    // formatShortDate, which yields an empty string for a null or blank value.
                    Text(
                        "شبا …$tail   ${w.created_at_jalali ?: formatShortDate(w.created_at)}",
                        fontSize = 11.5.sp,
                        color = PelnenexColors.DriverTextMuted,
                    )
                }
                Surface(
                    shape = RoundedCornerShape(20.dp),
                    color = statusBg,
                    shadowElevation = 0.dp,
                ) {
                    // The localised status_display label is preferred, and the raw status code is
                    // shown if it is null.
                    Text(
                        w.status_display ?: w.status,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                        color = statusFg,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // Copying the property into a local lets the isNullOrBlank check smart-cast it to a
            // non-null String for Text.
            val adminNote = w.admin_note
            // The note appears only for the "rejected" status with a non-blank note. Notes on any
            // other status are ignored.
            if (w.status == "rejected" && !adminNote.isNullOrBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    adminNote,
                    fontSize = 12.sp,
                    color = PelnenexColors.DriverDanger,
                )
            }
            // Cancel affordance — only shown while the request is pending.
            if (w.status == "pending") {
                Spacer(Modifier.height(4.dp))
                // Zero content padding removes the button's default inner spacing. onCancel is
                // called directly, with no confirmation step in this card.
                TextButton(
                    onClick = onCancel,
                    contentPadding = PaddingValues(0.dp),
                ) {
                    // The icon is decorative: the text beside it carries the meaning, so it has no
                    // content description.
                    Icon(
                        Icons.Filled.Close, contentDescription = null,
                        modifier = Modifier.size(14.dp), tint = PelnenexColors.DriverDanger,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        "لغو درخواست",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        color = PelnenexColors.DriverDanger,
                    )
                }
            }
        }
    }
}

/**
 * Single bank-account row. Without an account it shows a prompt and a
 * "ثبت حساب" button; with one, the bank name, the last four digits of the
 * IBAN and the owner name, plus a "ویرایش" button. Both buttons call onEdit.
 */
@Composable
fun BankAccountCard(
    hasAccount: Boolean,
    bankName: String,
    shebaDigits: String,
    ownerName: String,
    onEdit: () -> Unit,
    editable: Boolean = true,
) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = PelnenexColors.DriverCard,
        shadowElevation = 1.dp,
    ) {
        Row(
            modifier = Modifier
                .padding(14.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This is a fixed 42dp circular badge with the bank icon. It looks the same whether or
            // not an account exists.
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(PelnenexColors.DriverPrimaryTint),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.AccountBalance, contentDescription = null,
                    modifier = Modifier.size(21.dp),
                    tint = PelnenexColors.DriverPrimaryDark,
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // When hasAccount is false, bankName, shebaDigits and ownerName are not read at
                // all, and the registration prompt is shown instead.
                if (hasAccount) {
                    // A blank bank name falls back to a generic "bank account" title.
                    Text(
                        bankName.ifBlank { "حساب بانکی" },
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.Bold,
                        color = PelnenexColors.DriverText,
                    )
                    Spacer(Modifier.height(3.dp))
                    // The owner name is appended after three spaces only when it is not blank. For
                    // example, digits ending in "1234" with a blank owner give "شبا …1234". A
                    // value shorter than four characters is shown whole.
                    Text(
                        "شبا …${shebaDigits.takeLast(4)}" +
                            if (ownerName.isNotBlank()) "   $ownerName" else "",
                        fontSize = 11.5.sp,
                        color = PelnenexColors.DriverTextMuted,
                    )
                } else {
                    Text(
                        "حساب بانکی ثبت نشده",
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.Bold,
                        color = PelnenexColors.DriverText,
                    )
                    Spacer(Modifier.height(3.dp))
                    Text(
                        "برای تسویه‌ی درآمد، یک بار شبا را ثبت کن",
                        fontSize = 11.5.sp,
                        color = PelnenexColors.DriverTextMuted,
                    )
                }
            }
            // With editable set to false, the button is disabled and onEdit is not called,
            // whichever label is shown.
            TextButton(onClick = onEdit, enabled = editable) {
                Text(
                    if (hasAccount) "ویرایش" else "ثبت حساب",
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Bold,
                    color = PelnenexColors.DriverPrimaryDark,
                )
            }
        }
    }
}

/**
 * One row in the wallet-history list. ``amount < 0`` paints the amount in
 * red; everything else is a green income line with a leading plus.
 */
@Composable
fun WalletTransactionCard(txn: WalletTransactionItem) {
    // Only strictly negative amounts count as negative. Zero is treated as income and shows "+0".
    val isNegative = txn.amount < 0
    val amountColor = if (isNegative) PelnenexColors.DriverDanger else PelnenexColors.DriverSuccess
    // The Triple is unpacked into icon, icon tint and badge background.
    val (icon, iconFg, iconBg) = txnVisual(txn.kind, isNegative)
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = PelnenexColors.DriverCard,
        shadowElevation = 1.dp,
    ) {
        Row(
            modifier = Modifier
                .padding(14.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(iconBg),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = iconFg,
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // The title falls back from kind_display to description, then to the generic word
                // for transaction.
                Text(
                    txn.kind_display ?: txn.description ?: "تراکنش",
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Bold,
                    color = PelnenexColors.DriverText,
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    // Prefix the date with the trip code when there is one.
                    text = run {
                        val jalaliDate = txn.created_at_jalali ?: formatShortDate(txn.created_at)
                        val code = txn.trip_code
                        // A blank trip code counts as absent. For example, code "AB12" gives "سفر
                        // AB12  " followed by the date.
                        if (!code.isNullOrBlank()) "سفر ${code}  $jalaliDate" else jalaliDate
                    },
                    fontSize = 11.5.sp,
                    color = PelnenexColors.DriverTextMuted,
                    maxLines = 1,
                )
            }
            // Only non-negative amounts get a "+" prefix here. Negative amounts get no sign from
            // this code, and their red colour comes from amountColor.
            Text(
                text = (if (isNegative) "" else "+") + toMoney(txn.amount) + " تومان",
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                color = amountColor,
            )
        }
    }
}

/**
 * Per-kind icon, tint and background for a transaction row. Unknown kinds
 * fall back on the sign of the amount.
 */
fun txnVisual(kind: String, isNegative: Boolean): Triple<ImageVector, Color, Color> =
    when (kind) {
        "topup" -> Triple(Icons.Filled.Add, PelnenexColors.DriverSuccess,
            Color(0xFFE7F8EE))
        "trip_income" -> Triple(Icons.Filled.DirectionsCar, PelnenexColors.DriverSuccess,
            Color(0xFFE7F8EE))
        "commission" -> Triple(Icons.Filled.Payments, PelnenexColors.DriverDanger,
            Color(0xFFFDECEA))
        "withdraw" -> Triple(Icons.Filled.AccountBalanceWallet, PelnenexColors.DriverDanger,
            Color(0xFFFDECEA))
        "refund" -> Triple(Icons.Filled.History, PelnenexColors.DriverSuccess,
            Color(0xFFE7F8EE))
        else -> {
            // The match on kind is exact and case-sensitive. An unrecognised kind always uses the
            // Payments icon, and only the colours follow the sign of the amount.
            if (isNegative) Triple(Icons.Filled.Payments, PelnenexColors.DriverDanger,
                Color(0xFFFDECEA))
            else Triple(Icons.Filled.Payments, PelnenexColors.DriverSuccess,
                Color(0xFFE7F8EE))
        }
    }

/** ISO `YYYY-MM-DDTHH:MM:SSZ` → `YYYY-MM-DD  HH:MM` (best-effort, no Jalali). */
fun formatShortDate(iso: String?): String {
    // A null or blank input returns an empty string, so callers can embed the result in a label
    // without checking.
    if (iso.isNullOrBlank()) return ""
    return try {
        // With no "T" in the input, substringBefore returns the whole string as the date part.
        val date = iso.substringBefore("T")
        // A bare date has no time part; with a "T", take(5) keeps HH:MM and drops seconds and
        // the zone.
        val time = iso.substringAfter("T", "").take(5)
        // Date and time are joined with two spaces, so "dT12:34:56Z" becomes "d  12:34". A bare
        // date, or a "T" with nothing after it, returns just the date part.
        if (time.isEmpty()) date else "$date  $time"
    } catch (_: Exception) {
        // If an exception is thrown, the input string is returned unchanged.
        iso
    }
}
