/*
 * Wraps an OkHttp WebSocket so that it reconnects after each drop. All state is guarded by the
 * instance's own lock, and user callbacks run outside it. Each connection gets a fresh Listener,
 * and events from a socket that is no longer current are ignored by an identity check. connect
 * starts the first attempt. Each close or failure goes through ended, which either stops for good
 * on a refusal or schedules start on a shared daemon thread.
 */
package ir.pelnenex.taxi

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * A WebSocket that reconnects by itself with a growing delay (1 s doubling up to 30 s) until
 * [close]. A refusal of the session (an HTTP 4xx at the handshake, or a close code 4000-4999 from
 * the server) ends it for good: [onRejected] and [onPermanentFailure] with that code.
 */
class RecoveringWebSocket(
    private val request: Request,
    private val onOpen: () -> Unit = {},
    private val onMessage: (String) -> Unit = {},
    private val onClosed: () -> Unit = {},
    private val onReconnecting: () -> Unit = {},
    private val onFailure: () -> Unit = {},
    private val onRejected: () -> Unit = {},
    private val onPermanentFailure: (Int) -> Unit = {},
) {
    // The socket of the current attempt. It is compared by identity to drop events from replaced
    // sockets.
    private var socket: WebSocket? = null
    private var open = false
    // Starts out true, so only connect begins the work, and close sets it back.
    private var stopped = true
    // The count of drops since the last open, which sets the backoff.
    private var attempt = 0
    private var retry: ScheduledFuture<*>? = null

    @Synchronized
    fun connect() {
        // A second connect while running does nothing.
        if (!stopped) return
        stopped = false
        attempt = 0
        start()
    }

    @Synchronized
    private fun start() {
        retry = null
        socket = client.newWebSocket(request, Listener())
    }

    /** Connects now instead of waiting out the backoff; false when closed or already connected. */
    @Synchronized
    fun retryNow(): Boolean {
        if (stopped || open) return false
        retry?.cancel(false)
        socket?.cancel()
        attempt = 0
        start()
        return true
    }

    @Synchronized
    fun close() {
        stopped = true
        retry?.cancel(false)
        retry = null
        socket?.close(1000, null)
        socket = null
        open = false
    }

    /** Queues [text]; false when no connection is open. */
    fun send(text: String): Boolean = sendPrepared { text }

    /** Builds the frame only when a connection is open to take it. */
    @Synchronized
    fun sendPrepared(build: () -> String): Boolean {
        // build runs under the lock and only when a connection is open, so no frame is built that
        // would be dropped.
        val current = socket?.takeIf { open } ?: return false
        return current.send(build())
    }

    private inner class Listener : WebSocketListener() {
        private fun current(webSocket: WebSocket) = synchronized(this@RecoveringWebSocket) { webSocket === socket && !stopped }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@RecoveringWebSocket) {
                if (webSocket !== socket || stopped) return
                open = true
                attempt = 0
            }
            onOpen()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (current(webSocket)) onMessage(text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Echoing the server's close code completes the closing handshake.
            webSocket.close(code, null)
            ended(webSocket, code.takeIf { it in 4000..4999 }, failed = false)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            ended(webSocket, response?.code?.takeIf { it in 400..499 }, failed = true)
        }
    }

    // Each socket passes here at most once, because the first call clears socket and later calls
    // fail the identity check.
    private fun ended(webSocket: WebSocket, refusal: Int?, failed: Boolean) {
        val wasOpen: Boolean
        synchronized(this) {
            if (webSocket !== socket || stopped) return
            wasOpen = open
            open = false
            socket = null
            if (refusal != null) stopped = true
        }
        // onClosed fires only for a connection that had opened. A failed handshake gives only
        // onFailure.
        if (wasOpen) onClosed()
        if (failed) onFailure()
        if (refusal != null) {
            onRejected()
            onPermanentFailure(refusal)
            return
        }
        onReconnecting()
        synchronized(this) {
            if (stopped) return
            // The attempt count is capped at 5 for the shift, so the delays are 1, 2, 4, 8 and 16
            // s, and the 32 s for attempt 5 or later is cut to 30 s.
            val delay = minOf(30_000L, 1_000L shl minOf(attempt, 5))
            attempt++
            retry = scheduler.schedule({ synchronized(this) { if (!stopped && socket == null) start() } }, delay, TimeUnit.MILLISECONDS)
        }
    }

    private companion object {
        /**
         * One client and one retry thread serve every instance. The 20 s pings bring a silent dead
         * connection to onFailure.
         */
        val client: OkHttpClient = OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build()
        val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "socket-retry").apply { isDaemon = true } }
    }
}
