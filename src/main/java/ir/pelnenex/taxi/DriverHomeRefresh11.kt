package ir.pelnenex.taxi

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex

/**
 * Top-level private, so callable only within this file. Arguments reach refreshDriverStatus
 * untouched, in the same order as declared here.
 */
private suspend fun DriverHomeRefresh11(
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
