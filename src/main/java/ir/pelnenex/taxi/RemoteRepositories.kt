/*
 * Defines the app's server calls by area as interfaces, with Remote classes that forward each one
 * to ApiService after turning the raw token into an Authorization header. Trip and wallet calls
 * return Retrofit's Response, while the geo calls return ApiOutcome, which asOutcome builds from a
 * Response and which can be read through the same code(), body() and isSuccessful. A few
 * implementations do more than forward: fare and order calls pick the cargo paths when a body
 * carries cargo, driver registration builds a multipart form, and a passenger top-up makes two
 * calls in turn.
 */
package ir.pelnenex.taxi

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

/**
 * A finished call as the geo screens read it: the status code, the body on success and the error
 * body's text otherwise. Retrofit's Response is read the same way (code(), body(), isSuccessful).
 */
class ApiOutcome<T>(val code: Int, val body: T? = null, val errorText: String? = null) {
    /**
     * These mirror Retrofit's accessors, so code written against Response also reads an
     * ApiOutcome.
     */
    fun code(): Int = code
    fun body(): T? = body

    /**
     * Without its own JVM name the property getter would be isSuccessful(), the same signature as
     * the function below.
     */
    @get:JvmName("successful")
    val isSuccessful: Boolean get() = code in 200..299
    fun isSuccessful(): Boolean = isSuccessful
}

/**
 * The error body is read once into text, and only for a failed response.
 */
fun <T> Response<T>.asOutcome(): ApiOutcome<T> =
    ApiOutcome(code(), body(), if (isSuccessful) null else errorBody()?.string())

/** The Authorization header for a token that may or may not carry the "Token " prefix. */
@JvmName("authorizationOf") fun String.authorization(): String = "Token ${removePrefix("Token ").trim()}"
/**
 * "abc" and "Token abc" both become "Token abc", and "Token  abc" loses its extra space through
 * the trim.
 */
fun authorization(token: String): String = token.authorization()

/**
 * Only logout takes a token, since the OTP calls come before there is a session.
 */
interface SessionRepository {
    suspend fun requestOtp(body: RequestOtpBody): Response<RequestOtpResponse>
    suspend fun verifyOtp(body: VerifyOtpBody): Response<VerifyOtpResponse>
    suspend fun logout(token: String): Response<Unit>
}

/**
 * These return ApiOutcome, so their errors already arrive as text.
 */
interface GeoRepository {
    suspend fun searchPlaces(token: String, query: String, lat: Double, lng: Double): ApiOutcome<GeoSearchResponse>
    suspend fun roadRoute(token: String, originLat: Double, originLng: Double, destLat: Double, destLng: Double): ApiOutcome<RoadRouteResponse>
    suspend fun cityMapConfig(token: String): ApiOutcome<CityMapConfig>
}

interface TripRepository {
    suspend fun reverseGeo(token: String, lat: Double, lng: Double): Response<ReverseGeoResponse>
    suspend fun getNearbyDrivers(token: String, lat: Double, lng: Double): Response<NearbyDriversResponse>
    suspend fun estimateFare(token: String, body: FareEstimateBody): Response<FareEstimateResponse>
    suspend fun requestTrip(token: String, body: TripRequestBody): Response<TripResponse>
    suspend fun getTrip(token: String, tripId: Int): Response<TripResponse>
    suspend fun getActiveTrip(token: String): Response<ActiveTripResponse>
    suspend fun cancelTrip(token: String, tripId: Int): Response<Unit>
    suspend fun changePaymentMethod(token: String, tripId: Int, body: PaymentMethodBody): Response<Unit>
    suspend fun getTripMessages(token: String, tripId: Int): Response<List<ChatMessage>>
    suspend fun rateTrip(token: String, tripId: Int, body: RateTripBody): Response<TripResponse>
    suspend fun tripHistory(token: String): Response<List<TripHistoryItem>>
    suspend fun getDriverActiveTrip(token: String): Response<DriverActiveTripResponse>
    suspend fun getDriverAcceptance(token: String, tripId: Int): Response<DriverAcceptanceResponse>
}

