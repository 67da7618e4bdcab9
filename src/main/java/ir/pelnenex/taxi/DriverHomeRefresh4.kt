package ir.pelnenex.taxi

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex

/**
 * Visible only inside this file. Suspends for as long as refreshDriverStatus does, so it must be
 * called from a coroutine.
 */
private suspend fun DriverHomeRefresh4(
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
