/*
 * Sends the device's push token to the server after login and tracks the outcome as a
 * PushRegistrationState. The state is kept in memory and, on success, also as a stored marker of
 * the session the token was sent for. registrationStatus trusts the stored marker first, and
 * clearPending wipes both when the session ends.
 */
package ir.pelnenex.taxi

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

enum class PushRegistrationState { UNKNOWN, PENDING, REGISTERED, UNAVAILABLE }

/** Registers this install's push token with the server for the signed-in session. */
object FcmTokenSync {
    private val state = MutableStateFlow(PushRegistrationState.UNKNOWN)
    val registration: StateFlow<PushRegistrationState> = state
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences("push", Context.MODE_PRIVATE)

    fun onLoggedIn(context: Context, token: String) {
        val app = context.applicationContext
        // PENDING is set before the token fetch, which completes later on its own listener.
        state.value = PushRegistrationState.PENDING
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            val pushToken = task.takeIf { it.isSuccessful }?.result
            if (pushToken == null) {
                state.value = PushRegistrationState.UNAVAILABLE
                return@addOnCompleteListener
            }
            scope.launch {
                // Any exception counts as not sent, and a failed send leaves the state UNKNOWN
                // rather than UNAVAILABLE.
                val sent = runCatching { ApiClient.service.updateFcmToken(token.authorization(), FcmTokenBody(pushToken)).isSuccessful }.getOrDefault(false)
                if (sent) prefs(app).edit().putString("registered", token.authorization()).apply()
                state.value = if (sent) PushRegistrationState.REGISTERED else PushRegistrationState.UNKNOWN
            }
        }
    }

    /** REGISTERED once the token was sent for the stored session; otherwise what is under way. */
    fun registrationStatus(context: Context): PushRegistrationState {
        val session = SessionStore.loadToken(context)?.authorization()
        // The stored marker must match the current session. After a login with a different token
        // it no longer matches, and an in-memory REGISTERED then reads as UNKNOWN.
        return if (session != null && prefs(context).getString("registered", null) == session) PushRegistrationState.REGISTERED
        else state.value.takeIf { it == PushRegistrationState.PENDING || it == PushRegistrationState.UNAVAILABLE } ?: PushRegistrationState.UNKNOWN
    }

    /** Forgets the registration when the session ends. */
    fun clearPending(context: Context) {
        prefs(context).edit().clear().apply()
        state.value = PushRegistrationState.UNKNOWN
    }
}
