/*
 * Bundles the location health with the connection, session and trip flags that driverStatusProblem
 * reads to pick a single driver alert.
 */
package ir.pelnenex.taxi

data class DriverStatusInput(
    val health: DriverLocationHealth,
    val connected: Boolean = false,
    val connecting: Boolean = false,
    val reconnecting: Boolean = false,
    val serverReady: Boolean = false,
    val offline: Boolean = false,
    val profileError: Boolean = false,
    val activeTrip: Boolean = false,
    val serverReportedOutsideArea: Boolean = false,
    val sessionExpired: Boolean = false,
)