interface DriverRepository {
    suspend fun driverStatus(token: String): Response<DriverStatusResponse>
    suspend fun driverEarnings(token: String): Response<DriverEarningsResponse>
    /** [form] holds the text fields by their part names; the two photos are JPEG bytes. */
    suspend fun registerDriver(token: String, form: Map<String, String>, licenseFront: ByteArray, selfie: ByteArray): Response<Unit>
}

interface WalletRepository {
    /**
     * The paging defaults are an offset of 0 and 20 items per page.
     */
    suspend fun myWallet(token: String, offset: Int = 0, limit: Int = 20, kind: String = ""): Response<WalletResponse>
    suspend fun requestTopup(token: String, body: TopupRequestBody): Response<TopupRequestResponse>
    suspend fun verifyTopup(token: String, body: TopupVerifyBody): Response<TopupVerifyResponse>
    suspend fun requestWithdrawal(token: String, body: WithdrawRequestBody): Response<WithdrawResponse>
    suspend fun listWithdrawals(token: String): Response<WithdrawalsResponse>
    suspend fun cancelWithdrawal(token: String, id: Int): Response<WithdrawResponse>
    suspend fun saveBankAccount(token: String, body: BankAccountBody): Response<BankAccountResponse>
    suspend fun passengerWallet(token: String, offset: Int = 0, limit: Int = 20, kind: String = ""): Response<PassengerWalletResponse>
    /**
     * The result can be either of the two top-up calls, so its body type is left open.
     */
    suspend fun passengerTopup(token: String, body: PassengerTopupBody): Response<*>
}

interface ProfileRepository {
    suspend fun getProfile(token: String): Response<ProfileResponse>
    suspend fun updateProfileName(token: String, body: UpdateNameBody): Response<Unit>
}

interface PassengerHistoryRepository {
    suspend fun passengerTripHistory(token: String): Response<List<TripHistoryItem>>
}

internal class RemoteSessionRepository(private val api: ApiService) : SessionRepository {
    override suspend fun requestOtp(body: RequestOtpBody) = api.requestOtp(body)
    override suspend fun verifyOtp(body: VerifyOtpBody) = api.verifyOtp(body)
    /**
     * Logout is sent with the same header rule as every other authorized call.
     */
    override suspend fun logout(token: String) = api.logout(token.authorization())
}

internal class RemoteTripRepository(private val api: ApiService) : TripRepository {
    override suspend fun reverseGeo(token: String, lat: Double, lng: Double) = api.reverseGeo(token.authorization(), lat, lng)
    override suspend fun getNearbyDrivers(token: String, lat: Double, lng: Double) = api.getNearbyDrivers(token.authorization(), lat, lng)

    // A body with cargo is a freight estimate or order, which the server takes on its cargo paths.
    override suspend fun estimateFare(token: String, body: FareEstimateBody) =
        if (body.cargo != null) api.estimateCargoFare(token.authorization(), body) else api.estimateFare(token.authorization(), body)
    /**
     * Ordering follows the same cargo rule as the estimate, so a cargo body becomes a freight
     * order.
     */
    override suspend fun requestTrip(token: String, body: TripRequestBody) =
        if (body.cargo != null) api.requestCargoOrder(token.authorization(), body) else api.requestTrip(token.authorization(), body)
    override suspend fun getTrip(token: String, tripId: Int) = api.getTrip(token.authorization(), tripId)
    override suspend fun getActiveTrip(token: String) = api.getActiveTrip(token.authorization())
    override suspend fun cancelTrip(token: String, tripId: Int) = api.cancelTrip(token.authorization(), tripId)
    override suspend fun changePaymentMethod(token: String, tripId: Int, body: PaymentMethodBody) =
        api.changePaymentMethod(token.authorization(), tripId, body)
    override suspend fun getTripMessages(token: String, tripId: Int) = api.getTripMessages(token.authorization(), tripId)
    override suspend fun rateTrip(token: String, tripId: Int, body: RateTripBody) = api.rateTrip(token.authorization(), tripId, body)
    override suspend fun tripHistory(token: String) = api.tripHistory(token.authorization())
    override suspend fun getDriverActiveTrip(token: String) = api.getDriverActiveTrip(token.authorization())
    override suspend fun getDriverAcceptance(token: String, tripId: Int) = api.getDriverAcceptance(token.authorization(), tripId)
}

