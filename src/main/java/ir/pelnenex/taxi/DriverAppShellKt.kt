package ir.pelnenex.taxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable content used by the driver shell's buttons and messages
internal object DriverAppShellKt {
    /**
     * contentDescription is null, so screen readers skip this icon. Any meaning it carries must
     * come from accompanying text. Danger tint marks the wallet state as a problem.
     */
    internal val walletIcon: @Composable () -> Unit = {
                            Icon(
                                imageVector = Icons.Filled.AccountBalanceWallet, contentDescription = null,
                                modifier = Modifier.size(32.dp),
                                tint = PelnenexColors.driverDanger
                            ) }

    internal val walletNegativeText: @Composable () -> Unit = { Text("کیف پول شما منفی است", fontSize = 16.sp, fontWeight = FontWeight.Bold) }

    /**
     * RowScope receiver matches the content slot of Material3 buttons, so these labels can only be
     * passed where a RowScope is supplied.
     */
    internal val chargeButtonLabel: @Composable RowScope.() -> Unit = { Text("افزایش شارژ", fontWeight = FontWeight.Bold) }

    /**
     * Muted colour keeps this option visually secondary to the bold charge action.
     */
    internal val goOnlineLabel: @Composable RowScope.() -> Unit = { Text("فعلاً آنلاین شو", color = PelnenexColors.driverTextMuted) }

    internal val understoodButtonLabel: @Composable RowScope.() -> Unit = { Text("متوجه شدم", color = PelnenexColors.driverPrimary, fontWeight = FontWeight.Bold) }

    /**
     * Plain () -> Unit, usable in slots without a RowScope receiver.
     */
    internal val onlineUnavailableText: @Composable () -> Unit = { Text("امکان آنلاین شدن نیست", fontSize = 16.sp, fontWeight = FontWeight.Bold) }

    internal val okButtonLabel: @Composable RowScope.() -> Unit = { Text("باشه", color = PelnenexColors.driverPrimary, fontWeight = FontWeight.Bold) }

    internal val errorText: @Composable () -> Unit = { Text("خطا", fontSize = 16.sp, fontWeight = FontWeight.Bold) }
}
