package ir.pelnenex.taxi

/**
 * Empty points can be a finished result, not only a missing one.
 */
data class RoadRouteUi(
    val points: List<MapPoint> = emptyList(),
    val message: String? = null,
    val loading: Boolean = false,
    val source: String = "",
    /** فاصلهٔ تقریبی نقاط وارد شدهٔ کاربر تا گره‌های ابتدا/انتهای مسیر روی جاده (متر). */
    val snapDistancesM: List<Double> = emptyList(),
)
