/*
 * Holds location packets sent to the server until a reply claims them. enqueue numbers packets
 * within a random session; receive matches a reply by id and session, or takes the oldest pending
 * packet when the reply names neither.
 */
package ir.pelnenex.taxi

import java.util.UUID

class DriverLocationOutbox {
    private var session = UUID.randomUUID().toString()
    private var nextId = 0L
    private val pending = LinkedHashMap<Long, DriverLocationTransmission>()
    /**
     * Stays true until reset, even after pending drains.
     */
    private var legacyAmbiguous = false

    @Synchronized
    fun reset(): String {
        session = UUID.randomUUID().toString()
        nextId = 0L
        pending.clear()
        legacyAmbiguous = false
        return session
    }

    @Synchronized
    fun enqueue(
        epoch: Long,
        fixNanos: Long,
        now: Long,
        unavailable: Boolean,
    ): DriverLocationTransmission {
        // Too many unanswered packets: drop them and stop matching uncorrelated replies
        if (pending.size >= 32) {
            pending.clear()
            legacyAmbiguous = true
        }
        // Ids restart at 1 after each reset.
        nextId++
        return DriverLocationTransmission(
            nextId,
            session,
            epoch,
            fixNanos,
            now,
            unavailable,
        ).also { pending[it.id] = it }
    }

    @Synchronized
    fun cancel(id: Long, packetSession: String) {
        // Cancels from an older session are ignored, as their ids can repeat.
        if (session == packetSession) pending.remove(id)
    }

    @Synchronized
    fun receive(
        id: Long?,
        replySession: String?,
        ready: Boolean,
        now: Long,
    ): DriverLocationReceipt? {
        val transmission = if (id != null || replySession != null) {
            // A reply naming only one of id and session, or another session, matches nothing.
            if (id == null || replySession != session) return null
            pending.remove(id) ?: return null
        } else {
            if (legacyAmbiguous) return null
            // Insertion order makes this the oldest unanswered packet.
            pending.entries.firstOrNull()?.key?.let { pending.remove(it)!! }
                ?: return null
        }
        return DriverLocationReceipt(
            transmission = transmission,
            ready = ready,
            receivedMillis = now,
            correlated = id != null || replySession != null,
        )
    }
}
