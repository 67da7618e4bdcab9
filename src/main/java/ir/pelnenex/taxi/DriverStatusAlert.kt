/*
 * Pairs a driver status kind with its location notice and marks which kinds count as immediate.
 */
package ir.pelnenex.taxi

data class DriverStatusAlert(
    val kind: DriverStatusKind,
    val notice: DriverLocationNotice,
) {
    val immediate: Boolean
        get() = when (kind) {
            // Only these four kinds are immediate.
            DriverStatusKind.GPS_OFF,
            DriverStatusKind.PERMISSION,
            DriverStatusKind.OUTSIDE_AREA,
            DriverStatusKind.SESSION_EXPIRED,
            -> true
            else -> false
        }
}
