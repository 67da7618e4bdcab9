/*
 * Checks a one-time login code for a mobile number and role, sending the installation id with it,
 * and reports through shared state. Success passes the token, role and returned mobile to
 * onLoggedIn, failure becomes a message, and loading is cleared afterwards. verifyOtp wraps the
 * same call for callers holding plain values and callbacks.
 */
package ir.pelnenex.taxi

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import java.util.concurrent.CancellationException

import org.json.JSONObject

suspend fun verifyOtpLogin(
    connectionContext: Context,
    mobile: MutableState<String>,
    code: MutableState<String>,
    selectedRole: MutableState<String>,
    onLoggedIn: (String, String, String) -> Unit,
    message: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    try {
        checkLoginConnectivity(connectionContext)
        val response =
            Repositories.session.verifyOtp(
                VerifyOtpBody(
                    mobile.value,
                    code.value,
                    selectedRole.value,
                    InstallationIdentity.id(connectionContext),
                ),
            )
        if (response.isSuccessful) {
            // A successful response with no body calls nothing and leaves message unchanged.
            response.body()?.let { body ->
                onLoggedIn(body.token, selectedRole.value, body.mobile)
            }
        } else {
            message.value =
                try {
                    // Uses the server's "error" field, falling back to the fixed text when the
                    // field is blank or the body is not JSON.
                    JSONObject(response.errorBody()?.string().orEmpty())
                        .optString("error")
                        .ifBlank { "کد اشتباه یا منقضی شده" }
                } catch (_: Exception) {
                    "کد اشتباه یا منقضی شده"
                }
        }
    } catch (exception: Exception) {
        // Cancellation is rethrown so the coroutine stops, and loading is then left untouched.
        if (exception is CancellationException) throw exception
        message.value = loginConnectionMessage(connectionContext, exception)
    }
    loading.value = false
}

/** The cargo login's form of [verifyOtpLogin]: plain values in, the error and loading handed back. */
suspend fun verifyOtp(
    context: Context,
    mobile: String,
    code: String,
    role: String,
    onLoggedIn: (String, String, String) -> Unit,
    onError: (String) -> Unit,
    setLoading: (Boolean) -> Unit,
) {
    val message = mutableStateOf("")
    val loading = mutableStateOf(true)
    verifyOtpLogin(context, mutableStateOf(mobile), mutableStateOf(code), mutableStateOf(role), onLoggedIn, message, loading)
    // Message starts empty, so onError runs only when a failure has set it.
    message.value.takeIf { it.isNotEmpty() }?.let(onError)
    setLoading(loading.value)
}
