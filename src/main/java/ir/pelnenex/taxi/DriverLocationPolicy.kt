package ir.pelnenex.taxi

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

/** Whether the device's location is switched on and this app may read it precisely. */
data class DriverLocationEnvironment(val enabled: Boolean, val permitted: Boolean)

fun readDriverLocationEnvironment(context: Context): DriverLocationEnvironment = DriverLocationEnvironment(
    enabled = LocationManagerCompat.isLocationEnabled(context.getSystemService(LocationManager::class.java)),
    permitted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED,
)

/** What the notice's button opens. */
enum class DriverLocationAction { LOCATION_SETTINGS, APP_PERMISSIONS, RETRY }

data class DriverLocationNotice(val title: String, val message: String, val actionText: String, val action: DriverLocationAction)

/** The driver's ongoing notification text. */
data class DriverConnectionNotice(val title: String, val message: String)

fun driverConnectionNotice(offline: Boolean, connected: Boolean, activeTrip: Boolean, cargo: Boolean): DriverConnectionNotice = when {
    offline -> DriverConnectionNotice("اینترنت گوشی قطع است", "با برگشت اینترنت، اتصال دوباره برقرار می‌شود.")
    !connected -> DriverConnectionNotice("در حال اتصال به سرور", "تا برقراری ارتباط، سفر جدیدی دریافت نمی‌شود.")
    activeTrip -> DriverConnectionNotice(if (cargo) "ارسال بار فعال است" else "سفر فعال است", "برای ادامه، برنامه را باز کنید.")
    else -> DriverConnectionNotice("آنلاین هستید", if (cargo) "آماده دریافت درخواست حمل بار" else "آماده دریافت درخواست سفر")
}

/**
 * In demo mode location is treated as enabled and permitted.
 */
fun effectiveDriverLocationEnvironment(environment: DriverLocationEnvironment, demoMode: Boolean = false): DriverLocationEnvironment =
    if (demoMode) DriverLocationEnvironment(enabled = true, permitted = true) else environment

/**
 * Demo mode fakes the location environment, so it declares the data-sync type.
 */
fun driverForegroundServiceType(demoMode: Boolean = false): Int = if (demoMode) {
    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
} else {
    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
}

/**
 * Only permission is required here. With location services off, the driver can still go online and
 * health reports SERVICES_OFF.
 */
fun driverOnlineStartAllowed(token: String, environment: DriverLocationEnvironment): Boolean =
    token.isNotBlank() && environment.permitted

/**
 * Order matters: services off is reported before a missing permission. OUTSIDE_SERVICE_AREA is
 * never returned here.
 */
fun driverLocationHealth(environment: DriverLocationEnvironment, hasFreshFix: Boolean): DriverLocationHealth = when {
    !environment.enabled -> DriverLocationHealth.SERVICES_OFF
    !environment.permitted -> DriverLocationHealth.PERMISSION_MISSING
    !hasFreshFix -> DriverLocationHealth.NO_FIX
    else -> DriverLocationHealth.READY
}

/**
 * The fix must be strictly newer than the invalidation time, so a fix taken exactly at
 * invalidation is rejected.
 */
fun isCurrentDriverFix(fixNanos: Long, nowNanos: Long, invalidatedAtNanos: Long): Boolean =
    fixNanos > invalidatedAtNanos && isFreshGpsFix(fixNanos, nowNanos)

/**
 * Returns null only when READY and not awaiting the server. An active trip appends a line saying
 * the current trip is kept.
 */
fun driverLocationNotice(health: DriverLocationHealth, awaitingServer: Boolean = false, activeTrip: Boolean = false): DriverLocationNotice? {
    val notice = when (health) {
    DriverLocationHealth.SERVICES_OFF -> DriverLocationNotice("موقعیت مکانی خاموش است", "برای دریافت درخواست‌های سفر، لطفاً موقعیت مکانی گوشی خود را روشن کنید.", "روشن کردن موقعیت مکانی", DriverLocationAction.LOCATION_SETTINGS)
    DriverLocationHealth.PERMISSION_MISSING -> DriverLocationNotice("دسترسی موقعیت مکانی داده نشده است", "برای دریافت درخواست‌های سفر، دسترسی موقعیت مکانی این برنامه را از تنظیمات مجوزها فعال کنید.", "بررسی مجوز موقعیت", DriverLocationAction.APP_PERMISSIONS)
    DriverLocationHealth.NO_FIX -> DriverLocationNotice("موقعیت معتبر و تازه دریافت نشده است", "دریافت سفر جدید تا دریافت موقعیت معتبر متوقف است. در فضای باز قرار بگیرید و دسترسی موقعیت دقیق را بررسی کنید.", "تلاش دوباره", DriverLocationAction.RETRY)
    DriverLocationHealth.OUTSIDE_SERVICE_AREA -> DriverLocationNotice("خارج از محدوده فعالیت", "موقعیت فعلی شما خارج از محدوده خدمات این آژانس است. برای دریافت سفر، وارد محدوده فعالیت شوید.", "بررسی دوباره", DriverLocationAction.RETRY)
    DriverLocationHealth.READY -> if (awaitingServer) DriverLocationNotice("موقعیت هنوز از طرف سرور تأیید نشده است", "دریافت سفر جدید تا تأیید موقعیت توسط سرور متوقف است.", "بررسی دوباره", DriverLocationAction.RETRY) else null
    }
    if (notice == null) return null
    if (!activeTrip) return notice
    return notice.copy(message = "${notice.message}\nسفر فعلی شما حفظ شده است و خودکار لغو نمی‌شود.")
}

