/*
 * Exercises the network layer on the plain JVM against Loopback.server, whose dispatcher each test
 * replaces through serve with a scripted answer while every request is recorded. The first test
 * checks that raw and prefixed tokens give the same Authorization header and that SessionEvents
 * emits once per refused header; the second feeds TripSocket a series of location messages and
 * then a refusing close; the third runs DriverSocket through correlated location receipts, a
 * dropped connection that it rejoins, and a refused reconnect. Waits poll real time, since no
 * Compose clock is involved.
 */
package ir.pelnenex.taxi

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Plain JVM: the sockets and the API client run here against a scripted loopback server. */
class DataLayerTest {
    /**
     * The server is shared across tests; only its dispatcher changes, and the requests list
     * belongs to this test instance.
     */
    private val server = Loopback.server
    private val requests = CopyOnWriteArrayList<RecordedRequest>()

    private fun serve(answer: (RecordedRequest) -> MockResponse) {
        server.dispatcher = object : Dispatcher() {
            // The request is recorded only after answer returns, so an assertion that throws
            // inside answer leaves that request unrecorded.
            override fun dispatch(request: RecordedRequest) = answer(request).also { requests += request }
        }
    }

    /**
     * Polls every 20 ms for up to 10 s of wall time, then fails with "timed out"; inside it, check
     * resolves to the library function because the parameter takes no arguments.
     */
    private fun eventually(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * SessionEvents keeps refused headers in a process-wide set, so without clearing it a header
     * refused in an earlier test would emit nothing here.
     */
    @Before
    fun reset() = SessionEvents.reset()

    @Test
    fun refusedTokenSignsOutOncePerToken() = runBlocking {
        serve { MockResponse().setResponseCode(401) }
        val events = CopyOnWriteArrayList<String>()
        // UNDISPATCHED runs the collector up to its first suspension at once, so it is subscribed
        // before any request; the shared flow keeps no replay, and an event emitted before
        // subscribing would be missed.
        val collector = launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) { SessionEvents.invalidToken.collect { events += it } }
        val first = Repositories.profiles.getProfile("abc")
        // The prefixed token produces the same header as the raw one, so this second 401 must not
        // add a second event.
        Repositories.profiles.getProfile("Token abc")
        assertEquals(401, first.code())
        // The raw and the prefixed token go out as the same header, with the tenant.
        assertEquals(listOf("Token abc", "Token abc"), requests.map { it.getHeader("Authorization") })
        assertEquals("pelnenex-demo", requests[0].getHeader("X-Tenant"))
        withTimeout(5_000) { eventually { events.size == 1 } }
        // Clearing the set, as a new sign-in would, lets the same header sign out again: the third
        // refusal brings the event count to 2.
        SessionEvents.reset()
        Repositories.profiles.getProfile("abc")
        withTimeout(5_000) { eventually { events.size == 2 } }
        assertEquals(listOf("Token abc", "Token abc"), events)
        collector.cancel()
    }

