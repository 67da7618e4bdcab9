package ir.pelnenex.taxi

import java.util.Locale
import kotlinx.coroutines.CompletableDeferred

/** What a map marker stands for; MapComponent draws the image "pelnenex-" + the lowercased name. */
enum class PinKind { ORIGIN, DEST, DRIVER, ME, GENERIC }

data class MapPoint(
    val lat: Double,
    val lng: Double,
    val label: String = "",
    val kind: PinKind = PinKind.GENERIC,
    val heading: Float? = null,
    val markerId: String? = null,
)

/** A trip offered to the driver; [deadlineMs] is stamped when the offer is shown. */
data class TripOffer(
    val tripId: Int,
    val fare: Double,
    val originLat: Double,
    val originLng: Double,
    val destLat: Double,
    val destLng: Double,
    val distanceKm: Double = 0.0,
    val originAddress: String = "",
    val destAddress: String = "",
    val passengerName: String = "",
    val paymentMethod: String = "cash",
    val cargo: CargoSpecs? = null,
    val pickupCodeRequired: Boolean = true,
    val source: String = "app",
    val deadlineMs: Long = 0L,
)

/** One location packet sent to the driver socket, kept until the server's receipt matches it. */
data class DriverLocationTransmission(
    val id: Long,
    val session: String,
    val epoch: Long,
    val fixNanos: Long,
    val sentMillis: Long,
    val unavailable: Boolean,
)

fun isCargoApp(): Boolean = BuildConfig.SERVICE_MODE == "cargo"

/** Whole tomans with thousands separators; a negative amount keeps its minus. */
fun toMoney(amount: Number): String = String.format(Locale.US, "%,d", Math.round(amount.toDouble()))
@JvmName("toMoneyOf") fun Number.toMoney(): String = toMoney(this)

fun toPersianDigits(text: String): String = text.map { if (it in '0'..'9') '۰' + (it - '0') else it }.joinToString("")
@JvmName("toPersianDigitsOf") fun String.toPersianDigits(): String = toPersianDigits(this)

/** Null for a missing or blank address, or one that is only coordinates. */
fun readableAddress(address: String?): String? =
    address?.trim()?.takeUnless { it.isEmpty() || Regex("""^-?\d+(\.\d+)?\s*[,،]\s*-?\d+(\.\d+)?$""").matches(it) }
@JvmName("readableAddressOf") fun String?.readableAddress(): String? = readableAddress(this)

fun tripAddressLabel(address: String?): String = readableAddress(address) ?: "آدرس ثبت نشده"
@JvmName("tripAddressLabelOf") fun String?.tripAddressLabel(): String = tripAddressLabel(this)

fun areValidCoordinates(lat: Double, lng: Double): Boolean =
    lat.isFinite() && lng.isFinite() && lat in -90.0..90.0 && lng in -180.0..180.0 && !(lat == 0.0 && lng == 0.0)

/** A fix is usable up to 100 m of reported accuracy. */
fun isUsableAccuracy(accuracy: Float): Boolean = accuracy.isFinite() && accuracy > 0f && accuracy <= 100f
@JvmName("isUsableAccuracyOf") fun Float.isUsableAccuracy(): Boolean = isUsableAccuracy(this)

/** A fix is fresh for 30 s on the elapsed-realtime clock; one from the future is not. */
fun isFreshGpsFix(fixNanos: Long, nowNanos: Long): Boolean = fixNanos > 0 && nowNanos - fixNanos in 0..30_000_000_000L
@JvmName("isFreshGpsFixOf") fun Long.isFreshGpsFix(nowNanos: Long): Boolean = isFreshGpsFix(this, nowNanos)

/** The server's age of a driver fix: usable up to 30 s. */
fun validLocationAge(ageSeconds: Double): Boolean = ageSeconds.isFinite() && ageSeconds in 0.0..30.0

/** A route end must be a valid point inside the service country's bounds. */
fun validRoutePoint(point: MapPoint?): Boolean =
    point != null && areValidCoordinates(point.lat, point.lng) && point.lat in 24.0..40.5 && point.lng in 43.5..64.0

fun isCancelledTrip(status: String): Boolean = status.startsWith("cancelled")
@JvmName("isCancelledTripOf") fun String.isCancelledTrip(): Boolean = isCancelledTrip(this)

fun isTerminalTripStatus(status: String): Boolean = status == "completed" || status == "no_driver" || isCancelledTrip(status)
@JvmName("isTerminalTripStatusOf") fun String.isTerminalTripStatus(): Boolean = isTerminalTripStatus(this)

private val driverStages = listOf("accepted", "arrived", "started", "completed")

/** A driver's trip only moves forward: accepted, arrived, started, completed; a cancel ends any stage. */
fun isForwardDriverStatus(previous: String?, next: String): Boolean {
    if (isCancelledTrip(next)) return previous == null || !isTerminalTripStatus(previous)
    val from = driverStages.indexOf(previous ?: return next in driverStages)
    return driverStages.indexOf(next) > from
}

/** Recovery keeps trying on timeouts, throttling and server errors, not on refusals. */
fun shouldRetryTripRecovery(code: Int): Boolean = code == 408 || code == 429 || code >= 500

/** Merges by message id (socket copies without an id by content), oldest first. */
fun mergeChatMessages(current: List<ChatMessage>, incoming: List<ChatMessage>): List<ChatMessage> =
    (current + incoming).distinctBy { if (it.id > 0) it.id else it }.sortedBy { it.id }

/** The newest unread message from the other side, unless the chat is open or it was dismissed. */
fun latestIncomingTripMessage(
    messages: List<ChatMessage>,
    myRole: String,
    hasUnread: Boolean,
    dismissedId: Int,
    chatOpen: Boolean,
): ChatMessage? = if (!hasUnread || chatOpen) null
else messages.filter { it.senderRole != myRole && it.id > dismissedId }.maxByOrNull { it.id }

/** The text for a failed sign-in answer; the server's own message wins. */
fun registrationLoginError(code: Int, serverMessage: String?): String = serverMessage ?: when (code) {
    400 -> "کد اشتباه یا منقضی شده است."
    403 -> "این حساب اجازه ورود ندارد."
    429 -> "تعداد درخواست‌ها زیاد است؛ کمی بعد دوباره تلاش کنید."
    in 500..599 -> "سرور پاسخ نداد؛ کمی بعد دوباره تلاش کنید."
    else -> "ورود ممکن نشد؛ دوباره تلاش کنید."
}

/** Runs one refresh per key at a time: a caller that finds its key running waits for that run. */
class CoalescingRefresh {
    private val running = HashMap<String, CompletableDeferred<Unit>>()

    suspend fun run(key: String, block: suspend () -> Unit) {
        val mine = CompletableDeferred<Unit>()
        val existing = synchronized(running) { running[key] ?: null.also { running[key] = mine } }
        if (existing != null) return existing.await()
        try {
            block()
        } finally {
            synchronized(running) { running.remove(key) }
            mine.complete(Unit)
        }
    }
}
