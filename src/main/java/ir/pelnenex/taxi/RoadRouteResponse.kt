package ir.pelnenex.taxi

/** پاسخ مسیر جاده‌ای؛ نقاط مسیر در `points`. */
data class RoadRouteResponse(
    val points: List<List<Double>> = emptyList(),
    val source: String = "",
    val message: String = "",
    /** فاصلهٔ تقریبی نقطهٔ اصلی تا آغاز و پایان مسیر روی جاده (متر). */
    val snap_distances_m: List<Double> = emptyList(),
    val attribution: String = "",
)