/** [uploads] is the ApiService with long timeouts, for the multipart registration calls. */
internal class RemoteDriverRepository(private val api: ApiService, private val uploads: ApiService) : DriverRepository {
    override suspend fun driverStatus(token: String) = api.driverStatus(token.authorization())
    override suspend fun driverEarnings(token: String) = api.driverEarnings(token.authorization())
    /**
     * A field missing from form is sent as an empty text part. Each photo is sent as a part with
     * the file name "<part name>.jpg".
     */
    override suspend fun registerDriver(token: String, form: Map<String, String>, licenseFront: ByteArray, selfie: ByteArray): Response<Unit> {
        fun text(name: String) = form[name].orEmpty().toRequestBody("text/plain".toMediaType())
        fun photo(name: String, bytes: ByteArray) =
            MultipartBody.Part.createFormData(name, "$name.jpg", bytes.toRequestBody("image/jpeg".toMediaType()))
        // The arguments are positional and must keep ApiService's parameter order. The four nulls
        // fill the part slots between the license front and the selfie, and the fixed "true" part
        // precedes the terms version.
        return uploads.registerDriver(
            token.authorization(), text("full_name"), text("national_id"), text("birth_date"), text("city"),
            text("license_number"), text("car_model"), text("car_color"), text("plate_number"),
            photo("license_front", licenseFront), null, null, null, null, photo("selfie", selfie),
            "true".toRequestBody("text/plain".toMediaType()), text("terms_version"),
        )
    }
}

internal class RemoteWalletRepository(private val api: ApiService) : WalletRepository {
    override suspend fun myWallet(token: String, offset: Int, limit: Int, kind: String) = api.myWallet(token.authorization(), offset, limit, kind)
    override suspend fun requestTopup(token: String, body: TopupRequestBody) = api.requestTopup(token.authorization(), body)
    override suspend fun verifyTopup(token: String, body: TopupVerifyBody) = api.verifyTopup(token.authorization(), body)
    override suspend fun requestWithdrawal(token: String, body: WithdrawRequestBody) = api.requestWithdrawal(token.authorization(), body)
    override suspend fun listWithdrawals(token: String) = api.listWithdrawals(token.authorization())
    override suspend fun cancelWithdrawal(token: String, id: Int) = api.cancelWithdrawal(token.authorization(), id)
    override suspend fun saveBankAccount(token: String, body: BankAccountBody) = api.saveBankAccount(token.authorization(), body)
    override suspend fun passengerWallet(token: String, offset: Int, limit: Int, kind: String) =
        api.passengerWallet(token.authorization(), offset, limit, kind)

    /** The payment is requested, then ends in what the server's verify says of it: unpaid is refused. */
    override suspend fun passengerTopup(token: String, body: PassengerTopupBody): Response<*> {
        // The first call asks for a payment and returns its payment id.
        val request = api.passengerTopupRequest(token.authorization(), body)
        val payment = request.body()
        // A failed request, or a success with no body, is returned as it is, so the caller sees
        // that call's status without a verify.
        if (!request.isSuccessful || payment == null) return request
        // The verify's answer becomes the top-up's result, so an unpaid payment comes back as the
        // server's refusal.
        return api.passengerTopupVerify(token.authorization(), PassengerTopupVerifyBody(payment.payment_id))
    }
}

/**
 * Both calls only add the header. The name arrives already trimmed from the profile page.
 */
internal class RemoteProfileRepository(private val api: ApiService) : ProfileRepository {
    override suspend fun getProfile(token: String) = api.getProfile(token.authorization())
    override suspend fun updateProfileName(token: String, body: UpdateNameBody) = api.updateProfileName(token.authorization(), body)
}

/**
 * The passenger's own history, apart from TripRepository.tripHistory.
 */
internal class RemotePassengerHistoryRepository(private val api: ApiService) : PassengerHistoryRepository {
    override suspend fun passengerTripHistory(token: String) = api.passengerTripHistory(token.authorization())
}
