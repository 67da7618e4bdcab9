package ir.pelnenex.taxi

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex

/**
 * Private to this file and suspending; callers need a coroutine. Every parameter is forwarded
 * unchanged, keeping the declared order.
 */
private suspend fun DriverHomeRefresh7(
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
