/*
 * Checks the pure rules that rank what is wrong with a driver's location and connection. Each case
 * is built so that two or more problems compete and only the higher-ranked one may win.
 */
package ir.pelnenex.taxi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The driver's location and status rules that the driver screens and service rest on. */
class PolicyRulesTest {
    @Test
    fun locationHealthOrder() {
        // Services being off outranks a missing permission, and a missing fix matters only once
        // both are granted.
        assertEquals(DriverLocationHealth.SERVICES_OFF, driverLocationHealth(DriverLocationEnvironment(enabled = false, permitted = false), true))
        assertEquals(DriverLocationHealth.PERMISSION_MISSING, driverLocationHealth(DriverLocationEnvironment(enabled = true, permitted = false), true))
        assertEquals(DriverLocationHealth.NO_FIX, driverLocationHealth(DriverLocationEnvironment(enabled = true, permitted = true), false))
        assertEquals(DriverLocationHealth.READY, driverLocationHealth(DriverLocationEnvironment(enabled = true, permitted = true), true))
        // A fix taken exactly at the invalidation does not count.
        assertFalse(isCurrentDriverFix(fixNanos = 5, nowNanos = 10, invalidatedAtNanos = 5))
    }

    @Test
    fun statusProblemPriority() {
        val ready = DriverLocationHealth.READY
        // An expired session outranks even a missing fix.
        assertEquals(DriverStatusKind.SESSION_EXPIRED, driverStatusProblem(DriverStatusInput(DriverLocationHealth.NO_FIX, sessionExpired = true))!!.kind)
        assertEquals(DriverStatusKind.GPS_OFF, driverStatusProblem(DriverStatusInput(DriverLocationHealth.SERVICES_OFF, offline = true))!!.kind)
        // The server's outside-area verdict counts only on a settled connection.
        assertEquals(DriverStatusKind.OUTSIDE_AREA, driverStatusProblem(DriverStatusInput(ready, connected = true, serverReady = true, serverReportedOutsideArea = true))!!.kind)
        // While reconnecting, the socket problem wins over the server's outside-area verdict.
        assertEquals(DriverStatusKind.SOCKET, driverStatusProblem(DriverStatusInput(ready, connected = true, reconnecting = true, serverReportedOutsideArea = true))!!.kind)
        // Being offline outranks a connection attempt in progress, giving INTERNET rather than
        // SOCKET.
        assertEquals(DriverStatusKind.INTERNET, driverStatusProblem(DriverStatusInput(ready, offline = true, connecting = true))!!.kind)
        // An active trip with no connection at all still reports the socket.
        assertEquals(DriverStatusKind.SOCKET, driverStatusProblem(DriverStatusInput(ready, activeTrip = true))!!.kind)
        // A connection the server has not yet marked ready gives SERVER. There is no problem only
        // once serverReady is set as well.
        assertEquals(DriverStatusKind.SERVER, driverStatusProblem(DriverStatusInput(ready, connected = true))!!.kind)
        assertNull(driverStatusProblem(DriverStatusInput(ready, connected = true, serverReady = true)))
        // An active trip is told it is kept.
        assertTrue(driverStatusProblem(DriverStatusInput(DriverLocationHealth.NO_FIX, activeTrip = true))!!.notice.message.contains("حفظ شده"))
    }

    @Test
    fun demoSessionExpiryNeedsA403WithItsCode() {
        assertTrue(driverDemoSessionExpired(403, """{"code":"demo_session_expired"}"""))
        assertFalse(driverDemoSessionExpired(401, """{"code":"demo_session_expired"}"""))
        // A 403 whose body is not JSON, or that has no body at all, does not count as expiry.
        assertFalse(driverDemoSessionExpired(403, "not json"))
        assertFalse(driverDemoSessionExpired(403, null))
    }
}
