package ir.pelnenex.taxi

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex

/** وضعیت راننده را دوباره بارگذاری می‌کند. */
private suspend fun DriverHomeRefreshJob9(
    statusLoadMutex: Mutex,
    fcmContext: Context,
    token: String?,
    statusLoading: MutableState<Boolean>,
    sessionExpired: MutableState<Boolean>,
    driverInfo: MutableState<DriverStatusResponse?>,
    hasProfile: MutableState<Boolean?>,
    loadError: MutableState<String?>,
) {
    // Forwards the caller's mutex, fcmContext and state holders unchanged, so results appear in
    // the caller's state. The token is not checked here, even when null.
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
