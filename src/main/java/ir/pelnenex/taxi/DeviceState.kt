/*
 * Tracks whether the screen is in front and whether the device has an internet-capable network. It
 * turns the network state into a fast failure and a user-facing message for login requests. The
 * one-shot check is reused by the flow, the precheck and the message.
 */
package ir.pelnenex.taxi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.IOException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/** True while the screen's lifecycle is at least started. */
@Composable
fun rememberForeground(): Boolean {
    val state by LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState()
    return state.isAtLeast(Lifecycle.State.STARTED)
}

/** True when the device has no network that reaches the internet. */
fun loginDeviceOffline(context: Context): Boolean {
    // Without a ConnectivityManager, the device counts as online.
    val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
    // No active network, or no capabilities for it, counts as offline.
    val capabilities = manager.activeNetwork?.let(manager::getNetworkCapabilities) ?: return true
    return !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

/** [loginDeviceOffline] again on every change of the default network. */
fun observeDeviceOffline(context: Context): Flow<Boolean> = callbackFlow {
    val manager = context.getSystemService(ConnectivityManager::class.java)
    // Each callback re-reads the active network instead of using the network passed in.
    val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) { trySend(loginDeviceOffline(context)) }
        override fun onLost(network: Network) { trySend(loginDeviceOffline(context)) }
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) { trySend(loginDeviceOffline(context)) }
    }
    // The current state is sent before registering, so collectors get a value at once;
    // distinctUntilChanged drops repeats.
    trySend(loginDeviceOffline(context))
    manager?.registerDefaultNetworkCallback(callback)
    awaitClose { manager?.unregisterNetworkCallback(callback) }
}.distinctUntilChanged()

/** Fails fast, before a request, when the device itself is offline. */
fun checkLoginConnectivity(context: Context) {
    if (loginDeviceOffline(context)) throw IOException("device offline")
}

/**
 * The message is chosen by the device state at the time of the call: offline gives the
 * check-your-connection text, otherwise the server-unreachable text.
 */
fun loginConnectionMessage(context: Context, error: Exception): String =
    if (loginDeviceOffline(context)) "اینترنت گوشی قطع است؛ اتصال را بررسی کنید."
    else "ارتباط با سرور برقرار نشد؛ دوباره تلاش کنید."
