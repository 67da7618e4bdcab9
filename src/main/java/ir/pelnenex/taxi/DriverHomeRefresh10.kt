package ir.pelnenex.taxi

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex

/**
 * Private at top level, so only code in this file can call it; it passes every argument through
 * unchanged and in order.
 */
private suspend fun DriverHomeRefresh10(
    statusLoadMutex: Mutex,
    fcmContext: Context,
    token: String,
    statusLoading: MutableState<Boolean>,
    sessionExpired: MutableState<Boolean>,
    driverInfo: MutableState<DriverStatusResponse?>,
    hasProfile: MutableState<Boolean?>,
    loadError: MutableState<String?>,
) {
    refreshDriverStatus(
        statusLoadMutex, fcmContext, token,
        statusLoading, sessionExpired, driverInfo, hasProfile, loadError,
    )
}
