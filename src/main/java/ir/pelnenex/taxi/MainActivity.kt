/*
 * Chooses between a login screen, a driver home and a passenger shell from a token and role first
 * read from SessionStore and then held as remembered Compose state. Logging in stores the session
 * and sets that state. Logging out, or an invalid-token event, clears the stored session and then
 * nulls the state, which recomposes back to login. Screens get their ViewModelStoreOwner from
 * sessionViewModels.forSession(token), so the owner is looked up again whenever the token changes.
 * The shared logout helper starts a server logout without waiting for it, then tears down local
 * state.
 */
package ir.pelnenex.taxi

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ir.pelnenex.taxi.ui.theme.PelnenexTheme

/** The launcher activity; the driver service's notifications open it too. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { PelnenexTheme { PelnenexApp() } }
    }
}

/**
 * Root composable: shows the login screen without a stored token, otherwise the signed-in shell.
 */
 @Composable
 fun PelnenexApp() {
     val context = LocalContext.current
     var token by remember { mutableStateOf(SessionStore.loadToken(context)) }
     var role by remember { mutableStateOf(SessionStore.loadRole(context)) }
     var showSplash by remember { mutableStateOf(false) }

     if (showSplash) {
         SplashScreen { showSplash = false }
         return
     }

     // Keyed on token, so the collector restarts on every sign-in and sign-out. The null check
     // ignores events that arrive while already signed out. Storage is cleared before the state is
     // nulled, so the next launch also starts at login.
     LaunchedEffect(token) {
         SessionEvents.invalidToken.collect {
             if (token != null) {
                 FcmTokenSync.clearPending(context)
                 SessionStore.clear(context)
                 token = null
                 role = null
             }
         }
     }

     val sessionOwner =
         checkNotNull(LocalViewModelStoreOwner.current) {
             "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
         }
     val sessionViewModels: SessionViewModels = viewModel(sessionOwner)
     // Passing token here lets the screens below get a different store owner once the token
     // changes.
     val screenOwner = sessionViewModels.forSession(token)

     CompositionLocalProvider(LocalViewModelStoreOwner provides screenOwner) {
         if (token == null) {
             // Setting token and role after saving recomposes straight into the driver or
             // passenger branch.
             LoginScreen { newToken, newRole, phone ->
                 SessionEvents.reset()
                 SessionStore.save(context, newToken, newRole, phone)
                 token = newToken
                 role = newRole
             }
         } else if (role == "driver") {
             DriverHome(context, token) { token = null; role = null }
         } else {
             // Both branches send the token with the "Token " prefix, the same form logout uses
             // for the server call.
             PassengerAppShell(token = "Token $token") {
                 logout(context, token) { token = null; role = null }
             }
         }
     }
 }

@Composable
private fun DriverHome(
    context: Context,
    token: String?,
    clearSession: () -> Unit,
) {
    DriverHomeScreen(token = "Token $token") {
        logout(context, token, clearSession)
    }
}

private fun logout(
    context: Context,
    token: String?,
    clearSession: () -> Unit,
) {
    val authToken = token
    if (authToken != null) {
        // This coroutine runs in its own IO scope and is not awaited. The local teardown below
        // therefore finishes even if the network call hangs.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Repositories.session.logout("Token $authToken")
            } catch (expected: Exception) {
                // Local logout must complete even when the server is unreachable.
            }
        }
    }
    // The driver service is stopped and all notifications are cancelled for every role, not only
    // for drivers.
    context.stopService(Intent(context, DriverOnlineService::class.java))
    (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancelAll()
    FcmTokenSync.clearPending(context)
    SessionStore.clear(context)
    clearSession()
}
