/*
 * Immutable state of an update check: verified release, check time, progress flags, error text and
 * reminder deadline.
 */
package ir.pelnenex.taxi

data class UpdateSnapshot(
    val update: VerifiedUpdate? = null,
    val checkedAt: Long = 0L,
    val fresh: Boolean = false,
    val checking: Boolean = false,
    val error: String? = null,
    val noRelease: Boolean = false,
    val reminderUntil: Long = 0L,
    val openingDownload: Boolean = false
)
