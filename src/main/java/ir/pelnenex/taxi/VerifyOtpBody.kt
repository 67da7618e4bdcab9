/*
 * Request payload with mobile, code and role; device_id defaults to null and app_id to a fixed
 * application id.
 */
package ir.pelnenex.taxi

data class VerifyOtpBody(
    val mobile: String,
    val code: String,
    val role: String,
    val device_id: String? = null,
    val app_id: String = "ir.pelnenex.taktaxi.passenger"
)
