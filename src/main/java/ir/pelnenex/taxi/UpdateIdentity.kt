/*
 * Identifies an installed app build and derives a release download URL from the API base.
 */
package ir.pelnenex.taxi

import java.net.URI

data class UpdateIdentity(
    val tenant: String,
    val role: String,
    val appId: String,
    val installedCode: Long,
    val installedName: String,
    val signerSha256: String,
    val apiBaseUrl: String
) {
    /**
     * Joins tenant, role and appId with a pipe into one key.
     */
    val scopeKey: String get() = "$tenant|$role|$appId"

    fun officialUrl(code: Long): String? = runCatching {
        val uri = URI(apiBaseUrl)
        val host = uri.host ?: return null
        val portIsOfficial = uri.port == -1 || uri.port == 443
        // Any parse error or failed rule gives null. An explicit :443 is kept, so for a driver,
        // code 12 yields path /apk/releases/driver/12/<appId>.apk on that host.
        if (uri.scheme != "https" || host.isBlank() || uri.rawUserInfo != null ||
            !portIsOfficial || uri.rawQuery != null || uri.rawFragment != null ||
            uri.path !in listOf("", "/") ||
            role !in listOf("driver", "passenger") || code < 1L
        ) {
            null
        } else {
            "https://$host${if (uri.port == 443) ":443" else ""}/apk/releases/$role/$code/$appId.apk"
        }
    }.getOrNull()
}
