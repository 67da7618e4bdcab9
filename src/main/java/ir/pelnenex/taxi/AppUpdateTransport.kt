/*
 * Sends a HEAD request to an update APK URL and suspends until OkHttp's callback reports whether
 * the server answers 200 with an APK or octet-stream content type.
 */
package ir.pelnenex.taxi

import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal suspend fun OkHttpClient.probeUpdateApk(url: String): Boolean =
    suspendCancellableCoroutine { cont ->
        val call = newCall(Request.Builder().url(url).head().build())
        // Cancelling the coroutine cancels the in-flight request.
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            // Network errors yield false rather than an exception.
            override fun onFailure(call: Call, e: IOException) { if (cont.isActive) cont.resume(false) }
            override fun onResponse(call: Call, response: Response) {
                response.use { it ->
                    val type = it.header("Content-Type").orEmpty().substringBefore(';').trim()
                    // Parameters such as charset are cut off at ';' before comparing.
                    val ok = it.code == 200 && setOf("application/vnd.android.package-archive", "application/octet-stream").contains(type)
                    if (cont.isActive) cont.resume(ok)
                }
            }
        })
    }
