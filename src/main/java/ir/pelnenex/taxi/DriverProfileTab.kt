/*
 * Draws the driver's profile tab with Compose: a header with an optional settings button, a row
 * with the rating badge, avatar, name and mobile, a card of menu rows, a short note and a separate
 * logout card. Two remembered flags decide whether the support dialog and the personal-info dialog
 * are shown. The info dialog reads its values from the `DriverStatusResponse` passed in. Taps are
 * passed to the caller's callbacks, launch `AppHealthActivity`, or show a short toast. Private
 * helpers give every menu row, divider and info line the same look. Dialog titles and button
 * labels are kept as composable lambdas at the bottom of the file.
 */
package ir.pelnenex.taxi

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.ContactSupport
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun DriverProfileTab(
    token: String,
    driverInfo: DriverStatusResponse,
    onRefreshInfo: () -> Unit,
    onLogout: () -> Unit,
    onOpenUpdates: (() -> Unit)? = null,
    onOpenSettings: (() -> Unit)? = null
) {
    // Read once during composition so the click lambdas below can show toasts and start activities
    // with it.
    val context = LocalContext.current
    // `remember` keeps these flags across recompositions; they go back to `false` when the tab
    // leaves the composition.
    var showInfoDialog by remember { mutableStateOf(false) }
    var showSupportDialog by remember { mutableStateOf(false) }

    // `AlertDialog` opens in its own window, so emitting it before the `Column` does not change
    // the tab's layout.
    if (showSupportDialog) {
        AlertDialog(
            onDismissRequest = { showSupportDialog = false },
            confirmButton = {
                TextButton(onClick = { showSupportDialog = false }, content = understoodLabel)
            },
            title = supportTitle,
            text = supportText
        )
    }

    var showChangeCarDialog by remember { mutableStateOf(false) }

    if (showChangeCarDialog) {
        // The change-car entry is disabled, so nothing is shown here.
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PelnenexColors.driverBg)
            .padding(horizontal = 20.dp)
    ) {
        Spacer(Modifier.height(0.dp))

        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(top = 18.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "پروفایل",
                color = PelnenexColors.driverText,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold
            )
            // Without a callback the header still shows a settings icon, but it has no click
            // handler. `SpaceBetween` therefore keeps the title and icon in the same places either
            // way.
            if (onOpenSettings != null) {
                IconButton(onClick = onOpenSettings) {
                    Icon(
                        Icons.Filled.Settings,
                        contentDescription = "تنظیمات",
                        modifier = Modifier.size(22.dp),
                        tint = PelnenexColors.driverText
                    )
                }
            } else {
                // `mutedSettingsIcon` is a composable lambda stored in a value, so it is drawn by
                // invoking it.
                mutedSettingsIcon()
            }
        }

        Spacer(Modifier.height(20.dp))

        // User info + امتیاز
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Receives the same `rating` that the info dialog treats as nullable.
            DriverRatingBadge(driverInfo.rating)
            Spacer(Modifier.width(8.dp))
            Box(
                modifier = Modifier
                    .size(60.dp)
                    .clip(CircleShape)
                    .background(PelnenexColors.driverPrimaryTint),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Filled.Person,
                    null,
                    modifier = Modifier.size(30.dp),
                    tint = PelnenexColors.driverPrimary
                )
            }
            Spacer(Modifier.width(14.dp))
            // `weight(1f)` gives the name column whatever width is left after the badge, the 60dp
            // avatar and the spacers.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    driverInfo.full_name,
                    color = PelnenexColors.driverText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(3.dp))
                // A null mobile is drawn as empty text here, while the info dialog shows a dash
                // for it instead.
                Text(
                    driverInfo.mobile ?: "",
                    color = PelnenexColors.driverTextMuted,
                    fontSize = 13.sp
                )
            }
        }

        Spacer(Modifier.height(26.dp))

        // Menu items
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = PelnenexColors.driverCard,
            shadowElevation = 1.dp
        ) {
            Column {
                // Only sets the flag. The dialog itself is emitted after the `Column`, at the end
                // of this function.
                ProfileMenuRow(
                    icon = Icons.Filled.Person,
                    label = "اطلاعات من",
                    onClick = { showInfoDialog = true }
                )
                ProfileMenuDivider()
                ProfileMenuRow(
                    icon = Icons.Filled.DirectionsCar,
                    label = "تغییر خودرو",
                    enabled = false,
                    onClick = { showChangeCarDialog = true }
                )
                ProfileMenuDivider()
                // This row, support and about all share `comingSoon`, which shows a short toast
                // and does not navigate.
                ProfileMenuRow(
                    icon = Icons.Filled.InsertDriveFile,
                    label = "مدارک",
                    onClick = { comingSoon(context) }
                )
                ProfileMenuDivider()
                // Starts `AppHealthActivity` with an explicit intent built from the composition's
                // context.
                ProfileMenuRow(
                    icon = Icons.Filled.Settings,
                    label = "سلامت اپ",
                    onClick = { context.startActivity(Intent(context, AppHealthActivity::class.java)) }
                )
                ProfileMenuDivider()
                ProfileMenuRow(
                    icon = Icons.Filled.ContactSupport,
                    label = "پشتیبانی",
                    onClick = { comingSoon(context) }
                )
                ProfileMenuDivider()
                // The update row and its trailing divider are added together, so the list never
                // ends up with two dividers in a row when the callback is null.
                if (onOpenUpdates != null) {
                    ProfileMenuRow(
                        icon = Icons.Filled.Settings,
                        label = "نسخه و به‌روزرسانی",
                        onClick = onOpenUpdates
                    )
                    ProfileMenuDivider()
                }
                ProfileMenuRow(
                    icon = Icons.Filled.Info,
                    label = "درباره ما",
                    onClick = { comingSoon(context) }
                )
            }
        }

        Spacer(Modifier.height(20.dp))

        Text(
            "اطلاعات حساب و خودرو در این دمو فقط قابل مشاهده‌اند.",
            color = PelnenexColors.driverTextMuted,
            fontSize = 12.sp
        )

        // خروج
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = PelnenexColors.driverCard,
            shadowElevation = 1.dp
        ) {
            // Passing `driverDanger` as the tint is what makes `ProfileMenuRow` draw this label in
            // the danger color and bold.
            ProfileMenuRow(
                icon = Icons.AutoMirrored.Filled.Logout,
                label = "خروج از حساب",
                tint = PelnenexColors.driverDanger,
                onClick = onLogout
            )
        }

        Spacer(Modifier.height(20.dp))
    }

    // `driverInfo` is read on each recomposition, so new data from the caller appears in an open
    // dialog without reopening it.
    if (showInfoDialog) {
        AlertDialog(
            onDismissRequest = { showInfoDialog = false },
            confirmButton = {
                TextButton(onClick = { showInfoDialog = false }, content = closeLabel)
            },
            title = myInfoTitle,
            text = {
                Column {
                    // Each nullable field falls back to a dash, so every line has a visible value.
                    InfoRow("نام و نام‌خانوادگی", driverInfo.full_name)
                    InfoRow("کد ملی", driverInfo.national_id ?: "—")
                    InfoRow("موبایل", driverInfo.mobile ?: "—")
                    InfoRow("شهر", driverInfo.city ?: "—")
                    InfoRow("گواهینامه", driverInfo.license_number ?: "—")
                    // The string is trimmed so a missing color leaves no trailing space. For
                    // example, model "X" with a null color gives "X " and is shown as "X".
                    InfoRow("خودرو", "${driverInfo.car_model} ${driverInfo.car_color ?: ""}".trim())
                    InfoRow("پلاک", driverInfo.plate_number)
                    // `rating` and `total_trips` are nullable numbers; they are turned into text
                    // only when present.
                    InfoRow("امتیاز", driverInfo.rating?.toString() ?: "—")
                    InfoRow("تعداد سفر", driverInfo.total_trips?.toString() ?: "—")
                }
            }
        )
    }
}

