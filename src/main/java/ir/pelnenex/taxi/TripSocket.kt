/*
 * Wraps a recovering WebSocket for one trip, decoding server events into callbacks and sending
 * chat messages. The connection is built at construction but opens only on connect(), and
 * disconnect() closes it. Incoming text is parsed as JSON, dropped unless its trip_id matches,
 * then dispatched by type. Driver locations must pass coordinate, age, source and accuracy checks
 * before two callbacks fire. Socket failures reach onDisconnected, while closes and rejections
 * have their own callbacks.
 */
package ir.pelnenex.taxi

import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.Request

class TripSocket(
    private val token: String,
    private val tripId: Int,
    private val onDriverLocation: (Double, Double, Float?) -> Unit,
    private val onChatMessage: (ChatMessage) -> Unit = {},
    private val onTripStatus: (String) -> Unit = {},
    private val onConnected: () -> Unit = {},
    private val onClosed: () -> Unit = {},
    private val onDisconnected: () -> Unit = {},
    private val onRejected: () -> Unit = {},
    private val onLocationSnapshot: (DriverLocationSnapshot) -> Unit = {},
    private val onLocationUnavailable: () -> Unit = {}
) {
    private val gson = Gson()
    private val connection = RecoveringWebSocket(
        request = Request.Builder()
            .url("${ApiClient.wsBaseUrl}ws/trip/$tripId/")
            .addHeader("Authorization", "Token ${token.removePrefix("Token ").trim()}")
            .addHeader("X-Tenant", "pelnenex-demo")
            .build(),
        onOpen = onConnected,
        onMessage = { text ->
            try {
                val json = gson.fromJson(text, JsonObject::class.java)
                // A missing trip_id yields null, which never equals tripId, so such events are
                // dropped too.
                if (json.get("trip_id")?.asInt != tripId) {
                    return@RecoveringWebSocket
                }
                when (json.get("type")?.asString) {
                    "trip_status" -> {
                        // A trip_status event without a status is ignored.
                        val status = json.get("status")?.asString ?: return@RecoveringWebSocket
                        onTripStatus(status)
                    }
                    "chat_message" -> {
                        // Absent fields fall back to id 0 and empty strings rather than skipping
                        // the message.
                        onChatMessage(
                            ChatMessage(
                                id = json.get("id")?.asInt ?: 0,
                                senderRole = json.get("sender_role")?.asString.orEmpty(),
                                text = json.get("text")?.asString.orEmpty(),
                                createdAt = json.get("created_at")?.asString.orEmpty()
                            )
                        )
                    }
                    "driver_location" -> {
                        val lat = json.get("lat")?.asDouble ?: return@RecoveringWebSocket
                        val lng = json.get("lng")?.asDouble ?: return@RecoveringWebSocket
                        if (!areValidCoordinates(lat, lng)) return@RecoveringWebSocket
                        val heading = json.get("heading")?.takeIf { !it.isJsonNull }?.asFloat
                        // Events without age_seconds are dropped rather than treated as fresh.
                        val ageSeconds = json.get("age_seconds")?.asDouble ?: return@RecoveringWebSocket
                        if (!validLocationAge(ageSeconds)) return@RecoveringWebSocket
                        val source = json.get("source")?.asString ?: "gps"
                        val accuracy = json.get("accuracy")?.takeIf { !it.isJsonNull }?.asFloat
                        // A missing source counts as gps, but a missing or null accuracy always
                        // rejects the fix.
                        if (source != "gps" || accuracy == null || !isUsableAccuracy(accuracy)) {
                            return@RecoveringWebSocket
                        }
                        // The snapshot callback runs before onDriverLocation, and both get the
                        // same filtered values.
                        onLocationSnapshot(
                            DriverLocationSnapshot(
                                lat = lat,
                                lng = lng,
                                heading = heading,
                                source = source,
                                age_seconds = ageSeconds,
                                accuracy = accuracy
                            )
                        )
                        onDriverLocation(lat, lng, heading)
                    }
                    "driver_location_unavailable" -> onLocationUnavailable()
                }
            } catch (e: RuntimeException) {
                // Malformed payloads are ignored.
            }
        },
        onClosed = onClosed,
        onFailure = onDisconnected,
        onRejected = onRejected
    )

    fun connect() {
        connection.connect()
    }

    fun sendMessage(text: String): Boolean {
        val payload = JsonObject().apply {
            addProperty("action", "chat_message")
            addProperty("text", text)
        }
        // The result comes straight from the connection's send.
        return connection.send(gson.toJson(payload))
    }

    fun disconnect() {
        connection.close()
    }
}
