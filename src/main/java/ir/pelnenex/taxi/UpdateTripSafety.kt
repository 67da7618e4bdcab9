/*
 * Four trip-activity states (unknown, active, receipt, idle) as an enum with no extra data.
 */
package ir.pelnenex.taxi

enum class UpdateTripSafety { UNKNOWN, ACTIVE, RECEIPT, IDLE }
