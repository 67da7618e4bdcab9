/*
 * Builds one process-wide update coordinator from the app's package identity and signing
 * certificate. It also supplies the link probe and browser launch that downloads use. The
 * coordinator fetches metadata through the update service and keeps its state in preferences
 * scoped by the identity's key.
 */
package ir.pelnenex.taxi

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.io.IOException
import java.security.MessageDigest

object AppUpdates {
    @Volatile private var instance: AppUpdateCoordinator? = null

    @Synchronized
    fun manager(context: Context): AppUpdateCoordinator {
        // Later calls return the first coordinator, whatever context they pass.
        instance?.let { return it }
        val appContext = context.applicationContext
        // Any exception while reading package info or hashing leads to the fixed identity below.
        val identity = runCatching {
            val info = appContext.packageManager.getPackageInfo(
                appContext.packageName,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
                else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
            )
            @Suppress("DEPRECATION")
            val signature = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                // With several signers, singleOrNull gives null and the digest stays empty.
                info.signingInfo?.apkContentsSigners?.singleOrNull()
            else
                info.signatures?.singleOrNull()
            // The digest is SHA-256 as two lowercase hex digits per byte, so 32 bytes give 64
            // characters.
            UpdateIdentity(
                "pelnenex-demo",
                "passenger",
                appContext.packageName,
                PackageInfoCompat.getLongVersionCode(info),
                info.versionName.orEmpty(),
                signature?.toByteArray()?.let { bytes ->
                    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 255) }
                }.orEmpty(),
                ApiClient.onThisMachine("https://updates.example/")
            )
        }.getOrElse {
            // Fall back to a fixed identity when package info can't be read.
            UpdateIdentity("pelnenex-demo", "passenger", appContext.packageName, 13, "1.0.12", "", ApiClient.onThisMachine("https://updates.example/"))
        }
        val store = PreferenceUpdateStore(appContext, identity.scopeKey)
        // A failed HTTP status or an empty body becomes an IOException, so the coordinator sees
        // errors as exceptions rather than as null metadata.
        val coordinator = AppUpdateCoordinator(identity, store, {
            val response = ApiClient.updateService.appVersion(identity.installedCode, identity.role, identity.appId)
            if (response.isSuccessful.not()) throw IOException("Update metadata unavailable")
            response.body() ?: throw IOException("Update metadata missing")
        })
        // The coordinator is set while the lock is held, so simultaneous first calls build only
        // one.
        instance = coordinator
        return coordinator
    }

    suspend fun verifyLink(url: String): Boolean = ApiClient.updateHttpClient.probeUpdateApk(url)

    /**
     * NEW_TASK lets this start from a non-activity context.
     */
    fun openBrowser(context: Context, url: String) {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
