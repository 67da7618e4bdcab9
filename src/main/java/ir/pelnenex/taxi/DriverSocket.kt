/*
 * Turns a driver's self-reconnecting WebSocket into typed callbacks and outgoing JSON actions.
 * Each open or close of the connection increments deliveryEpoch and resets the location outbox, so
 * dispatch drops any callback queued under an earlier connection. On every open the socket sends
 * go_online and then joins the remembered trip again. Location sends are registered in the outbox
 * before they go out and cancelled if sending fails, and location_status replies are matched back
 * to them by id and session. connect starts the connection, and disconnect marks the instance
 * disposed so no later callback runs.
 */
package ir.pelnenex.taxi

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.Request

/**
 * If dispatchOnUi is null, callbacks are posted to the main looper. monotonicMillis is the clock
 * for outbox timestamps and defaults to elapsedRealtime.
 */
class DriverSocket(
    private val token: String,
    private val onTripOffer: (TripOffer) -> Unit,
    private val onOfferResult: (Boolean, Int) -> Unit,
    private val onConnectionChange: (Boolean) -> Unit,
    private val onTripCancelled: () -> Unit,
    private val onOfferRemoved: (Int) -> Unit = {},
    private val onOnlineRejected: (String) -> Unit = {},
    private val onActionError: (String, String) -> Unit = { _, _ -> },
    private val onChatMessage: (ChatMessage) -> Unit = {},
    private val onPaymentMethodChanged: (String) -> Unit = {},
    private val onReconnecting: () -> Unit = {},
    private val onTripStatus: (Int, String) -> Unit = { _, _ -> },
    private val socketUrl: String = ApiClient.wsBaseUrl + "ws/driver/",
    private val dispatchOnUi: ((() -> Unit) -> Unit)? = null,
    private val onLocationStatus: (Boolean) -> Unit = {},
    private val onLocationReceipt: (DriverLocationReceipt) -> Unit = {},
    private val onLocationSession: (String) -> Unit = {},
    private val monotonicMillis: () -> Long = { SystemClock.elapsedRealtime() }
) {
    private val gson = Gson()
    // Built lazily, so a Handler is created only when dispatchOnUi is absent and something is
    // dispatched.
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val locationOutbox = DriverLocationOutbox()
    @Volatile private var disposed = false
    @Volatile private var deliveryEpoch = 0L
    @Volatile private var joinedTripId: Int? = null
    // Holds the deliveryEpoch in which join_trip for joinedTripId was sent, so joinTrip skips
    // duplicates on the same connection but sends again after a reconnect.
    @Volatile private var joinedTripEpoch: Long? = null
    // At most one accept_offer is in flight at a time; only an offer_result for this id is
    // reported.
    private var pendingOfferId: Int? = null

    // The token's leading "Token " is removed before the prefix is added, so "abc" and "Token abc"
    // both yield the header "Token abc".
    private val connection = RecoveringWebSocket(
        request = Request.Builder()
            .url(socketUrl)
            .addHeader("Authorization", "Token ${token.removePrefix("Token ").trim()}")
            .addHeader("X-Tenant", "pelnenex-demo")
            .build(),
        onOpen = {
            deliveryEpoch++
            val sessionId = locationOutbox.reset()
            dispatch { onLocationSession(sessionId) }
            val goOnline = JsonObject().apply { addProperty("action", "go_online") }
            sendAction(goOnline)
            joinedTripId?.let { joinTrip(it) }
        },
        onMessage = { text ->
            dispatch {
                // Malformed JSON and failed element conversions, such as asInt on a missing field,
                // throw RuntimeExceptions. They are caught here so that one bad message is skipped
                // instead of crashing the dispatch thread.
                try {
                    handleMessage(text)
                } catch (_: RuntimeException) {
                    Log.w("DriverSocket", "Invalid socket message ignored")
                }
            }
        },
        onClosed = {
            deliveryEpoch++
            val sessionId = locationOutbox.reset()
            dispatch {
                onLocationSession(sessionId)
                onConnectionChange(false)
            }
        },
        onReconnecting = { dispatch { onReconnecting() } },
        onPermanentFailure = { code ->
            dispatch {
                // Codes 401, 4001 and 4401 get the invalid-login message, and any other code gets
                // the generic rejection message.
                onOnlineRejected(
                    if (code == 401 || code == 4001 || code == 4401)
                        "ورود شما معتبر نیست؛ از حساب خارج شوید و دوباره وارد شوید."
                    else
                        "اتصال راننده پذیرفته نشد. دسترسی حساب به این دفتر یا تنظیمات ارتباط باید بررسی شود."
                )
            }
        }
    )

    fun connect() = connection.connect()

    fun retryAfterNetworkReturn(): Boolean = connection.retryNow()

    // Callbacks queued before a reconnect or after disposal are dropped.
    private fun dispatch(action: () -> Unit) {
        // The epoch is captured when the action is queued. For example, if it is captured as 3 and
        // a reconnect raises deliveryEpoch to 4 before the action runs, the action is skipped.
        val epoch = deliveryEpoch
        val result = {
            if (!disposed && deliveryEpoch == epoch) action()
        }
        dispatchOnUi?.invoke(result) ?: mainHandler.post { result() }
    }

    private fun handleMessage(text: String) {
        val json = gson.fromJson(text, JsonObject::class.java)
        // Messages with a missing or unrecognised type fall through and are ignored.
        when (json.get("type")?.asString) {
            "trip_offer" -> {
                // trip_id is required, and a missing one throws and is caught by the onMessage
                // handler. Other fields default: coordinates and fare to 0.0, payment to "cash",
                // pickup code required to true, and source to "app".
                val tripId = json.get("trip_id").asInt
                val fare = json.get("fare")?.asDouble ?: 0.0
                val origin = json.getAsJsonObject("origin")
                val dest = json.getAsJsonObject("dest")
                val originLat = origin?.get("lat")?.asDouble ?: 0.0
                val originLng = origin?.get("lng")?.asDouble ?: 0.0
                val destLat = dest?.get("lat")?.asDouble ?: 0.0
                val destLng = dest?.get("lng")?.asDouble ?: 0.0
                val distanceKm = json.get("distance_km")?.asDouble ?: 0.0
                onTripOffer(TripOffer(
                    tripId = tripId,
                    fare = fare,
                    originLat = originLat, originLng = originLng,
                    destLat = destLat, destLng = destLng,
                    distanceKm = distanceKm,
                    originAddress = json.get("origin_address")?.asString ?: "",
                    destAddress = json.get("dest_address")?.asString ?: "",
                    passengerName = json.get("passenger_name")?.asString ?: "",
                    paymentMethod = json.get("payment_method")?.asString ?: "cash",
                    cargo = json.get("cargo")?.takeIf { !it.isJsonNull }?.let { gson.fromJson(it, CargoSpecs::class.java) },
                    pickupCodeRequired = json.get("pickup_code_required")?.takeIf { !it.isJsonNull }?.asBoolean ?: true,
                    source = json.get("source")?.takeIf { !it.isJsonNull }?.asString ?: "app"
                ))
            }
            "offer_result" -> {
                val accepted = json.get("accepted")?.asBoolean ?: false
                val tripId = json.get("trip_id")?.asInt ?: -1
                val pendingId = pendingOfferId
                // Results for any trip other than the pending one are dropped silently.
                if (pendingId != null && tripId == pendingId) {
                    pendingOfferId = null
                    if (accepted) {
                        // An accepted result sets joinedTripId only when no trip is joined yet,
                        // and a different joined trip is kept. No join_trip is sent here.
                        joinedTripId?.let { current -> if (current == tripId) joinedTripId = tripId }
                            ?: run { joinedTripId = tripId }
                    }
                    onOfferResult(accepted, tripId)
                }
            }
            "offer_removed" -> {
                onOfferRemoved(json.get("trip_id")?.asInt ?: -1)
            }
            "online_rejected" -> {
                onOnlineRejected(json.get("message")?.asString ?: "امکان آنلاین شدن نیست.")
            }
            "action_error" -> {
                val action = json.get("action")?.asString ?: ""
                val tripActions = setOf("join_trip", "trip", "arrived", "start_trip", "complete_trip", "chat_message")
                // Errors from trip actions are suppressed while no trip is joined.
                if (joinedTripId == null && tripActions.contains(action)) return
                val message = json.get("message")?.asString ?: "خطا"
                onActionError(action, message)
            }
            "trip_status" -> {
                // A status without a trip id or status, or one for a trip other than the joined
                // one, is dropped.
                val tripId = json.get("trip_id")?.takeIf { !it.isJsonNull }?.asInt ?: return
                if (tripId != joinedTripId) return
                val status = json.get("status")?.asString ?: return
                onTripStatus(tripId, status)
            }
            "chat_message" -> {
                val tripId = json.get("trip_id")?.takeIf { !it.isJsonNull }?.asInt
                // A null trip id is dropped even when no trip is joined, because both sides would
                // be null.
                if (tripId != joinedTripId || joinedTripId == null) return
                onChatMessage(ChatMessage(
                    id = json.get("id")?.asInt ?: 0,
                    senderRole = json.get("sender_role")?.asString ?: "",
                    text = json.get("text")?.asString ?: "",
                    createdAt = json.get("created_at")?.asString ?: ""
                ))
            }
            "payment_method_changed" -> {
                val tripId = json.get("trip_id")?.takeIf { !it.isJsonNull }?.asInt
                if (tripId != joinedTripId || joinedTripId == null) return
                val paymentMethod = json.get("payment_method")?.asString ?: return
                onPaymentMethodChanged(paymentMethod)
            }
            "location_status" -> {
                // dispatch_ready defaults to false. A receipt is emitted only when the outbox
                // recognises the id and session, and onLocationStatus fires either way.
                val ready = json.get("dispatch_ready")?.takeIf { !it.isJsonNull }?.asBoolean ?: false
                val messageId = json.get("client_location_id")?.takeIf { !it.isJsonNull }?.asLong
                val session = json.get("client_location_session")?.takeIf { !it.isJsonNull }?.asString
                locationOutbox.receive(messageId, session, ready, monotonicMillis())?.let { receipt ->
                    onLocationReceipt(receipt.copy(reason = json.get("reason")?.takeIf { !it.isJsonNull }?.asString))
                }
                onLocationStatus(ready)
            }
            "status" -> {
                // A status message without "online" is ignored.
                val online = json.get("online") ?: return
                onConnectionChange(online.asBoolean)
            }
        }
    }

    fun disconnect() {
        // go_offline is sent before disposal and close so that it can still reach the server.
        // Setting disposed then blocks every queued callback. pendingOfferId is not cleared here.
        sendAction(JsonObject().apply { addProperty("action", "go_offline") })
        disposed = true
        joinedTripId = null
        connection.close()
    }
    fun shutdown() {
        disconnect()
    }

    fun sendLocation(
        lat: Double,
        lng: Double,
        heading: Float? = null,
        source: String = "gps",
        ageSeconds: Double = 0.0,
        accuracy: Float? = null,
        fixNanos: Long = 0,
        locationEpoch: Long = 0
    ): Boolean {
        // Rejected coordinates return false before anything is enqueued in the outbox.
        if (!areValidCoordinates(lat, lng)) return false
        var transmission: DriverLocationTransmission? = null
        // The outbox entry is created inside the builder block. If sending fails after the block
        // ran, the entry is cancelled. transmission stays null if the block never ran, which is
        // why the cancel call uses a safe call.
        val sent = connection.sendPrepared {
            transmission = locationOutbox.enqueue(
                epoch = locationEpoch,
                fixNanos = fixNanos,
                now = monotonicMillis(),
                unavailable = false
            )
            JsonObject().apply {
                addProperty("action", "location")
                addProperty("source", source)
                // gps_enabled is true only when source is exactly "gps".
                addProperty("gps_enabled", source == "gps")
                addProperty("age_seconds", ageSeconds)
                accuracy?.let { addProperty("accuracy", it) }
                addProperty("lat", lat)
                addProperty("lng", lng)
                addProperty("client_location_id", transmission!!.id)
                addProperty("client_location_session", transmission!!.session)
                heading?.let { addProperty("heading", it) }
            }.let(gson::toJson)
        }
        if (!sent) transmission?.let { locationOutbox.cancel(it.id, it.session) }
        return sent
    }

    fun sendLocationUnavailable(locationEpoch: Long = 0) {
        var transmission: DriverLocationTransmission? = null
        val sent = connection.sendPrepared {
            // Enqueued as unavailable with fixNanos 0, since there is no fix to report.
            transmission = locationOutbox.enqueue(locationEpoch, 0, monotonicMillis(), true)
            JsonObject().apply {
                addProperty("action", "location_unavailable")
                addProperty("client_location_id", transmission!!.id)
                addProperty("client_location_session", transmission!!.session)
            }.let(gson::toJson)
        }
        if (!sent) transmission?.let { locationOutbox.cancel(it.id, it.session) }
    }

    fun acceptOffer(tripId: Int): Boolean {
        // A second accept is refused without sending while one is pending. The id is set before
        // sending so that a fast offer_result can match it, and it is reset if the send fails.
        if (pendingOfferId != null) return false
        pendingOfferId = tripId
        val sent = sendAction(
            JsonObject().apply {
                addProperty("action", "accept_offer")
                addProperty("trip_id", tripId)
            }
        )
        if (!sent) pendingOfferId = null
        return sent
    }

    fun resolveOffer(tripId: Int) {
        // Clears the pending offer only if it is this trip, leaving any other pending accept
        // untouched.
        if (pendingOfferId == tripId) pendingOfferId = null
    }

    fun sendTripAction(action: String, code: String? = null): Boolean {
        val json = JsonObject().apply { addProperty("action", action) }
        // The code "office-confirmed" is replaced by boarding_confirmed=true, and any other code
        // is sent as "code".
        if (action == "start_trip" && code == "office-confirmed") {
            json.addProperty("boarding_confirmed", true)
        } else {
            code?.let { json.addProperty("code", it) }
        }
        return sendAction(json)
    }

    fun joinTrip(tripId: Int) {
        // Example: joining trip 7 in epoch 2 succeeds and records epoch 2. A repeat call in epoch
        // 2 returns early. After a reconnect (epoch 3), the call sends join_trip again. Switching
        // to another trip clears the recorded epoch first.
        val epoch = deliveryEpoch
        if (joinedTripId == tripId && joinedTripEpoch == epoch) return
        if (joinedTripId != tripId) joinedTripEpoch = null
        joinedTripId = tripId
        val sent = sendAction(JsonObject().apply {
            addProperty("action", "join_trip")
            addProperty("trip_id", tripId)
        })
        // The epoch is recorded only if the send succeeded and neither a reconnect nor another
        // join changed state in the meantime.
        if (sent && joinedTripId == tripId && deliveryEpoch == epoch) joinedTripEpoch = epoch
    }
    // Clearing all three stops later reconnects from rejoining the trip and makes trip-scoped
    // messages get dropped.
    fun forgetTrip() {
        joinedTripId = null
        joinedTripEpoch = null
        pendingOfferId = null
    }

    fun sendChatMessage(text: String): Boolean = sendAction(
        JsonObject().apply {
            addProperty("action", "chat_message")
            addProperty("text", text)
        }
    )

    // Returns false when the connection did not accept the text, and callers use this to undo
    // pending state.
    private fun sendAction(json: JsonObject): Boolean = connection.send(gson.toJson(json))
}
