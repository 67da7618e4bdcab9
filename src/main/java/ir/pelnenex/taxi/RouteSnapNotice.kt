/*
 * Maps a driver's trip status to the route leg that matters, and builds a demo-only notice saying
 * how far the drivable route lies from the chosen pin.
 */
package ir.pelnenex.taxi

const val OSM_COPYRIGHT_URL = "https://www.openstreetmap.org/copyright"

/**
 * Both accepted and arrived show the pickup leg; null or any other status hides the notice.
 */
fun driverRouteSnapStage(status: String?) = when (status) {
    "accepted" -> RouteSnapStage.PICKUP
    "started" -> RouteSnapStage.DESTINATION
    "arrived" -> RouteSnapStage.PICKUP
    else -> RouteSnapStage.HIDDEN
}

fun routeSnapNotice(
    source: String,
    distances: List<Double>,
    stage: RouteSnapStage,
    demoMode: Boolean = true
): String? {
    if (!demoMode || source != "osrm" || stage == RouteSnapStage.HIDDEN) return null
    // Preview checks distances at index 0 and 1, while the other stages check only index 1.
    val checks = when (stage) {
        RouteSnapStage.PREVIEW -> listOf(0 to "مبدأ", 1 to "مقصد")
        RouteSnapStage.PICKUP -> listOf(1 to "مبدأ")
        RouteSnapStage.DESTINATION -> listOf(1 to "مقصد")
        RouteSnapStage.HIDDEN -> emptyList()
    }
    val messages = checks.mapNotNull { (index, label) ->
        val meters = distances.getOrNull(index)?.takeIf {
            // Only finite gaps over 30 m are reported, and the cap keeps the rounded value within
            // Int, so 30.0 is dropped while 42.6 prints as 43.
            it.isFinite() && it > 30.0 && it <= Int.MAX_VALUE.toDouble()
        } ?: return@mapNotNull null
        val rounded = kotlin.math.round(meters).toInt()
        "$label: مسیر قابل‌رانندگی ${rounded.toString().toPersianDigits()} متر از پین فاصله دارد"
    }.takeIf { it.isNotEmpty() } ?: return null
    return messages.joinToString("؛ ") + "؛ نقطه\u0654 انتخابی تغییر نکرده است."
}
