/*
 * Alert categories; driverStatusProblem returns every one except RECOVERING.
 */
package ir.pelnenex.taxi

enum class DriverStatusKind {
    GPS_OFF,
    PERMISSION,
    NO_FIX,
    OUTSIDE_AREA,
    INTERNET,
    SOCKET,
    SERVER,
    SESSION_EXPIRED,
    RECOVERING
}
