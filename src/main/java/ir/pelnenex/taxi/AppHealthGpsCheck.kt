package ir.pelnenex.taxi

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Sets gpsStatus and gpsMessage in place and always leaves one of OK or WARNING; coroutine
 * cancellation is rethrown, not reported as a result.
 */
@SuppressLint("MissingPermission")
private suspend fun checkGpsFix(
    fineLocationGranted: Boolean,
    coarseLocationGranted: Boolean,
    locationServiceEnabled: Boolean,
    mockPoint: MapPoint?,
    gpsStatus: MutableState<HealthStatus>,
    gpsMessage: MutableState<String>,
    context: Context
) {
    // Either fine or coarse permission is enough to try for a fix.
    val permissionGranted = fineLocationGranted || coarseLocationGranted
    if (!permissionGranted) {
        gpsStatus.value = HealthStatus.WARNING
        gpsMessage.value = "برای سفر واقعی، مجوز موقعیت گوشی لازم است؛ پین دستی جایگزین GPS نمی‌شود."
        return
    }
    if (!locationServiceEnabled) {
        gpsStatus.value = HealthStatus.WARNING
        gpsMessage.value = "GPS گوشی خاموش است؛ پین دستی برای تخصیص سفر معتبر نیست."
        return
    }
    if (!fineLocationGranted && !coarseLocationGranted) {
        gpsStatus.value = HealthStatus.WARNING
        gpsMessage.value = "برای دریافت موقعیت، مجوز برنامه را فعال کنید."
        return
    }
    if (!locationServiceEnabled) {
        gpsStatus.value = HealthStatus.WARNING
        gpsMessage.value = "موقعیت مکانی گوشی خاموش است."
        return
    }
    val fix: Location? = try {
        // Waits at most 8 seconds; a timeout gives null, which counts as an invalid fix rather
        // than an error.
        withTimeoutOrNull(8_000L) { requestFreshFix(context) }
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the caller is not shown as a failed check.
        throw e
    } catch (e: Exception) {
        gpsStatus.value = HealthStatus.WARNING
        gpsMessage.value = "بررسی موقعیت انجام نشد؛ دوباره تلاش کنید."
        return
    }
    try {
        // A fix counts only if it has accuracy, that accuracy is usable, the coordinates are valid
        // and its timestamp is fresh on the elapsed-realtime clock.
        val valid = fix != null && fix.hasAccuracy() && fix.accuracy.isUsableAccuracy() &&
            areValidCoordinates(fix.latitude, fix.longitude) &&
            fix.elapsedRealtimeNanos.isFreshGpsFix(SystemClock.elapsedRealtimeNanos())
        gpsStatus.value = if (valid) HealthStatus.OK else HealthStatus.WARNING
        gpsMessage.value =
            if (valid) {
                // A manual pin never stands in for GPS; with a valid fix it is only noted as
                // display-only.
                if (mockPoint != null) {
                    "GPS واقعی معتبر است؛ پین انتخابی فقط نمایشی است."
                } else {
                    "موقعیت تازه با دقت قابل قبول از گوشی دریافت شد."
                }
            } else {
                "GPS معتبر دریافت نشد؛ در محیط باز موقعیت گوشی را بررسی کنید."
            }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        gpsStatus.value = HealthStatus.WARNING
        gpsMessage.value = "بررسی موقعیت انجام نشد؛ دوباره تلاش کنید."
    }
}
