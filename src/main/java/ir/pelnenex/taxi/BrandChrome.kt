/*
 * Shared chrome for both roles: the status bar icon tone, the bottom tab bar and the profile
 * avatar button. The driver flag picks the tab set and colours, and onDark picks the avatar's
 * colours.
 */
package ir.pelnenex.taxi

import android.app.Activity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.draw.clip
import androidx.compose.ui.Alignment
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/** Status bar icons dark on a light screen, light on a dark one. */
@Composable
fun BrandStatusBar(darkIcons: Boolean) {
    val view = LocalView.current
    // When the view's context is not an Activity there is no window to change, and nothing is set.
    val window = (view.context as? Activity)?.window ?: return
    // SideEffect runs after every successful composition, so the flag is applied again each time
    // this recomposes.
    SideEffect { WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = darkIcons }
}

/** The bottom tabs: the driver's home, trips, wallet and profile; the passenger's home, trips and profile. */
@Composable
fun BrandNavigation(selected: String, driver: Boolean, onSelect: (String) -> Unit) {
    // listOfNotNull drops the wallet entry for passengers, so a driver gets four tabs and a
    // passenger three.
    val tabs = listOfNotNull(
        Triple("home", "خانه", Icons.Filled.Home),
        Triple("trips", "سفرها", Icons.Filled.History),
        if (driver) Triple("wallet", "کیف پول", Icons.Filled.AccountBalanceWallet) else null,
        Triple("profile", "حساب", Icons.Filled.Person),
    )
    NavigationBar(Modifier.navigationBarsPadding(), containerColor = if (driver) PelnenexColors.DriverBg else PelnenexColors.PaxCard) {
        // A tab is selected only when its key equals selected exactly, and it is the key, not the
        // label, that goes to onSelect. The icon has no description because the label already
        // names it.
        tabs.forEach { (key, label, icon) ->
            NavigationBarItem(selected == key, { onSelect(key) }, { Icon(icon, null) }, label = { Text(label) })
        }
    }
}

/** A round person mark that opens the profile. */
@Composable
fun BrandAvatar(onClick: () -> Unit, onDark: Boolean = false) {
    // clip comes before background and clickable, so both the fill and the press ripple are round.
    Box(
        Modifier.size(36.dp).clip(CircleShape).background(if (onDark) Color.White.copy(alpha = 0.14f) else PelnenexColors.driverPrimaryTint).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Filled.Person, "پروفایل", tint = if (onDark) Color.White else PelnenexColors.driverPrimary)
    }
}
