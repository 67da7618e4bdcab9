package ir.pelnenex.taxi

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex

/**
 * Only this file can call it. It adds no logic, so its results and state changes are exactly
 * refreshDriverStatus's.
 */
private suspend fun DriverHomeRefresh6(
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
