package ir.pelnenex.taxi

import android.content.Context
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Guards trip recovery against replies that predate a local trip change: a reply is applied only
 * when the revision it started under is still current, and a retired trip is never restored.
 */
class DriverTripRecoveryFence {
    var revision = 0L
        private set
    private val retired = mutableSetOf<Int>()

    fun current(generation: Long): Boolean = generation == revision

    fun changed() {
        revision += 1
    }

    fun retire(tripId: Int) {
        retired += tripId
        changed()
    }

    fun mayRestore(tripId: Int): Boolean = tripId !in retired
}

/** The trip whose acceptance was sent and not yet settled, kept per account across restarts. */
object DriverPendingAcceptanceStore {
    private fun prefs(context: Context) = context.getSharedPreferences("driver_pending_acceptance", Context.MODE_PRIVATE)

    fun load(context: Context, token: String): Int? = prefs(context).getInt(token, 0).takeIf { it > 0 }

    fun save(context: Context, token: String, tripId: Int): Boolean = prefs(context).edit().putInt(token, tripId).commit()

    fun clear(context: Context, token: String) {
        prefs(context).edit().remove(token).apply()
    }
}

/** Asks [confirmed] until it reports a status other than [previous]; null when none comes in time. */
suspend fun awaitTripStatusChange(
    previous: String,
    confirmed: suspend () -> String?,
    timeoutMs: Long = 15_000,
    pollMs: Long = 2_000,
): String? = withTimeoutOrNull(timeoutMs) {
    var status = confirmed()
    while (status == null || status == previous) {
        delay(pollMs)
        status = confirmed()
    }
    status
}
