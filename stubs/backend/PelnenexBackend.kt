// STAND-IN: a small working replacement of the app's backend server, which can't be had here.
// Written from the app's own calls (ApiService.kt, DriverSocket.kt, TripSocket.kt and the DTOs they
// read): in-memory accounts and one-time codes, driver profiles, online drivers and their fixes,
// trips and their stages with dispatch of offers, chat, ratings, wallets, places, routes and fares
// computed from coordinates, and app-version data. It runs on OkHttp's MockWebServer on loopback:
// in-process for tests and the start command, or standalone through main().
package stubs.backend

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import okhttp3.MultipartReader
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

/** A place the geo search and reverse geocoding know. */
data class Place(val name: String, val address: String, val lat: Double, val lng: Double)

/** The release the update check offers; null answers "not configured". */
data class Release(val code: Long, val minimum: Long, val name: String, val notes: String, val apkSha256: String, val signerSha256: String)

class PelnenexBackend(
    /** Mobiles that sign in as drivers, with their profile status ("approved", "pending"...) or null for no profile yet. */
    val drivers: Map<String, String?> = mapOf("09120000001" to "approved", "09120000002" to null),
    private val offerTtlMs: Long = 20_000,
    private val searchTimeoutMs: Long = 60_000,
    var release: Release? = null,
) : AutoCloseable {
    /** As a live server, top-ups go through the gateway, which this stand-in has not: every payment stays unpaid. */
    var testMode = false
    private val gson = Gson()
    private val server = MockWebServer()
    private val timers = Executors.newSingleThreadScheduledExecutor { Thread(it, "backend-timers").apply { isDaemon = true } }
    private val lock = Any()

    val city = Place("تهران", "تهران، میدان آزادی", 35.6892, 51.3890)
    val places = listOf(
        Place("میدان آزادی", "تهران، میدان آزادی", 35.6997, 51.3380),
        Place("میدان ونک", "تهران، میدان ونک، خیابان ملاصدرا", 35.7575, 51.4097),
        Place("میدان تجریش", "تهران، تجریش، خیابان شهرداری", 35.8040, 51.4340),
        Place("فرودگاه مهرآباد", "تهران، فرودگاه مهرآباد، پایانه ۲", 35.6892, 51.3134),
        Place("بازار بزرگ", "تهران، خیابان پانزده خرداد، بازار بزرگ", 35.6750, 51.4200),
        Place("پارک ملت", "تهران، بزرگراه مدرس، پارک ملت", 35.7800, 51.4200),
        Place("میدان انقلاب", "تهران، میدان انقلاب، خیابان کارگر", 35.7010, 51.3910),
        Place("میدان تختی", "شیراز، میدان تختی", 29.6036, 52.5388),
    )

    private class Account(val id: Int, val mobile: String, val role: String) {
        var name: String? = null
        var pushToken: String? = null
        var profile: MutableMap<String, String>? = null
        var status: String? = null
        var balance = 0L
        val txns = mutableListOf<JsonObject>()
        val withdrawals = mutableListOf<JsonObject>()
        val payments = mutableMapOf<Int, Long>()
        var sheba: String? = null
        var shebaOwner: String? = null
        val ratings = mutableListOf<Int>()
        // Driver link state.
        var socket: WebSocket? = null
        var online = false
        var ready = false
        var fix: JsonObject? = null
        var fixAt = 0L
        var joinedTrip: Int? = null
    }

    private class Otp(val code: String, val expiresAt: Long, val askedAt: MutableList<Long>)

    private class Trip(val id: Int, val passenger: Int, val body: JsonObject, val fare: Long, val distanceKm: Double, val createdAt: String, val searchUntil: Long) {
        var status = "requested"
        var driver: Int? = null
        var offeredTo: Int? = null
        var offerTimer: ScheduledFuture<*>? = null
        val tried = mutableSetOf<Int>()
        var paymentMethod = body.str("payment_method") ?: "cash"
        var paymentLocked = false
        val pickupCode = (1000 + Random.nextInt(9000)).toString()
        val deliveryCode = (1000 + Random.nextInt(9000)).toString()
        var cancellationActor: String? = null
        var ratingByPassenger: Int? = null
        val messages = mutableListOf<JsonObject>()
        val watchers = mutableListOf<WebSocket>()
        /** The load as the apps read it: its photo is fetched from the photo path, not sent inline. */
        val cargo: JsonElement? get() = body.get("cargo")?.takeIf { it.isJsonObject }?.asJsonObject?.deepCopy()?.apply {
            if (remove("photo_base64") != null) addProperty("photo_url", "/api/cargo/orders/$id/photo/")
        }
    }

    private val accounts = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, Account>()
    private val otps = mutableMapOf<String, Otp>()
    private val trips = mutableMapOf<Int, Trip>()
    private var nextId = 1

    val url: String get() = server.url("/").toString()

    /** Serves plain HTTP, or HTTPS with [certificate] (a live server's https root is on port 443). */
    fun start(port: Int = 0, certificate: HeldCertificate? = null): PelnenexBackend {
        certificate?.let {
            server.useHttps(HandshakeCertificates.Builder().heldCertificate(it).build().sslSocketFactory(), false)
            server.protocols = listOf(Protocol.HTTP_1_1)
        }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = try {
                handle(request)
            } catch (e: Exception) {
                e.printStackTrace()
                error(500, "خطای سرور")
            }
        }
        server.start(InetAddress.getLoopbackAddress(), port)
        return this
    }

    override fun close() {
        timers.shutdownNow()
        server.shutdown()
    }

    /** The code last sent by "SMS" to [mobile], as the server's log shows it. */
    fun lastCode(mobile: String): String? = synchronized(lock) { otps[mobile]?.code?.takeIf { it.isNotEmpty() } }

    /** The push token the app last registered for [mobile]. */
    fun pushTokenOf(mobile: String): String? = synchronized(lock) { accounts[mobile]?.pushToken }

    /** Sets a driver's account status, as the office does from its panel. */
    fun setDriverStatus(mobile: String, status: String) = synchronized(lock) { account(mobile).status = status }

    /** Credits or debits a wallet, as the office does from its panel. */
    fun adjustWallet(mobile: String, amount: Long) = synchronized(lock) { credit(account(mobile), amount, "adjustment", "اصلاح موجودی", null) }

    // ---- HTTP -----------------------------------------------------------------------------

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        if (request.getHeader("X-Tenant") != "pelnenex-demo" && !path.startsWith("/apk/")) return error(400, "tenant نامعتبر است")
        if (path.startsWith("/apk/releases/")) return apk(path, request.method!!)
        if (path.startsWith("/pay/")) return MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8").setBody("درگاه پرداخت در این سرور جایگزین نیست؛ پرداختی انجام نمی‌شود.")
        val body = if (request.getHeader("Content-Type")?.startsWith("application/json") != true) null
        else request.body.readUtf8().takeIf { it.isNotBlank() }?.let { JsonParser.parseString(it).asJsonObject }
        when (path) {
            "/api/auth/request-otp/" -> return requestOtp(body!!.str("mobile").orEmpty())
            "/api/auth/verify-otp/" -> return verifyOtp(body!!)
            "/api/app-version/" -> return appVersion(url.queryParameter("role"), url.queryParameter("app_id"))
        }
        val me = synchronized(lock) { tokens[request.getHeader("Authorization")?.removePrefix("Token ")?.trim().orEmpty()] }
            ?: return error(401, "ورود نامعتبر است")
        if (path == "/ws/driver/") return driverSocket(me)
        Regex("/ws/trip/(\\d+)/").matchEntire(path)?.let { return tripSocket(me, it.groupValues[1].toInt()) }
        Regex("/api/trips/(\\d+)/([a-z-]*)/?").matchEntire(path)?.let { match ->
            val trip = synchronized(lock) { trips[match.groupValues[1].toInt()] }?.takeIf { me.id == it.passenger || me.id == it.driver }
                ?: return error(404, "سفر پیدا نشد")
            return synchronized(lock) { tripAction(me, trip, match.groupValues[2], body) }
        }
        Regex("/api/driver/trips/(\\d+)/acceptance/").matchEntire(path)?.let { return synchronized(lock) { acceptance(me, it.groupValues[1].toInt()) } }
        Regex("/api/wallet/withdrawals/(\\d+)/cancel/").matchEntire(path)?.let { return synchronized(lock) { cancelWithdrawal(me, it.groupValues[1].toInt()) } }
        Regex("/api/cargo/orders/(\\d+)/photo/").matchEntire(path)?.let { return synchronized(lock) { cargoPhoto(me, it.groupValues[1].toInt()) } }
        val query = { name: String -> url.queryParameter(name) }
        return synchronized(lock) {
            when (path) {
                "/api/auth/logout/" -> { tokens.values.removeIf { it === me }; ok(JsonObject()) }
                "/api/fcm/token/" -> { me.pushToken = body?.str("token"); ok(JsonObject()) }
                "/api/profile/" -> ok(obj("name" to me.name, "mobile" to me.mobile))
                "/api/profile/name/" -> body?.str("name")?.trim()?.takeIf { it.isNotEmpty() }?.let { me.name = it; ok(JsonObject()) } ?: error(400, "نام را وارد کنید")
                "/api/geo/config/" -> ok(obj("city" to city.name, "lat" to city.lat, "lng" to city.lng, "road_routing_disabled" to false))
                "/api/geo/search/" -> search(query("q").orEmpty(), query("lat")!!.toDouble(), query("lng")!!.toDouble())
                "/api/geo/reverse/" -> ok(obj("address" to reverse(query("lat")!!.toDouble(), query("lng")!!.toDouble())))
                "/api/geo/route/" -> route(query("origin_lat")!!.toDouble(), query("origin_lng")!!.toDouble(), query("dest_lat")!!.toDouble(), query("dest_lng")!!.toDouble())
                "/api/fare/estimate/", "/api/cargo/fare/estimate/" -> estimate(body!!, cargo = path.startsWith("/api/cargo"))
                "/api/drivers/nearby/" -> nearby(query("lat")!!.toDouble(), query("lng")!!.toDouble())
                "/api/trips/request/", "/api/cargo/orders/request/" -> requestTrip(me, body!!, cargo = path.startsWith("/api/cargo"))
                "/api/trips/active/" -> activeTrip(me)
                "/api/trips/history/" -> ok(trips.values.filter { it.passenger == me.id || it.driver == me.id }.map(::historyJson))
                "/api/passenger/trips/history/" -> ok(trips.values.filter { it.passenger == me.id }.map(::historyJson))
                "/api/driver/trips/active/" -> driverActiveTrip(me)
                "/api/driver/status/" -> driverStatus(me)
                "/api/driver/register/" -> registerDriver(me, request)
                "/api/driver/change-vehicle/" -> changeVehicle(me, request)
                "/api/driver/earnings/" -> earnings(me)
                "/api/wallet/" -> wallet(me, query("offset")?.toInt() ?: 0, query("limit")?.toInt() ?: 20, query("kind").orEmpty(), driver = true)
                "/api/passenger/wallet/" -> wallet(me, query("offset")?.toInt() ?: 0, query("limit")?.toInt() ?: 20, query("kind").orEmpty(), driver = false)
                "/api/wallet/topup/request/", "/api/passenger/wallet/topup/request/" -> topupRequest(me, body!!)
                "/api/wallet/topup/verify/", "/api/passenger/wallet/topup/verify/" -> topupVerify(me, body!!)
                "/api/wallet/withdraw/request/" -> withdraw(me, body!!)
                "/api/wallet/withdrawals/" -> ok(obj("withdrawals" to me.withdrawals))
                "/api/wallet/bank-account/" -> if (request.method == "POST") saveBank(me, body!!) else ok(bankJson(me))
                else -> error(404, "مسیر پیدا نشد")
            }
        }
    }

    private fun account(mobile: String): Account = accounts.getOrPut(mobile) {
        val role = if (mobile in drivers) "driver" else "passenger"
        Account(nextId++, mobile, role).also { account ->
            drivers[mobile]?.let { status ->
                account.status = status
                account.profile = mutableMapOf("full_name" to "راننده نمونه $mobile", "national_id" to "0012345678", "city" to city.name,
                    "license_number" to "98765432", "car_model" to "پژو ۴۰۵", "car_color" to "سفید", "plate_number" to "۱۲ ب ۳۴۵ ایران ۶۷")
            }
        }
    }

    private fun requestOtp(mobile: String): MockResponse = synchronized(lock) {
        if (!Regex("09\\d{9}").matches(mobile)) return error(400, "شماره موبایل معتبر نیست")
        val now = System.currentTimeMillis()
        val asked = otps[mobile]?.askedAt?.filter { now - it < 10 * 60_000 }?.toMutableList() ?: mutableListOf()
        // At most three codes for a mobile in ten minutes.
        if (asked.size >= 3) return error(429, "تعداد درخواست‌ها زیاد است")
        asked += now
        val code = (100000 + Random.nextInt(900000)).toString()
        otps[mobile] = Otp(code, now + 120_000, asked)
        println("[backend] SMS to $mobile: code $code")
        ok(obj("expires_in_seconds" to 120, "debug_code" to code))
    }

    private fun verifyOtp(body: JsonObject): MockResponse = synchronized(lock) {
        val mobile = body.str("mobile").orEmpty()
        val otp = otps[mobile]
        if (otp == null || otp.code.isEmpty() || otp.code != body.str("code") || System.currentTimeMillis() > otp.expiresAt) return error(400, "کد اشتباه یا منقضی شده")
        // The code is used up; the times it was asked stay for the rate limit.
        otps[mobile] = Otp("", 0, otp.askedAt)
        val account = account(mobile)
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = account
        ok(obj("token" to token, "role" to account.role, "mobile" to mobile))
    }

    private fun appVersion(role: String?, appId: String?): MockResponse {
        val r = release ?: return ok(obj("release_configured" to false, "tenant" to "pelnenex-demo", "role" to role, "application_id" to appId))
        return ok(obj("release_configured" to true, "tenant" to "pelnenex-demo", "role" to role, "application_id" to appId,
            "latest_version_code" to r.code, "min_version_code" to r.minimum, "latest_version_name" to r.name, "notes" to r.notes,
            "download_url" to "${url}apk/releases/$role/${r.code}/$appId.apk", "apk_sha256" to r.apkSha256, "signing_certificate_sha256" to r.signerSha256))
    }

    private fun apk(path: String, method: String): MockResponse {
        val code = Regex("/apk/releases/\\w+/(\\d+)/[\\w.]+\\.apk").matchEntire(path)?.groupValues?.get(1)?.toLong()
        if (release == null || code != release?.code) return error(404, "نسخه پیدا نشد")
        // The body here is just the three bytes "APK" and not a package; a real Android package
        // file is a ZIP archive that the installer opens.
        return MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").apply { if (method != "HEAD") setBody("APK") }
    }

    // ---- Geo and fares --------------------------------------------------------------------

    /** A blank query asks for suggestions: the places nearest to the point. */
    private fun search(q: String, lat: Double, lng: Double): MockResponse = ok(obj("results" to places
        .filter { q.isBlank() || it.name.contains(q.trim()) || it.address.contains(q.trim()) }
        .sortedBy { km(lat, lng, it.lat, it.lng) }
        .map { obj("name" to it.name, "address" to it.address, "lat" to it.lat, "lng" to it.lng) }))

    private fun reverse(lat: Double, lng: Double): String {
        val nearest = places.minBy { km(lat, lng, it.lat, it.lng) }
        return if (km(lat, lng, nearest.lat, nearest.lng) < 0.3) nearest.address else "${city.name}، نزدیک ${nearest.name}"
    }

    private fun inServiceArea(lat: Double, lng: Double) = km(lat, lng, city.lat, city.lng) <= 60.0

    /** Road distance is taken as 1.3 times the straight line. */
    private fun roadKm(o: Pair<Double, Double>, d: Pair<Double, Double>) = km(o.first, o.second, d.first, d.second) * 1.3

    private fun fareFor(distanceKm: Double, cargo: Boolean): Long =
        ((if (cargo) 150_000 + 15_000 * distanceKm else 25_000 + 9_000 * distanceKm) / 1000).roundToLong() * 1000

    private fun route(oLat: Double, oLng: Double, dLat: Double, dLng: Double): MockResponse {
        // An L-shaped path along the grid: first along the latitude, then the longitude.
        val points = (0..10).map { i -> listOf(oLat + (dLat - oLat) * i / 10, oLng) } + (1..10).map { i -> listOf(dLat, oLng + (dLng - oLng) * i / 10) }
        // This path is a grid-aligned L with its snap distances fixed at zero, although the answer
        // names osrm as its source; an OSRM route follows the road network and snaps each end to
        // the nearest road.
        return ok(obj("points" to points, "source" to "osrm", "snap_distances_m" to listOf(0.0, 0.0), "attribution" to "© OpenStreetMap"))
    }

    private fun estimate(body: JsonObject, cargo: Boolean): MockResponse {
        val o = body.num("origin_lat") to body.num("origin_lng")
        val d = body.num("dest_lat") to body.num("dest_lng")
        if (!inServiceArea(o.first, o.second) || !inServiceArea(d.first, d.second)) return error(400, "مبدأ یا مقصد خارج از محدوده خدمات است.")
        val distance = roadKm(o, d)
        return ok(obj("fare" to fareFor(distance, cargo), "route_source" to "osrm", "distance_km" to distance))
    }

    private fun nearby(lat: Double, lng: Double): MockResponse = ok(obj("drivers" to accounts.values
        .filter { it.online && it.fix != null && km(lat, lng, it.fix!!.num("lat"), it.fix!!.num("lng")) <= 5.0 }
        .map { obj("id" to it.id, "lat" to it.fix!!.num("lat"), "lng" to it.fix!!.num("lng")) }))

    // ---- Trips ----------------------------------------------------------------------------

    private fun requestTrip(me: Account, body: JsonObject, cargo: Boolean): MockResponse {
        if (trips.values.any { it.passenger == me.id && !terminal(it.status) }) return error(409, "سفر فعالی دارید")
        val o = body.num("origin_lat") to body.num("origin_lng")
        val d = body.num("dest_lat") to body.num("dest_lng")
        if (!inServiceArea(o.first, o.second) || !inServiceArea(d.first, d.second)) return error(400, "مبدأ یا مقصد خارج از محدوده خدمات است.")
        if (cargo && body.get("cargo")?.isJsonObject != true) return error(400, "مشخصات بار لازم است")
        val distance = roadKm(o, d)
        val now = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME).take(19)
        val trip = Trip(nextId++, me.id, body, fareFor(distance, cargo), distance, now, System.currentTimeMillis() + searchTimeoutMs)
        trips[trip.id] = trip
        if (cargo) println("[backend] SMS to the receiver of order ${trip.id}: delivery code ${trip.deliveryCode}")
        timers.schedule({ synchronized(lock) { if (trip.status == "requested") setStatus(trip, "no_driver") } }, searchTimeoutMs, TimeUnit.MILLISECONDS)
        dispatch(trip)
        return ok(tripJson(trip))
    }

    /** Offers a waiting trip to the nearest ready driver who has not had it yet. */
    private fun dispatch(trip: Trip) {
        if (trip.status != "requested" || trip.offeredTo != null) return
        val busy = trips.values.filter { !terminal(it.status) }.mapNotNull { it.driver ?: it.offeredTo }.toSet()
        val driver = accounts.values
            .filter { it.online && it.ready && it.socket != null && it.id !in busy && it.id !in trip.tried && it.canGoOnline() }
            .minByOrNull { km(it.fix!!.num("lat"), it.fix!!.num("lng"), trip.body.num("origin_lat"), trip.body.num("origin_lng")) } ?: return
        trip.offeredTo = driver.id
        trip.tried += driver.id
        trip.status = "assigned"
        notifyPassenger(trip, obj("type" to "trip_status", "trip_id" to trip.id, "status" to trip.status))
        driver.socket?.send(gson.toJson(obj("type" to "trip_offer", "trip_id" to trip.id, "fare" to trip.fare,
            "origin" to obj("lat" to trip.body.num("origin_lat"), "lng" to trip.body.num("origin_lng")),
            "dest" to obj("lat" to trip.body.num("dest_lat"), "lng" to trip.body.num("dest_lng")),
            "distance_km" to trip.distanceKm, "origin_address" to trip.body.str("origin_address"), "dest_address" to trip.body.str("dest_address"),
            "passenger_name" to passengerName(trip), "payment_method" to trip.paymentMethod, "cargo" to trip.cargo,
            "pickup_code_required" to true, "source" to "app")))
        trip.offerTimer = timers.schedule({
            synchronized(lock) {
                if (trip.offeredTo == driver.id && trip.status == "assigned") {
                    driver.socket?.send(gson.toJson(obj("type" to "offer_removed", "trip_id" to trip.id)))
                    trip.offeredTo = null
                    trip.status = "requested"
                    dispatch(trip)
                    // No one else took it and the search time is over.
                    if (trip.status == "requested" && System.currentTimeMillis() >= trip.searchUntil) setStatus(trip, "no_driver")
                }
            }
        }, offerTtlMs, TimeUnit.MILLISECONDS)
    }

    private fun passengerName(trip: Trip): String = accounts.values.first { it.id == trip.passenger }.let { it.name ?: "مسافر" }

    private fun terminal(status: String) = status == "completed" || status == "no_driver" || status.startsWith("cancelled")

    private fun tripJson(trip: Trip): JsonObject {
        val driver = accounts.values.firstOrNull { it.id == trip.driver }
        return obj("id" to trip.id, "status" to trip.status,
            "origin_lat" to trip.body.num("origin_lat"), "origin_lng" to trip.body.num("origin_lng"),
            "dest_lat" to trip.body.num("dest_lat"), "dest_lng" to trip.body.num("dest_lng"),
            "origin_address" to trip.body.str("origin_address"), "dest_address" to trip.body.str("dest_address"),
            "fare" to trip.fare, "payment_method" to trip.paymentMethod, "payment_method_locked" to trip.paymentLocked,
            "cancellation_actor" to trip.cancellationActor, "pickup_code" to trip.pickupCode, "rating_by_passenger" to trip.ratingByPassenger,
            "cargo" to trip.cargo,
            "driver" to driver?.let { obj("id" to it.id, "full_name" to it.profile?.get("full_name"), "car_model" to it.profile?.get("car_model"),
                "plate_number" to it.profile?.get("plate_number"), "rating" to it.rating()) },
            "driver_location" to driver?.takeIf { !terminal(trip.status) }?.locationJson())
    }

    private fun historyJson(trip: Trip) = obj("id" to trip.id, "status" to trip.status, "fare" to trip.fare,
        "origin_address" to trip.body.str("origin_address"), "dest_address" to trip.body.str("dest_address"), "created_at" to trip.createdAt)

    private fun activeTrip(me: Account): MockResponse {
        val trip = trips.values.filter { it.passenger == me.id }.maxByOrNull { it.id }?.takeIf { !terminal(it.status) }
        return ok(obj("active" to (trip != null), "trip" to trip?.let(::tripJson)))
    }

    private fun driverActiveTrip(me: Account): MockResponse {
        val trip = trips.values.firstOrNull { it.driver == me.id && !terminal(it.status) } ?: return ok(obj("active" to false))
        return ok(obj("active" to true, "trip_id" to trip.id, "status" to trip.status, "fare" to trip.fare,
            "origin_lat" to trip.body.num("origin_lat"), "origin_lng" to trip.body.num("origin_lng"),
            "dest_lat" to trip.body.num("dest_lat"), "dest_lng" to trip.body.num("dest_lng"), "distance_km" to trip.distanceKm,
            "origin_address" to trip.body.str("origin_address"), "dest_address" to trip.body.str("dest_address"),
            "passenger_name" to passengerName(trip), "payment_method" to trip.paymentMethod, "cargo" to trip.cargo,
            "pickup_code_required" to true, "source" to "app"))
    }

    private fun acceptance(me: Account, tripId: Int): MockResponse {
        val trip = trips[tripId] ?: return error(404, "سفر پیدا نشد")
        val state = when {
            trip.driver == me.id -> if (terminal(trip.status)) "ended" else "accepted"
            trip.offeredTo == me.id -> "pending"
            else -> "not_accepted"
        }
        return ok(obj("trip_id" to tripId, "state" to state))
    }

    private fun tripAction(me: Account, trip: Trip, action: String, body: JsonObject?): MockResponse = when (action) {
        "" -> ok(tripJson(trip))
        "messages" -> ok(trip.messages)
        "cancel" -> {
            if (terminal(trip.status) || trip.status == "started") error(400, "این سفر قابل لغو نیست")
            else {
                val byDriver = me.id == trip.driver
                trip.cancellationActor = if (byDriver) "driver" else "passenger"
                trip.offerTimer?.cancel(false)
                if (!byDriver) trip.offeredTo?.let { id -> accounts.values.first { it.id == id }.socket?.send(gson.toJson(obj("type" to "offer_removed", "trip_id" to trip.id))) }
                setStatus(trip, if (byDriver) "cancelled_by_driver" else "cancelled_by_passenger")
                ok(JsonObject())
            }
        }
        "rate" -> {
            val stars = body?.get("stars")?.asInt ?: 0
            if (trip.status != "completed" || stars !in 1..5) error(400, "امتیاز معتبر نیست")
            else {
                if (me.id == trip.passenger) {
                    trip.ratingByPassenger = stars
                    accounts.values.first { it.id == trip.driver }.ratings += stars
                } else accounts.values.first { it.id == trip.passenger }.ratings += stars
                ok(tripJson(trip))
            }
        }
        "payment-method" -> {
            val method = body?.str("payment_method")
            // Chosen once while the trip runs; a wallet payment may still turn to cash.
            val locked = trip.paymentLocked && !(trip.paymentMethod == "wallet" && method == "cash")
            if (me.id != trip.passenger || method !in setOf("cash", "wallet") || trip.status != "started" || locked) error(400, "تغییر روش پرداخت ممکن نیست")
            else if (method == "wallet" && me.balance < trip.fare) error(400, "موجودی کیف پول کافی نیست")
            else {
                trip.paymentMethod = method!!
                trip.paymentLocked = true
                trip.driver?.let { id -> accounts.values.first { it.id == id }.socket?.send(gson.toJson(obj("type" to "payment_method_changed", "trip_id" to trip.id, "payment_method" to method))) }
                ok(JsonObject())
            }
        }
        else -> error(404, "مسیر پیدا نشد")
    }

    /** Moves a trip on and tells both sides; a completed trip settles the fare. */
    private fun setStatus(trip: Trip, status: String) {
        trip.status = status
        if (status == "completed") settle(trip)
        val message = gson.toJson(obj("type" to "trip_status", "trip_id" to trip.id, "status" to status))
        trip.driver?.let { id -> accounts.values.first { it.id == id }.socket?.send(message) }
        trip.watchers.forEach { it.send(message) }
    }

    private fun notifyPassenger(trip: Trip, message: JsonObject) = trip.watchers.forEach { it.send(gson.toJson(message)) }

    /** The office keeps 15 %: a cash fare is charged to the driver, a wallet fare moves between the two. */
    private fun settle(trip: Trip) {
        val driver = accounts.values.first { it.id == trip.driver }
        val passenger = accounts.values.first { it.id == trip.passenger }
        val commission = trip.fare * 15 / 100
        val code = trip.id.toString()
        if (trip.paymentMethod == "wallet") {
            credit(passenger, -trip.fare, "fare", "پرداخت کرایه سفر", code)
            credit(driver, trip.fare - commission, "fare", "کرایه سفر", code)
        } else credit(driver, -commission, "commission", "کمیسیون سفر نقدی", code)
    }

    private fun credit(account: Account, amount: Long, kind: String, display: String, tripCode: String?) {
        account.balance += amount
        val now = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME).take(19)
        account.txns.add(0, obj("id" to nextId++, "amount" to amount, "kind" to kind, "kind_display" to display, "description" to display, "trip_code" to tripCode, "created_at" to now))
    }

    private fun cargoPhoto(me: Account, tripId: Int): MockResponse {
        val trip = trips[tripId]?.takeIf { me.id == it.passenger || me.id == it.driver || me.id == it.offeredTo } ?: return error(404, "سفارش پیدا نشد")
        val photo = trip.body.get("cargo")?.takeIf { it.isJsonObject }?.asJsonObject?.str("photo_base64") ?: return error(404, "عکسی ثبت نشده")
        return MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(java.util.Base64.getDecoder().decode(photo)))
    }

    // ---- Drivers --------------------------------------------------------------------------

    private val minimumBalance = -100_000L

    private fun Account.canGoOnline() = status == "approved" && balance >= minimumBalance
    private fun Account.rating(): Double = if (ratings.isEmpty()) 5.0 else ratings.average()

    private fun Account.locationJson(): JsonObject? = fix?.let {
        obj("lat" to it.num("lat"), "lng" to it.num("lng"), "heading" to it.get("heading")?.takeIf { h -> !h.isJsonNull }?.asFloat,
            "source" to (it.str("source") ?: "gps"), "accuracy" to it.get("accuracy")?.takeIf { a -> !a.isJsonNull }?.asFloat,
            "age_seconds" to (it.get("age_seconds")?.asDouble ?: 0.0) + (System.currentTimeMillis() - fixAt) / 1000.0)
    }

    private fun driverStatus(me: Account): MockResponse {
        val profile = me.profile ?: return error(404, "پروفایل راننده ثبت نشده")
        return ok(JsonObject().apply {
            profile.forEach { (k, v) -> addProperty(k, v) }
            addProperty("status", me.status)
            addProperty("mobile", me.mobile)
            addProperty("rating", me.rating())
            addProperty("total_trips", trips.values.count { it.driver == me.id && it.status == "completed" })
            addProperty("wallet_balance", me.balance)
            addProperty("can_go_online", me.canGoOnline())
            if (me.status == "rejected") addProperty("rejection_reason", "مدارک خوانا نیست؛ دوباره ثبت‌نام کنید.")
            if (me.status == "suspended") addProperty("block_reason", "حساب به‌دلیل گزارش تخلف موقتاً مسدود است.")
        })
    }

    private fun formParts(request: RecordedRequest): Map<String, String> {
        val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "")?.takeIf { it.isNotBlank() } ?: return emptyMap()
        val parts = mutableMapOf<String, String>()
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("name=\"([^\"]+)\"").find(disposition)?.groupValues?.get(1) ?: continue
                // Files are kept by name only; the office checks them by eye.
                parts[name] = if ("filename=" in disposition) "file" else part.body.readUtf8()
            }
        }
        return parts
    }

    private fun registerDriver(me: Account, request: RecordedRequest): MockResponse {
        if (me.role != "driver") return error(403, "این حساب راننده نیست")
        if (me.profile != null && me.status != "rejected") return error(400, "ثبت‌نام قبلاً انجام شده است")
        val parts = formParts(request)
        val required = listOf("full_name", "national_id", "license_number", "car_model", "car_color", "plate_number")
        if (required.any { parts[it].isNullOrBlank() } || parts["license_front"] == null || parts["selfie"] == null || parts["terms_accepted"] != "true")
            return error(400, "همه‌ی اطلاعات و مدارک لازم را وارد کنید")
        me.profile = parts.filterKeys { it in required + "city" + "birth_date" }.toMutableMap()
        me.status = "pending"
        return ok(JsonObject())
    }

    private fun changeVehicle(me: Account, request: RecordedRequest): MockResponse {
        val profile = me.profile ?: return error(404, "پروفایل راننده ثبت نشده")
        val parts = formParts(request)
        listOf("car_model", "car_color", "plate_number").forEach { key -> parts[key]?.takeIf { it.isNotBlank() }?.let { profile[key] = it } }
        me.status = "pending"
        return ok(JsonObject())
    }

    private fun earnings(me: Account): MockResponse {
        val done = trips.values.filter { it.driver == me.id && it.status == "completed" }
        val today = LocalDateTime.now().toLocalDate()
        fun period(list: List<Trip>) = obj("net" to list.sumOf { it.fare - it.fare * 15 / 100 }, "trips" to list.size)
        return ok(obj("today" to period(done.filter { it.createdAt.startsWith(today.toString()) }),
            "week" to period(done.filter { LocalDateTime.parse(it.createdAt).toLocalDate() > today.minusDays(7) }), "total" to period(done)))
    }

    // ---- Wallets --------------------------------------------------------------------------

    private fun wallet(me: Account, offset: Int, limit: Int, kind: String, driver: Boolean): MockResponse {
        val list = me.txns.filter { kind.isBlank() || it.str("kind") == kind }
        val page = list.drop(offset).take(limit)
        val json = obj("wallet" to obj("balance" to me.balance, "minimum_balance" to if (driver) minimumBalance else null),
            "transactions" to page, "has_more" to (offset + page.size < list.size))
        if (driver) {
            val pending = me.withdrawals.filter { it.str("status") == "pending" }.sumOf { it.num("amount").toLong() }
            json.addProperty("can_go_online", me.canGoOnline())
            json.addProperty("withdrawable", maxOf(0L, me.balance - pending))
            json.addProperty("min_withdraw", 50_000L)
            bankJson(me).entrySet().forEach { (k, v) -> json.add(k, v) }
        }
        return ok(json)
    }

    private fun topupRequest(me: Account, body: JsonObject): MockResponse {
        val amount = body.get("amount")?.asLong ?: 0L
        if (amount < 10_000) return error(400, "حداقل مبلغ شارژ ۱۰٬۰۰۰ تومان است")
        val id = nextId++
        me.payments[id] = amount
        return ok(obj("payment_id" to id, "gateway_url" to "${url}pay/$id/", "test_mode" to testMode))
    }

    private fun topupVerify(me: Account, body: JsonObject): MockResponse {
        if (!testMode) return error(400, "پرداخت انجام نشده است")
        val amount = me.payments.remove(body.get("payment_id")?.asInt) ?: return error(400, "پرداخت پیدا نشد")
        credit(me, amount, "topup", "شارژ کیف پول", null)
        return ok(obj("message" to "شارژ انجام شد"))
    }

    private fun withdraw(me: Account, body: JsonObject): MockResponse {
        val amount = body.get("amount")?.asLong ?: 0L
        val pending = me.withdrawals.filter { it.str("status") == "pending" }.sumOf { it.num("amount").toLong() }
        if (me.sheba == null) return error(400, "ابتدا حساب بانکی را ثبت کنید")
        if (amount < 50_000 || amount > me.balance - pending) return error(400, "مبلغ برداشت معتبر نیست")
        val now = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME).take(19)
        me.withdrawals.add(0, obj("id" to nextId++, "amount" to amount, "status" to "pending", "status_display" to "در انتظار بررسی", "sheba_number" to me.sheba, "created_at" to now))
        return ok(obj("message" to "درخواست تسویه ثبت شد"))
    }

    private fun cancelWithdrawal(me: Account, id: Int): MockResponse {
        val item = me.withdrawals.firstOrNull { it.num("id").toInt() == id } ?: return error(404, "درخواست پیدا نشد")
        if (item.str("status") != "pending") return error(400, "این درخواست قابل لغو نیست")
        item.addProperty("status", "cancelled")
        item.addProperty("status_display", "لغو شده")
        return ok(obj("message" to "درخواست لغو شد"))
    }

    private fun bankJson(me: Account) = obj("sheba_number" to me.sheba, "sheba_owner_name" to me.shebaOwner,
        "bank_name" to me.sheba?.let { banks[it.substring(4, 7)] ?: "بانک" })

    private val banks = mapOf("017" to "بانک ملی", "012" to "بانک ملت", "018" to "بانک تجارت", "019" to "بانک صادرات", "054" to "بانک پارسیان")

    private fun saveBank(me: Account, body: JsonObject): MockResponse {
        val sheba = body.str("sheba_number").orEmpty()
        val owner = body.str("sheba_owner_name").orEmpty().trim()
        if (!Regex("IR\\d{24}").matches(sheba) || owner.isEmpty()) return error(400, "شماره شبا یا نام صاحب حساب معتبر نیست")
        me.sheba = sheba
        me.shebaOwner = owner
        return ok(bankJson(me).apply { addProperty("message", "حساب بانکی ذخیره شد") })
    }

    // ---- Sockets --------------------------------------------------------------------------

    private fun driverSocket(me: Account): MockResponse {
        if (me.role != "driver") return error(403, "این حساب راننده نیست")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) {
                me.socket?.close(1000, "replaced")
                me.socket = webSocket
            }

            override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
                if (me.socket === webSocket) driverAction(me, webSocket, JsonParser.parseString(text).asJsonObject)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

            private fun gone(webSocket: WebSocket) = synchronized(lock) {
                if (me.socket === webSocket) {
                    me.socket = null
                    me.online = false
                    me.ready = false
                }
            }
        })
    }

    private fun driverAction(me: Account, ws: WebSocket, json: JsonObject) {
        val send = { message: JsonObject -> ws.send(gson.toJson(message)) }
        val trip = me.joinedTrip?.let { trips[it] }?.takeIf { it.driver == me.id }
        val actionError = { action: String, message: String -> send(obj("type" to "action_error", "action" to action, "message" to message)) }
        when (val action = json.str("action")) {
            "go_online" -> if (me.canGoOnline()) {
                me.online = true
                send(obj("type" to "status", "online" to true))
                trips.values.filter { it.status == "requested" }.forEach(::dispatch)
            } else send(obj("type" to "online_rejected", "message" to
                if (me.status != "approved") "حساب شما هنوز تأیید نشده است." else "بدهی کیف پول از حد مجاز گذشته است؛ ابتدا کیف پول را شارژ کنید."))
            "go_offline" -> {
                me.online = false
                me.ready = false
                send(obj("type" to "status", "online" to false))
            }
            "location", "location_unavailable" -> {
                val lat = json.get("lat")?.asDouble
                val lng = json.get("lng")?.asDouble
                val usable = action == "location" && lat != null && lng != null && json.str("source") == "gps" && (json.get("accuracy")?.asDouble ?: 999.0) <= 100.0
                val inside = lat != null && lng != null && inServiceArea(lat, lng)
                if (usable) {
                    me.fix = json
                    me.fixAt = System.currentTimeMillis()
                } else me.fix = null
                me.ready = me.online && usable && inside
                send(obj("type" to "location_status", "dispatch_ready" to me.ready, "client_location_id" to json.get("client_location_id"),
                    "client_location_session" to json.get("client_location_session"), "reason" to if (usable && !inside) "outside_service_area" else null))
                trips.values.firstOrNull { it.driver == me.id && !terminal(it.status) }?.let { active ->
                    notifyPassenger(active, me.locationJson()?.apply { addProperty("type", "driver_location"); addProperty("trip_id", active.id) }
                        ?: obj("type" to "driver_location_unavailable", "trip_id" to active.id))
                }
                if (me.ready) trips.values.filter { it.status == "requested" }.forEach(::dispatch)
            }
            "accept_offer" -> {
                val offered = trips[json.get("trip_id")?.asInt]
                val accepted = offered != null && offered.offeredTo == me.id && offered.status == "assigned"
                if (accepted) {
                    offered!!.offerTimer?.cancel(false)
                    offered.offeredTo = null
                    offered.driver = me.id
                    me.joinedTrip = offered.id
                }
                send(obj("type" to "offer_result", "accepted" to accepted, "trip_id" to json.get("trip_id")))
                if (accepted) setStatus(offered!!, "accepted")
            }
            "join_trip" -> trips[json.get("trip_id")?.asInt]?.takeIf { it.driver == me.id }?.let { me.joinedTrip = it.id }
                ?: actionError("join_trip", "این سفر به شما تعلق ندارد")
            "leave_trip" -> me.joinedTrip = null
            "arrived" -> if (trip?.status == "accepted") setStatus(trip, "arrived") else actionError("arrived", "اعلام رسیدن در این مرحله ممکن نیست")
            "start_trip" -> when {
                trip?.status != "arrived" -> actionError("start_trip", "شروع سفر در این مرحله ممکن نیست")
                json.get("boarding_confirmed")?.asBoolean != true && json.str("code") != trip.pickupCode -> actionError("start_trip", "کد سوار شدن اشتباه است")
                else -> setStatus(trip, "started")
            }
            "complete_trip" -> when {
                trip?.status != "started" -> actionError("complete_trip", "پایان سفر در این مرحله ممکن نیست")
                trip.cargo != null && json.str("code") != trip.deliveryCode -> actionError("complete_trip", "کد تحویل اشتباه است")
                else -> setStatus(trip, "completed")
            }
            "chat_message" -> if (trip == null || terminal(trip.status)) actionError("chat_message", "گفتگو فقط در سفر فعال ممکن است")
            else chat(trip, "driver", json.str("text").orEmpty())
        }
    }

    private fun chat(trip: Trip, role: String, text: String) {
        if (text.isBlank()) return
        val now = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME).take(19)
        val message = obj("id" to nextId++, "sender_role" to role, "text" to text.take(500), "created_at" to now)
        trip.messages += message
        val frame = gson.toJson(message.deepCopy().apply { addProperty("type", "chat_message"); addProperty("trip_id", trip.id) })
        trip.driver?.let { id -> accounts.values.first { it.id == id }.socket?.send(frame) }
        trip.watchers.forEach { it.send(frame) }
    }

    private fun tripSocket(me: Account, tripId: Int): MockResponse {
        val trip = synchronized(lock) { trips[tripId] }?.takeIf { it.passenger == me.id } ?: return error(403, "این سفر به شما تعلق ندارد")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) {
                trip.watchers += webSocket
                // A new watcher first hears where the trip stands, in case a change came before it connected.
                webSocket.send(gson.toJson(obj("type" to "trip_status", "trip_id" to trip.id, "status" to trip.status)))
                accounts.values.firstOrNull { it.id == trip.driver }?.locationJson()?.takeIf { !terminal(trip.status) }?.let {
                    webSocket.send(gson.toJson(it.apply { addProperty("type", "driver_location"); addProperty("trip_id", trip.id) }))
                }
                Unit
            }

            override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
                val json = JsonParser.parseString(text).asJsonObject
                if (json.str("action") == "chat_message" && trip.driver != null && !terminal(trip.status)) chat(trip, "passenger", json.str("text").orEmpty())
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = synchronized(lock) { trip.watchers.remove(webSocket); Unit }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = synchronized(lock) { trip.watchers.remove(webSocket); Unit }
        })
    }

    // ---- JSON -----------------------------------------------------------------------------

    private fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
        pairs.forEach { (key, value) -> add(key, if (value is JsonElement) value else gson.toJsonTree(value)) }
    }

    private fun ok(body: Any): MockResponse = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    /** Error bodies carry the text as "error" and as "detail": the app reads both. */
    private fun error(code: Int, message: String): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(gson.toJson(obj("error" to message, "detail" to message)))

    private companion object {
        fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
        fun JsonObject.num(key: String): Double = get(key).asDouble

        fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLng = Math.toRadians(lng2 - lng1)
            val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
            return 6371.0 * 2 * asin(sqrt(a))
        }
    }
}

/** Standalone (README): the port comes from the system property `backend.port`, 8000 by default. */
fun main() {
    val backend = PelnenexBackend().start(System.getProperty("backend.port")?.toInt() ?: 8000)
    println("[backend] listening on ${backend.url} (drivers: ${backend.drivers.keys.joinToString()})")
    Thread.currentThread().join()
}
