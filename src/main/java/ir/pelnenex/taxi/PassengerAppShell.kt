/*
 * Shows the passenger side of the app: a saved string key picks which page fills the screen, and
 * the home page gets trip state from PassengerTripViewModel plus callbacks that call back into it.
 * Effects keyed on the token load the profile name and wallet balance, give the token to the view
 * model and sync the push token. A back handler, a drawer overlay, an incoming-message card and a
 * full-screen chat are layered over the page in that order. PaxLogoutSheet serves both the exit
 * and logout confirmations, and PassengerDrawer sends page keys that are written straight into the
 * screen state.
 */
package ir.pelnenex.taxi
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.CancellationException

@Composable
fun PassengerAppShell(token: String, onLogout: () -> Unit) {
    // Saved across recreation, so the open page survives rotation; any key the page switch does
    // not match falls through to the home tab.
    var screen by rememberSaveable { mutableStateOf("home") }
    // The drawer and dialog flags use plain remember, so recreating the activity closes them.
    var showDrawer by remember { mutableStateOf(false) }
    var showExit by remember { mutableStateOf(false) }
    var showLogout by remember { mutableStateOf(false) }
    // Keyed on token, so a new login resets the flag; the home tab reads it and sets it through
    // its callback.
    var homePromptSeen by rememberSaveable(token) { mutableStateOf(false) }
    // Keyed on token, so it goes back to null on a new login until a profile request succeeds.
    var profileName by remember(token) { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val foreground = rememberForeground()
    // Read once for this composition with no key, so a later token change does not reload it.
    val session = remember { SessionStore.loadMobile(context) }
    val vm: PassengerTripViewModel = viewModel()
    // Runs again on every page change as well as on a token change, so the drawer name picks up
    // edits made on the profile page. Cancellation is rethrown so a restarted effect stops; any
    // other failure or non-success response keeps the previous name.
    LaunchedEffect(token, screen) {
        try {
            val response = Repositories.profiles.getProfile(token)
            if (response.isSuccessful) profileName = response.body()?.name
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
    }
    LaunchedEffect(token) { vm.attachToken(token) }
    LaunchedEffect(token) { FcmTokenSync.onLoggedIn(context, token) }
    LaunchedEffect(foreground) { vm.setForeground(foreground) }
    val state by vm.uiState.collectAsStateWithLifecycle()
    val updateRecoveryKnown by vm.updateRecoveryKnown.collectAsStateWithLifecycle()
    val updateSafety = passengerUpdateSafety(state, updateRecoveryKnown)
    // Null when updates are disabled; then settings gets no updates entry and trip requests skip
    // the update check.
    val updateCoordinator = if (appUpdatesEnabled()) AppUpdates.manager(context) else null
    val activeTrip = state.activeTrip
    // Both chat values are keyed on the active trip id, so a new trip starts with chat closed and
    // the dismissed id at 0.
    var showChat by rememberSaveable(activeTrip?.id) { mutableStateOf(false) }
    var dismissedChatId by rememberSaveable(activeTrip?.id) { mutableIntStateOf(0) }
    val chatAlert = latestIncomingTripMessage(state.chatMessages, "passenger", state.hasUnreadChat, dismissedChatId, showChat)
    LaunchedEffect(showChat, state.chatMessages, state.hasUnreadChat) {
        if (showChat) {
            // While chat is open, this raises the dismissed id to the newest message not sent by
            // the passenger, e.g. driver ids 3 and 7 and passenger id 9 give 7. maxOf keeps it
            // from moving back, and it stays unchanged when there are no such messages.
            dismissedChatId = maxOf(dismissedChatId, state.chatMessages.filter { it.senderRole != "passenger" }.maxOfOrNull { it.id } ?: 0)
            vm.markChatRead()
        }
    }

    // Back closes chat, then the drawer, then a sub-screen, then a route step; otherwise it asks to exit.
    BackHandler {
        // Order matters: each press closes only the topmost layer.
        when {
            showChat -> showChat = false
            showDrawer -> showDrawer = false
            screen != "home" -> screen = "home"
            // Because && short-circuits, popRouteStep is not called during a trip; if it returns
            // false, the press falls through to the exit prompt.
            activeTrip == null && vm.popRouteStep() -> Unit
            else -> showExit = true
        }
    }
    // On confirm the activity is finished only when the context is an Activity; otherwise the
    // dialog just closes.
    if (showExit) PaxLogoutSheet({ showExit = false }, { showExit = false; (context as? Activity)?.finish() }, true)
    if (showLogout) PaxLogoutSheet({ showLogout = false }, { showLogout = false; onLogout() })
    Box(Modifier.fillMaxSize().background(Color.White)) {
        var wallet by remember { mutableStateOf<Long?>(null) }
        // Reloads when the token, active trip or page changes, so the balance follows a trip
        // ending or a wallet visit; it stays null until the first successful response.
        LaunchedEffect(token, activeTrip, screen) {
            try {
                val response = Repositories.wallets.passengerWallet(token)
                if (response.isSuccessful) wallet = response.body()?.wallet?.balance?.toLong()
            } catch (e: Exception) {
            }
        }
        // The first argument is true only when the home page is showing with nothing over it.
        AppUpdateSurface(
            screen == "home" && !showDrawer && !showChat && !showExit && !showLogout,
            updateSafety,
            vm::currentUpdateSafety,
        ) { Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
            // Weight 1f lets the page take all the height left above the optional bottom
            // navigation.
            Box(Modifier.weight(1f), Alignment.TopStart) {
                when (screen) {
                    "trips" -> PassengerTripsTab(token, { screen = "home" })
                    "wallet" -> PassengerWalletTab(token, { screen = "home" })
                    "profile" -> PassengerProfileTab(token, session, onLogout, { screen = "wallet" }, { screen = "home" }, { screen = "trips" })
                    "support" -> PassengerSupportPage({ screen = "home" }, { screen = "trips" })
                    "updates" -> AppUpdateSettingsScreen(
                        { screen = "settings" },
                        updateSafety,
                        vm::currentUpdateSafety,
                    )
                    "settings" -> PassengerSettingsPage({ screen = "home" }, { screen = "profile" }, updateCoordinator?.let { { screen = "updates" } })
                    else -> PassengerHomeTab(
                        token,
                        vm,
                        state.origin,
                        state.dest,
                        state.originAddress,
                        state.destAddress,
                        state.fare,
                        state.loading,
                        state.message,
                        state.activeTrip,
                        state.driverLocation,
                        wallet,
                        { lat, lng -> vm.onMapClick(lat, lng) },
                        { showDrawer = true },
                        {
                            // The coordinator is asked at click time with the view model's current
                            // safety rather than the value composed earlier, and if it says an
                            // update is needed first, the updates page opens instead of a request.
                            if (updateCoordinator != null && updateCoordinator.requiresBeforeNewTrip(vm.currentUpdateSafety())) {
                                screen = "updates"
                            } else {
                                vm.requestTrip()
                            }
                        },
                        { vm.cancelTrip() },
                        { vm.finishTrip() },
                        state.ratingLoading,
                        state.ratingError,
                        state.ratingDismissedTripId,
                        { stars, comment -> vm.submitRating(stars, comment) },
                        { vm.dismissRating() },
                        homePromptSeen,
                        { homePromptSeen = true },
                        { showChat = true; vm.markChatRead() },
                    )
                }
            }
            // Navigation appears only in the cargo build, and the wallet page highlights the
            // profile item.
            if (isCargoApp()) {
                BrandNavigation(if (screen == "wallet") "profile" else screen, false, { screen = it })
            }
        } }
        // With no trip, the status is null and the `in` check is false. The card also needs an
        // alert and a closed drawer.
        if (activeTrip?.status in listOf("accepted", "arrived", "started") && chatAlert != null && !showDrawer) {
            IncomingTripMessageCard(
                "\u0631\u0627\u0646\u0646\u062f\u0647",
                chatAlert,
                { dismissedChatId = chatAlert.id },
                { screen = "home"; showChat = true; vm.markChatRead() },
                Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(start = 16.dp, top = 86.dp, end = 16.dp),
            )
        }
        if (showDrawer) {
            // A translucent scrim under the drawer closes it on any tap outside the panel.
            Box(Modifier.fillMaxSize().background(Color(0x66000000)).clickable { showDrawer = false })
            // Width is 86% of the screen, capped: a 400dp screen gives 344dp, while 480dp would
            // give 412.8dp and is held at 360dp.
            val drawerWidth = (LocalConfiguration.current.screenWidthDp * 0.86f).dp.coerceAtMost(360.dp)
            PassengerDrawer(
                profileName,
                screen,
                { showDrawer = false },
                { screen = it; showDrawer = false },
                { showDrawer = false; showLogout = true },
                Modifier.align(Alignment.TopStart).fillMaxHeight().width(drawerWidth),
            )
        }
    }
    // Drawn after the Box, so it covers the whole shell. It needs a non-null trip, so chat
    // disappears when the trip ends.
    if (showChat && activeTrip != null) {
        ChatScreen(
            PassengerDesign.Blue,
            PassengerDesign.Soft,
            "passenger",
            activeTrip.driver?.full_name ?: "\u0631\u0627\u0646\u0646\u062f\u0647",
            state.chatMessages,
            vm::sendChatMessage,
            { showChat = false },
            Color.White,
            Color(0xFFF3F5F7),
            PassengerDesign.Ink,
            PassengerDesign.Muted,
            token,
            activeTrip.id,
        )
    }
}

/** Asks before leaving: the app when [exit], else the account. */
@Composable
fun PaxLogoutSheet(onDismiss: () -> Unit, onConfirm: () -> Unit, exit: Boolean = false) {
    // Tapping outside and the stay button both call onDismiss. Only the confirm button runs
    // onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (exit) "خروج از برنامه؟" else "خروج از حساب کاربری؟") },
        text = { Text(if (exit) "سفرهای ثبت‌شده با بستن برنامه لغو نمی‌شوند." else "برای استفاده دوباره باید با کد تأیید وارد شوید.") },
        confirmButton = { TextButton(onClick = onConfirm) { Text(if (exit) "خروج" else "خروج از حساب", color = PassengerDesign.red) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("ماندن") } },
    )
}

