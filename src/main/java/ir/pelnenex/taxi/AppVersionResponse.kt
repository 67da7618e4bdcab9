/*
 * Holds the release metadata returned by the server, read through the snake_case keys in
 * @SerializedName; every field is nullable and defaults to null, so a key absent from the JSON
 * reads as null.
 */
package ir.pelnenex.taxi

import com.google.gson.annotations.SerializedName

data class AppVersionResponse(
    @SerializedName("release_configured") val configured: Boolean? = null,
    val tenant: String? = null,
    val role: String? = null,
    @SerializedName("application_id") val appId: String? = null,
    @SerializedName("latest_version_code") val latestCode: Long? = null,
    @SerializedName("min_version_code") val minimumCode: Long? = null,
    @SerializedName("latest_version_name") val versionName: String? = null,
    @SerializedName("download_url") val downloadUrl: String? = null,
    val notes: String? = null,
    @SerializedName("apk_sha256") val apkSha256: String? = null,
    @SerializedName("signing_certificate_sha256") val signerSha256: String? = null,
)
