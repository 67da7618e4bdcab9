package ir.pelnenex.taxi

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This file holds part of the DriverWalletTabKt top-level functions. It covers the
// wallet balance column and the lazy wallet item. WalletInfoContent(info: WalletInfo?)
// is declared in another part and used here.
@Composable
private fun WalletBalanceColumn(
    info: WalletInfo?,
    infoMsg: MutableState<String?>,
    showChargeDialog: MutableState<Boolean>,
    withdrawable: MutableState<Long>
) {
    Column(Modifier.padding(22.dp).fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Alpha 0x33 gives a faint white circle over whatever background the parent draws.
            Box(
                Modifier.size(50.dp)
                    .clip(CircleShape)
                    .background(Color(0x33FFFFFF)),
                contentAlignment = Alignment.Center
            ) {
                // The null description marks the icon as decorative; the balance label beside it
                // carries the meaning.
                Icon(
                    Icons.Filled.AccountBalanceWallet,
                    null,
                    tint = Color.White,
                    modifier = Modifier.size(26.dp)
                )
            }
            Spacer(Modifier.width(16.dp))
            // The weight takes all width left between the icon and the charge button, which pushes
            // the button to the row's end.
            Column(Modifier.weight(1f)) {
                Text("موجودی کیف پول", color = Color(0xCCFFFFFF), fontSize = 13.sp)
                Spacer(Modifier.height(4.dp))
                // A null info shows a balance of 0 rather than an empty field, so the row keeps
                // its layout while the wallet data is missing.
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
                enabled = false
            ) { Text("+", color = Color.White, fontSize = 20.sp) }
        }

        Spacer(Modifier.height(12.dp))
        // The withdrawable amount comes from its own state, not from info, so it updates whenever
        // that state is set.
        Text(
            "قابل برداشت: ${withdrawable.value.toMoney()} تومان",
            color = Color(0xCCFFFFFF),
            fontSize = 12.5.sp
        )
    }
}

// =========================
// [4] واحد لیست Compose (برای آیتم‌های LazyColumn)
// =========================

@Composable
private fun LazyItemScope.WalletItem(info: WalletInfo?) {
    // As a LazyItemScope extension, this can only be called inside a lazy list item block.
    Surface(
        shape = RoundedCornerShape(13.dp),
        color = Color(0xFFFDECEA)
    ) {
        WalletInfoContent(info)
    }
}