/**
 * `SpaceBetween` puts the label at the start and the value at the end. `Alignment.Top` keeps a
 * value that wraps lined up with the top of its label.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(label, color = PelnenexColors.driverTextMuted, fontSize = 13.sp)
        Text(value, color = PelnenexColors.driverText, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Uses `LENGTH_SHORT`. The context comes from the caller, since this plain function cannot read
 * `LocalContext`.
 */
private fun comingSoon(context: Context) {
    Toast.makeText(context, "این بخش به‌زودی اضافه می‌شود", Toast.LENGTH_SHORT).show()
}

/**
 * `clickable` comes before `padding`, so the padded area is part of the touch target and the
 * ripple covers the whole row. Swapping the two would shrink the target to the icon and text.
 */
@Composable
private fun ProfileMenuRow(
    icon: ImageVector,
    label: String,
    tint: Color = PelnenexColors.driverTextMuted,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The tint colors the icon for every row, but it reaches the label only in the danger case
        // below.
        Icon(icon, null, modifier = Modifier.size(21.dp), tint = tint)
        Spacer(Modifier.width(14.dp))
        Text(
            label,
            color = if (tint == PelnenexColors.driverDanger) PelnenexColors.driverDanger else PelnenexColors.driverText,
            fontSize = 14.5.sp,
            fontWeight = if (tint == PelnenexColors.driverDanger) FontWeight.Bold else FontWeight.Normal
        )
    }
}

@Composable
private fun ProfileMenuDivider() {
    // The 52dp start inset is close to where the label begins: 18dp row padding + 21dp icon + 14dp
    // spacer = 53dp. So the line starts under the labels, not the icons.
    HorizontalDivider(
        modifier = Modifier.padding(start = 52.dp),
        color = PelnenexColors.driverBorder
    )
}

// Labels of the profile tab's dialogs and header.
private val supportTitle: @Composable () -> Unit = {
    Text("پشتیبانی دفتر")
}

/**
 * Stored as a composable lambda so it can be passed straight into the `AlertDialog` text slot.
 */
private val supportText: @Composable () -> Unit = {
    Text(
        text = "برای پیگیری سفر با دفتر تماس بگیرید و شناسه سفر را از بخش سفرها اعلام کنید. ثبت تیکت داخل اپ راننده هنوز فعال نیست.",
    )
}

/**
 * The `RowScope` receiver matches the type of `TextButton`'s `content` parameter, which is why
 * this can be passed as `content` directly.
 */
private val understoodLabel: @Composable RowScope.() -> Unit = {
    Text("متوجه شدم")
}

/**
 * Same icon and size as the header's clickable settings button, so the header looks the same
 * whether or not a settings callback is given.
 */
private val mutedSettingsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Settings,
        contentDescription = "تنظیمات",
        modifier = Modifier.size(22.dp),
        tint = PelnenexColors.DriverTextMuted,
    )
}

/**
 * Passed as the `title` slot of the info dialog.
 */
private val myInfoTitle: @Composable () -> Unit = {
    Text(
        text = "اطلاعات من",
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Like `understoodLabel`, typed with a `RowScope` receiver so it can fill the `TextButton` content
 * of the info dialog.
 */
private val closeLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "بستن",
        color = PelnenexColors.DriverPrimary,
        fontWeight = FontWeight.Bold,
    )
}