/**
 * An active trip blocks new offers even when everything else is ready.
 */
fun driverCanReceiveOffers(connected: Boolean, health: DriverLocationHealth, serverReady: Boolean, activeTrip: Boolean): Boolean =
    connected && health == DriverLocationHealth.READY && serverReady && !activeTrip

/**
 * With no service state yet, location enabled and permitted is enough.
 */
fun driverMayShowOfferPush(environment: DriverLocationEnvironment, state: DriverServiceState?): Boolean =
    environment.enabled && environment.permitted && (state == null || state.canReceiveOffers)

fun driverAvailabilityNotification(
    offline: Boolean,
    connected: Boolean,
    health: DriverLocationHealth,
    serverReady: Boolean,
    activeTrip: Boolean,
    cargo: Boolean,
): DriverConnectionNotice {
    // Awaiting the server only counts while connected.
    val location = driverLocationNotice(health, awaitingServer = connected && !serverReady, activeTrip = activeTrip)
    // Offline or disconnected notices take priority over any location notice.
    return if (offline || !connected || location == null) driverConnectionNotice(offline, connected, activeTrip, cargo)
    else DriverConnectionNotice(location.title, location.message)
}

/** How long an accepted fix stands before location is looked at again. */
const val driverLocationFreshForMs = 30_000L

/** The point shown for the driver: a manual correction wins over the GPS fix. */
fun effectiveDriverPoint(manual: MapPoint?, gps: MapPoint?): MapPoint? = manual ?: gps

/**
 * The point the driver works from. A manual correction only corrects a live fix, so without one
 * (or with location off) there is none.
 */
fun operationalDriverPoint(manual: MapPoint?, gps: MapPoint?, locationEnabled: Boolean): MapPoint? =
    if (!locationEnabled || gps == null) null else manual ?: gps

/** The point sent to the server; the manual correction is left out where it isn't allowed. */
fun dispatchDriverPoint(manual: MapPoint?, gps: MapPoint?, locationEnabled: Boolean, manualAllowed: Boolean): MapPoint? =
    operationalDriverPoint(manual?.takeIf { manualAllowed }, gps, locationEnabled)

object DriverLocationTiming {
    /** A one-off fix is asked for when the cached one is missing or over 15 s old, at most every 10 s. */
    fun needsFreshRequest(nowElapsedMillis: Long, cachedFixMillis: Long?, lastRequestMillis: Long?): Boolean =
        (cachedFixMillis == null || nowElapsedMillis - cachedFixMillis > 15_000) &&
            (lastRequestMillis == null || nowElapsedMillis - lastRequestMillis >= 10_000)
}

/** The driver's manual location correction, kept per account. */
object DriverLocationStore {
    private fun prefs(context: Context) = context.getSharedPreferences("driver_manual_location", Context.MODE_PRIVATE)

    fun load(context: Context, token: String): MapPoint? {
        val (lat, lng) = prefs(context).getString(token, null)?.split(',')?.map { it.toDouble() } ?: return null
        return MapPoint(lat, lng, "موقعیت اصلاح‌شده", PinKind.DRIVER)
    }

    fun save(context: Context, token: String, point: MapPoint?) {
        prefs(context).edit().apply {
            if (point == null) remove(token) else putString(token, "${point.lat},${point.lng}")
        }.apply()
    }
}

/**
 * The server's word that a location of the current session and epoch made the driver dispatchable.
 * It holds only while that packet's fix is current; a not-ready receipt withdraws it.
 */
class DriverServerLocationProof {
    private var session: String? = null
    private var proven: DriverLocationTransmission? = null
    var receivedMillis: Long? = null
        private set
    var lastDecision = "none"
        private set

    fun reset(session: String) {
        this.session = session
        clear()
    }

    fun clear() {
        proven = null
    }

    /** True when the receipt belongs to this session and epoch and so was applied. */
    fun receive(receipt: DriverLocationReceipt, epoch: Long, nowNanos: Long, invalidatedAtNanos: Long): Boolean {
        val packet = receipt.transmission
        lastDecision = when {
            packet.session != session -> "other_session"
            packet.epoch != epoch -> "old_epoch"
            !receipt.ready || packet.unavailable -> "not_ready"
            !isCurrentDriverFix(packet.fixNanos, nowNanos, invalidatedAtNanos) -> "stale_fix"
            else -> "ready"
        }
        if (lastDecision == "other_session" || lastDecision == "old_epoch") return false
        proven = packet.takeIf { lastDecision == "ready" }
        receivedMillis = receipt.receivedMillis
        return true
    }

    fun fresh(epoch: Long, nowNanos: Long, invalidatedAtNanos: Long): Boolean {
        val packet = proven ?: return false
        return packet.epoch == epoch && isCurrentDriverFix(packet.fixNanos, nowNanos, invalidatedAtNanos)
    }
}
