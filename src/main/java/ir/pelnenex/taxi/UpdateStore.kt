/*
 * Keeps the cached version response with its time, and a reminder deadline per version code.
 */
package ir.pelnenex.taxi

interface UpdateStore {
    fun cache(body: AppVersionResponse, at: Long)
    fun cached(): Pair<AppVersionResponse, Long>?
    fun remind(code: Long, until: Long)
    fun remindUntil(code: Long): Long
}
