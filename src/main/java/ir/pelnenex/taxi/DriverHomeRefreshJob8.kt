package ir.pelnenex.taxi

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex

/** وضعیت راننده را دوباره بارگذاری می‌کند. */
private suspend fun DriverHomeRefreshJob8(
    statusLoadMutex: Mutex,
    fcmContext: Context,
    token: String?,
    statusLoading: MutableState<Boolean>,
    sessionExpired: MutableState<Boolean>,
    driverInfo: MutableState<DriverStatusResponse?>,
    hasProfile: MutableState<Boolean?>,
    loadError: MutableState<String?>,
) {
    // Passes fcmContext as the context argument and hands over the caller's mutex and state
    // holders unchanged, so every result lands in the caller's state. A null token is forwarded
    // without a check.
    refreshDriverStatus(
        statusLoadMutex = statusLoadMutex,
        context = fcmContext,
        token = token,
        statusLoading = statusLoading,
        sessionExpired = sessionExpired,
        driverInfo = driverInfo,
        hasProfile = hasProfile,
        loadError = loadError,
    )
}