/** The side menu: who is signed in, the shell's pages and logout. */
@Composable
fun PassengerDrawer(
    profileName: String?,
    screen: String,
    onClose: () -> Unit,
    onNavigate: (String) -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(modifier, color = Color.White, shadowElevation = 8.dp) {
        Column(Modifier.statusBarsPadding().padding(vertical = 16.dp)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                // A null or blank name falls back to a fixed label.
                Text(profileName?.takeIf { it.isNotBlank() } ?: "مسافر", Modifier.weight(1f), color = PassengerDesign.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                TextButton(onClick = onClose) { Text("بستن") }
            }
            // These keys must match the shell's page switch; a key it does not list would open the
            // home tab.
            listOf("home" to "خانه", "trips" to "سفرهای من", "wallet" to "کیف پول", "profile" to "حساب کاربری", "support" to "پشتیبانی", "settings" to "تنظیمات")
                .forEach { (key, label) ->
                    TextButton(onClick = { onNavigate(key) }, modifier = Modifier.fillMaxWidth()) {
                        // The current page's entry is drawn in blue.
                        Text(label, Modifier.fillMaxWidth(), color = if (screen == key) PassengerDesign.blue else PassengerDesign.ink, fontSize = 16.sp)
                    }
                }
            // This only reports the click; the shell closes the drawer and shows the confirmation
            // sheet before any logout happens.
            TextButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) { Text("خروج از حساب", Modifier.fillMaxWidth(), color = PassengerDesign.red, fontSize = 16.sp) }
        }
    }
}
