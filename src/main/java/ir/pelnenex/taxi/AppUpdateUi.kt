/*
 * Draws the app-update prompts around the rest of the UI, along with the version page and the
 * driver settings page. All of them are driven by the state flow of the manager that
 * AppUpdates.manager returns. AppUpdateSurface runs a check each time the screen comes to the
 * foreground and, on top of its content, shows a notice, a dialog or nothing, as manager.display
 * decides. The version page forces a check on entry and offers a manual one. Both start a download
 * through startAppUpdateDownload with the safety provider, which is read only when the button is
 * pressed; the display choice uses the initial safety value instead.
 */
package ir.pelnenex.taxi

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Content of the dialog's dismiss button, kept at top level so every composition reuses the same
 * lambda.
 */
private val laterLabel: @Composable RowScope.() -> Unit = {
  Text(text = "بعداً یادآوری کن",
      color = PelnenexColors.brand)
}

/**
 * A plain receiver fits icon slots; the second argument is the content description read by
 * accessibility services.
 */
private val backIcon: @Composable () -> Unit = {
  Icon(Icons.AutoMirrored.Filled.ArrowBack, "بازگشت", tint =
      PelnenexColors.brand)
}

/**
 * Text back link at the foot of the version page.
 */
private val backTextLabel: @Composable RowScope.() -> Unit = {
  Text(text = "بازگشت", color = PelnenexColors.brand)
}

private val appHealthLabel: @Composable RowScope.() -> Unit = {
  Text("سلامت اپ")
}

private val appUpdatesLabel: @Composable RowScope.() -> Unit = {
  Text("نسخه و به\u200cروزرسانی")
}

/**
 * Wraps a shell: checks for an update whenever the screen resumes, shows a compact notice while a
 * trip is in progress, and, while [interactive], the full prompt when the policy asks for it.
 */
@Composable
fun AppUpdateSurface(
    interactive: Boolean,
    initialSafety: UpdateTripSafety,
    safetyProvider: () -> UpdateTripSafety,
    content: @Composable () -> Unit,
) {
    // With updates turned off, the content is drawn alone: no state is collected and no check is
    // started.
    if (!appUpdatesEnabled()) return content()
    val context = LocalContext.current
    val manager = AppUpdates.manager(context)
    val snapshot by manager.state.collectAsState()
    val scope = rememberCoroutineScope()
    val foreground = rememberForeground()
    // Keyed on foreground, the effect restarts whenever the value flips and checks only when it is
    // true. Each return to the started state therefore triggers one check, including a first
    // composition that is already in front.
    LaunchedEffect(foreground) { if (foreground) checkAppUpdate(manager) }
    val update = snapshot.update
    // content is drawn first so the notice and the dialog lie above it.
    Box(Modifier.fillMaxSize()) {
        content()
        when (manager.display(initialSafety)) {
            UpdateDisplay.COMPACT -> Surface(Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(12.dp), color = PelnenexColors.BrandTint) {
                // The notice can show while update is null; the version name is then empty.
                Text("نسخه ${update?.name.orEmpty()} آماده است؛ پس از پایان سفر نصب کنید.", Modifier.padding(10.dp), color = PelnenexColors.brand, fontSize = 12.sp)
            }
            // FULL shows nothing on a non-interactive surface or when there is no update.
            UpdateDisplay.FULL -> if (interactive && update != null) {
                // Example: installed code 40 with minimum 42 makes the update required, so outside
                // taps and back are ignored and the later button is hidden; with installed code 42
                // the update is optional.
                val required = manager.identity.installedCode < update.minimum
                AlertDialog(
                    onDismissRequest = { if (!required) remindLaterAction(manager)() },
                    title = { Text("نسخه جدید ${update.name}") },
                    text = {
                        Column {
                            if (required) Text("برای ثبت سفر تازه، این نسخه لازم است.", fontWeight = FontWeight.Bold)
                            Text(update.notes)
                            snapshot.error?.let { Text(it, color = PelnenexColors.DriverDanger) }
                        }
                    },
                    confirmButton = {
                        TextButton(onClick = { scope.launch { startAppUpdateDownload(manager, safetyProvider, context) } }, enabled = !snapshot.openingDownload) {
                            Text("دریافت نسخه", color = PelnenexColors.brand)
                        }
                    },
                    dismissButton = { if (!required) TextButton(onClick = remindLaterAction(manager), content = laterLabel) },
                )
            }
            UpdateDisplay.NONE -> Unit
        }
    }
}

/** The version page: what is installed, what the server offers, a fresh check and the download. */
@Composable
fun AppUpdateSettingsScreen(onBack: () -> Unit, initialSafety: UpdateTripSafety, safetyProvider: () -> UpdateTripSafety) {
    val context = LocalContext.current
    val manager = AppUpdates.manager(context)
    val snapshot by manager.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Keyed on manager, so a check is forced once when the page is entered.
    LaunchedEffect(manager) { forceAppUpdateCheck(manager) }
    // An offer whose code is not above the installed one counts as none: installed 42 and offered
    // 42 give null, so no download button shows.
    val update = snapshot.update?.takeIf { it.code > manager.identity.installedCode }
    Column(Modifier.fillMaxSize().statusBarsPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = backIcon)
            Text("نسخه و به‌روزرسانی", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Text("نسخه نصب‌شده: ${manager.identity.installedName}")
        Text(
            when {
                snapshot.checking -> "در حال بررسی نسخه جدید…"
                update != null -> "نسخه ${update.name} آماده دریافت است."
                snapshot.noRelease -> "نسخه‌ای برای انتشار ثبت نشده است."
                manager.isFresh() -> "برنامه به‌روز است."
                else -> "وضعیت نسخه بررسی نشده است."
            }
        )
        snapshot.error?.let { Text(it, color = PelnenexColors.DriverDanger) }
        if (update != null) {
            // Outside IDLE the button stays visible but disabled, with this note above it.
            if (initialSafety != UpdateTripSafety.IDLE) Text("دریافت نسخه پس از پایان سفر ممکن است.", color = PelnenexColors.DriverTextMuted, fontSize = 12.sp)
            Button(onClick = { scope.launch { startAppUpdateDownload(manager, safetyProvider, context) } }, enabled = !snapshot.openingDownload && initialSafety == UpdateTripSafety.IDLE) {
                Text("دریافت نسخه ${update.name}")
            }
        }
        // Disabled while a check runs, so this button cannot start overlapping checks.
        OutlinedButton(onClick = { scope.launch { forceAppUpdateCheck(manager) } }, enabled = !snapshot.checking) { Text("بررسی دوباره") }
        TextButton(onClick = onBack, content = backTextLabel)
    }
}

/** The driver's settings page: the app health screen and the version page. */
@Composable
fun AppUpdateDriverSettings(onBack: () -> Unit, onOpenUpdates: () -> Unit) {
    val context = LocalContext.current
    Column(Modifier.fillMaxSize().statusBarsPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = backIcon)
            Text("تنظیمات", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        // App health is a separate activity, started with an explicit Intent from this
        // composable's context.
        OutlinedButton(onClick = { context.startActivity(Intent(context, AppHealthActivity::class.java)) }, Modifier.fillMaxWidth(), content = appHealthLabel)
        OutlinedButton(onClick = onOpenUpdates, Modifier.fillMaxWidth(), content = appUpdatesLabel)
    }
}
