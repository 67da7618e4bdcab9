/*
 * Server reply matched to a sent location packet, with its readiness verdict.
 */
package ir.pelnenex.taxi

data class DriverLocationReceipt(
    val transmission: DriverLocationTransmission,
    val ready: Boolean,
    val receivedMillis: Long,
    val correlated: Boolean,
    val reason: String? = null,
)
