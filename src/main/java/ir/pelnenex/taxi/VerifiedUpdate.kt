/*
 * Immutable release record with version and minimum codes, name, download URL, notes, and APK and
 * signer SHA-256 values.
 */
package ir.pelnenex.taxi

data class VerifiedUpdate(
    val code: Long,
    val minimum: Long,
    val name: String,
    val url: String,
    val notes: String,
    val apkSha256: String,
    val signerSha256: String
)