    @Test
    fun tripSocketPassesOnlyFreshAccurateFixesAndStopsWhenRefused() {
        val sockets = CopyOnWriteArrayList<WebSocket>()
        serve { request ->
            assertEquals("/ws/trip/7/", request.path)
            MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    sockets += webSocket
                    // Of these five messages only the fourth should pass: the first is 40 s old,
                    // the second reports 500 m accuracy, the third belongs to trip 8; the
                    // unavailable message comes last and tells the test when all have been
                    // handled.
                    webSocket.send("""{"type":"driver_location","trip_id":7,"lat":35.7,"lng":51.4,"age_seconds":40,"source":"gps","accuracy":8}""")
                    webSocket.send("""{"type":"driver_location","trip_id":7,"lat":35.7,"lng":51.4,"age_seconds":2,"source":"gps","accuracy":500}""")
                    webSocket.send("""{"type":"driver_location","trip_id":8,"lat":35.7,"lng":51.4,"age_seconds":2,"source":"gps","accuracy":8}""")
                    webSocket.send("""{"type":"driver_location","trip_id":7,"lat":35.71,"lng":51.41,"age_seconds":2,"source":"gps","accuracy":8,"heading":90}""")
                    webSocket.send("""{"type":"driver_location_unavailable","trip_id":7}""")
                }
            })
        }
        val fixes = CopyOnWriteArrayList<DriverLocationSnapshot>()
        var unavailable = 0
        var rejected = 0
        val socket = TripSocket("abc", 7, { _, _, _ -> }, onLocationSnapshot = { fixes += it },
            onLocationUnavailable = { unavailable++ }, onRejected = { rejected++ })
        socket.connect()
        eventually { unavailable == 1 }
        // The kept snapshot carries position, heading, source, age and accuracy: 35.71, 51.41,
        // 90°, gps, 2.0 s, 8 m.
        assertEquals(listOf(DriverLocationSnapshot(35.71, 51.41, 90f, "gps", 2.0, 8f)), fixes)
        // Close code 4401 is the refusal here; onRejected must fire once, and the 1.5 s sleep
        // gives any reconnect time to open a second socket, which must not happen.
        sockets.single().close(4401, "token")
        eventually { rejected == 1 }
        Thread.sleep(1_500)
        assertEquals("a refused socket does not come back", 1, sockets.size)
        socket.disconnect()
    }

    @Test
    fun driverSocketReconnectsAndMatchesLocationReceipts() {
        val sockets = CopyOnWriteArrayList<WebSocket>()
        val received = CopyOnWriteArrayList<String>()
        // Flipped before the second drop so the reconnect attempt gets 401 instead of an upgrade.
        var refuse = false
        serve { request ->
            assertEquals("Token abc", request.getHeader("Authorization"))
            if (refuse) MockResponse().setResponseCode(401)
            else MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { sockets += webSocket }
                // Answers go_online with an online status and echoes a location's client id and
                // session back in a dispatch-ready receipt, which the client must match to what it
                // sent.
                override fun onMessage(webSocket: WebSocket, text: String) {
                    received += text
                    val json = com.google.gson.JsonParser.parseString(text).asJsonObject
                    when (json["action"].asString) {
                        "go_online" -> webSocket.send("""{"type":"status","online":true}""")
                        "location" -> webSocket.send(
                            """{"type":"location_status","dispatch_ready":true,"client_location_id":${json["client_location_id"]},"client_location_session":${json["client_location_session"]}}"""
                        )
                    }
                }
            })
        }
        val online = CopyOnWriteArrayList<Boolean>()
        val receipts = CopyOnWriteArrayList<DriverLocationReceipt>()
        val rejections = CopyOnWriteArrayList<String>()
        // dispatchOnUi runs callbacks inline on the socket's thread and monotonicMillis is fixed
        // at 1,000 ms; the callbacks only append to the thread-safe lists the test polls.
        val socket = DriverSocket(
            "Token abc", {}, { _, _ -> }, { online += it }, {},
            onOnlineRejected = { rejections += it },
            dispatchOnUi = { it() },
            onLocationReceipt = { receipts += it },
            monotonicMillis = { 1_000L },
        )
        socket.connect()
        eventually { online == listOf(true) }
        // Epoch 3 passed here must come back in the matched receipt's transmission.
        assertTrue(socket.sendLocation(35.7, 51.4, accuracy = 5f, fixNanos = 9, locationEpoch = 3))
        eventually { receipts.size == 1 }
        assertTrue(receipts[0].ready && receipts[0].correlated)
        assertEquals(3L, receipts[0].transmission.epoch)

        // The server drops the connection: the socket reports it and comes back by itself.
        sockets[0].close(1011, "restart")
        // online must read true, false, true: the drop is reported, then a second connection opens
        // and sends go_online again, counted below.
        eventually { sockets.size == 2 && online == listOf(true, false, true) }
        assertEquals(2, received.count { it.contains("go_online") })

        // A refused session stops for good with the sign-in message.
        refuse = true
        sockets[1].close(1011, "restart")
        // After the refused reconnect the rejection message must start with the sign-in text.
        eventually { rejections.size == 1 }
        assertTrue(rejections[0].startsWith("ورود شما معتبر نیست"))
        socket.shutdown()
    }
}
