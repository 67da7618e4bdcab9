/*
 * Hands the coordinator's download a trip-safety supplier, a link verifier and a browser opener.
 */
package ir.pelnenex.taxi

import android.content.Context

suspend fun startAppUpdateDownload(
    manager: AppUpdateCoordinator,
    safetyNow: () -> UpdateTripSafety,
    context: Context,
) = manager.download(
    safetyNow,
    AppUpdates::verifyLink,
    { url -> AppUpdates.openBrowser(context, url) }
)
