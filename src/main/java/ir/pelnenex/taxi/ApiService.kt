package ir.pelnenex.taxi

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit interface describing all of the endpoints exposed by the backend.  Each method
 * corresponds to a REST call and annotates the expected HTTP verb, path and query parameters.
 *
 * The functions return [Response] wrappers so that the caller can inspect both the success body
 * and the underlying HTTP status code.  Many methods expect an Authorization header supplied via
 * the [Header] annotation; with Retrofit’s suspending functions these should be invoked from
 * coroutines.
 */
interface ApiService {

    /**
     * Request an SMS OTP code.
     */
    @POST("api/auth/request-otp/")
    suspend fun requestOtp(
        @Body body: RequestOtpBody
    ): Response<RequestOtpResponse>

    /**
     * Verify the supplied OTP code.
     */
    @POST("api/auth/verify-otp/")
    suspend fun verifyOtp(
        @Body body: VerifyOtpBody
    ): Response<VerifyOtpResponse>

    /**
     * Success is read from the status code only; any response body is discarded.
     */
    @POST("api/fcm/token/")
    suspend fun updateFcmToken(
        @Header("Authorization") token: String,
        @Body body: FcmTokenBody
    ): Response<Unit>

    /**
     * The three image parameters carry no part name, so each MultipartBody.Part must bring its own
     * form-data name. Unlike registerDriver, all three images are required here.
     */
    @Multipart
    @POST("api/driver/change-vehicle/")
    suspend fun changeVehicle(
        @Header("Authorization") token: String,
        @Part("car_model") carModel: RequestBody,
        @Part("car_color") carColor: RequestBody,
        @Part("plate_number") plateNumber: RequestBody,
        @Part carCard: MultipartBody.Part,
        @Part carCardBack: MultipartBody.Part,
        @Part insurancePhoto: MultipartBody.Part,
    ): Response<Unit>

    /**
     * Log out the user.  The bearer token identifies the session.
     */
    @POST("api/auth/logout/")
    suspend fun logout(
        @Header("Authorization") token: String
    ): Response<Unit>

    /**
     * Fetch the current user’s profile as a [ProfileResponse] object.
     */
    @GET("api/profile/")
    suspend fun getProfile(
        @Header("Authorization") token: String
    ): Response<ProfileResponse>

    /** Update the user’s display name.  Returns no body on success. */
    @POST("api/profile/name/")
    suspend fun updateProfileName(
        @Header("Authorization") token: String,
        @Body body: UpdateNameBody
    ): Response<Unit>

    /**
     * Reverse geocode coordinates into a human-readable address.
     */
    @GET("api/geo/reverse/")
    suspend fun reverseGeo(
        @Header("Authorization") token: String,
        @Query("lat") lat: Double,
        @Query("lng") lng: Double
    ): Response<ReverseGeoResponse>

    /**
     * Search for places by name near the given coordinates.  Parameter [suggest] is sent as the
     * `suggest` query flag.
     */
    @GET("api/geo/search/")
    suspend fun searchPlaces(
        @Header("Authorization") token: String,
        @Query("q") query: String,
        @Query("lat") lat: Double,
        @Query("lng") lng: Double,
        @Query("suggest") suggest: Int = 1
    ): Response<GeoSearchResponse>

    /**
     * Retrieve a road route between the selected origin and destination coordinates.
     */
    @GET("api/geo/route/")
    suspend fun roadRoute(
        @Header("Authorization") token: String,
        @Query("origin_lat") originLat: Double,
        @Query("origin_lng") originLng: Double,
        @Query("dest_lat") destLat: Double,
        @Query("dest_lng") destLng: Double
    ): Response<RoadRouteResponse>

    /**
     * Get a fare estimate for a prospective trip without committing to it.
     */
    @POST("api/fare/estimate/")
    suspend fun estimateFare(
        @Header("Authorization") token: String,
        @Body body: FareEstimateBody
    ): Response<FareEstimateResponse>

    /**
     * Same request and response types as estimateFare; only the endpoint differs, so one body
     * builder serves both passenger and cargo estimates.
     */
    @POST("api/cargo/fare/estimate/")
    suspend fun estimateCargoFare(
        @Header("Authorization") token: String,
        @Body body: FareEstimateBody
    ): Response<FareEstimateResponse>

    /** Fetch the latest application version info for update checks. */
    @GET("api/app-version/")
    suspend fun appVersion(
        @Query("code") code: Long,
        @Query("role") role: String,
        @Query("app_id") app_id: String
    ): Response<AppVersionResponse>

    /** Fetch nearby available drivers for the map. */
    @GET("api/drivers/nearby/")
    suspend fun getNearbyDrivers(
        @Header("Authorization") token: String,
        @Query("lat") lat: Double,
        @Query("lng") lng: Double
    ): Response<NearbyDriversResponse>

    /** Retrieve the wallet, paged by offset/limit and filtered by kind. */
    @GET("api/wallet/")
    suspend fun myWallet(
        @Header("Authorization") token: String,
        @Query("offset") offset: Int = 0,
        @Query("limit") limit: Int = 20,
        @Query("kind") kind: String = ""
    ): Response<WalletResponse>

    /**
     * Paging defaults match myWallet: offset 40 with limit 20 asks for the third page of 20. An
     * empty kind is still sent as kind=, since Retrofit drops a query parameter only when it is
     * null.
     */
    @GET("api/passenger/wallet/")
    suspend fun passengerWallet(
        @Header("Authorization") token: String,
        @Query("offset") offset: Int = 0,
        @Query("limit") limit: Int = 20,
        @Query("kind") kind: String = ""
    ): Response<PassengerWalletResponse>

    /**
     * Passenger top-up is a separate flow from requestTopup/verifyTopup under api/wallet/, with
     * its own body and response types.
     */
    @POST("api/passenger/wallet/topup/request/")
    suspend fun passengerTopupRequest(
        @Header("Authorization") token: String,
        @Body body: PassengerTopupBody
    ): Response<PassengerTopupResponse>

    /**
     * Pairs with passengerTopupRequest; it is not interchangeable with verifyTopup, whose body and
     * response types differ.
     */
    @POST("api/passenger/wallet/topup/verify/")
    suspend fun passengerTopupVerify(
        @Header("Authorization") token: String,
        @Body body: PassengerTopupVerifyBody
    ): Response<PassengerTopupVerifyResponse>

    /** Request the creation of a payment invoice to top up the wallet. */
    @POST("api/wallet/topup/request/")
    suspend fun requestTopup(
        @Header("Authorization") token: String,
        @Body body: TopupRequestBody
    ): Response<TopupRequestResponse>

    /** Verify a completed payment and apply the funds to the wallet. */
    @POST("api/wallet/topup/verify/")
    suspend fun verifyTopup(
        @Header("Authorization") token: String,
        @Body body: TopupVerifyBody
    ): Response<TopupVerifyResponse>

    /** Submit a withdrawal request from the user’s wallet to their bank account. */
    @POST("api/wallet/withdraw/request/")
    suspend fun requestWithdrawal(
        @Header("Authorization") token: String,
        @Body body: WithdrawRequestBody
    ): Response<WithdrawResponse>

    /** Fetch the driver's account status. */
    @GET("api/driver/status/")
    suspend fun driverStatus(
        @Header("Authorization") token: String
    ): Response<DriverStatusResponse>

    /**
     * Same path as saveBankAccount: GET reads the stored account, POST writes it, and both return
     * BankAccountResponse.
     */
    @GET("api/wallet/bank-account/")
    suspend fun bankAccount(
        @Header("Authorization") token: String
    ): Response<BankAccountResponse>

    /**
     * Returns the account in the same shape as bankAccount, so the result can refresh the screen
     * without a second GET.
     */
    @POST("api/wallet/bank-account/")
    suspend fun saveBankAccount(
        @Header("Authorization") token: String,
        @Body body: BankAccountBody
    ): Response<BankAccountResponse>

    /** List all withdrawal requests made by the user. */
    @GET("api/wallet/withdrawals/")
    suspend fun listWithdrawals(
        @Header("Authorization") token: String
    ): Response<WithdrawalsResponse>

    /** Cancel a withdrawal request. */
    @POST("api/wallet/withdrawals/{id}/cancel/")
    suspend fun cancelWithdrawal(
        @Header("Authorization") token: String,
        @Path("id") withdrawalId: Int
    ): Response<WithdrawResponse>

    /**
     * Submit a new trip request.  The trip object is returned on success.
     */
    @POST("api/trips/request/")
    suspend fun requestTrip(
        @Header("Authorization") token: String,
        @Body body: TripRequestBody
    ): Response<TripResponse>

    /**
     * Cargo orders reuse TripRequestBody and TripResponse, so the same trip types describe both
     * passenger trips and cargo orders.
     */
    @POST("api/cargo/orders/request/")
    suspend fun requestCargoOrder(
        @Header("Authorization") token: String,
        @Body body: TripRequestBody
    ): Response<TripResponse>

    /**
     * Fetch a trip by ID.
     */
    @GET("api/trips/{id}/")
    suspend fun getTrip(
        @Header("Authorization") token: String,
        @Path("id") tripId: Int
    ): Response<TripResponse>

    /** List trip chat messages for an assigned trip. */
    @GET("api/trips/{id}/messages/")
    suspend fun getTripMessages(
        @Header("Authorization") token: String,
        @Path("id") tripId: Int
    ): Response<List<ChatMessage>>

    /**
     * Returns the updated trip rather than an empty body, so the caller can replace its copy with
     * the rated version.
     */
    @POST("api/trips/{id}/rate/")
    suspend fun rateTrip(
        @Header("Authorization") token: String,
        @Path("id") tripId: Int,
        @Body body: RateTripBody
    ): Response<TripResponse>

    /** Cancel an existing trip.  Returns no body on success. */
    @POST("api/trips/{id}/cancel/")
    suspend fun cancelTrip(
        @Header("Authorization") token: String,
        @Path("id") tripId: Int
    ): Response<Unit>

    /** Change the payment method of a trip.  Returns no body on success. */
    @POST("api/trips/{id}/payment-method/")
    suspend fun changePaymentMethod(
        @Header("Authorization") token: String,
        @Path("id") tripId: Int,
        @Body body: PaymentMethodBody
    ): Response<Unit>

    /**
     * Retrieve the trip history for the current user as a list of [TripHistoryItem].
     */
    @GET("api/trips/history/")
    suspend fun tripHistory(
        @Header("Authorization") token: String
    ): Response<List<TripHistoryItem>>

    /**
     * Passenger-side counterpart of tripHistory with the same TripHistoryItem list. The caller
     * must pick the endpoint that matches its role.
     */
    @GET("api/passenger/trips/history/")
    suspend fun passengerTripHistory(
        @Header("Authorization") token: String
    ): Response<List<TripHistoryItem>>

    /**
     * Return the currently-active trip of the user.
     */
    @GET("api/trips/active/")
    suspend fun getActiveTrip(
        @Header("Authorization") token: String,
    ): Response<ActiveTripResponse>

    /** Return the currently-active trip assigned to this driver. */
    @GET("api/driver/trips/active/")
    suspend fun getDriverActiveTrip(
        @Header("Authorization") token: String,
    ): Response<DriverActiveTripResponse>

    /** Acceptance status of a single trip offer for the driver. */
    @GET("api/driver/trips/{tripId}/acceptance/")
    suspend fun getDriverAcceptance(
        @Header("Authorization") token: String,
        @Path("tripId") tripId: Int,
    ): Response<DriverAcceptanceResponse>

    /**
     * The body is decoded straight into CityMapConfig with no wrapper object; the token is still
     * required.
     */
    @GET("api/geo/config/")
    suspend fun cityMapConfig(
        @Header("Authorization") token: String,
    ): Response<CityMapConfig>

    /**
     * Driver registration.  The call is multipart because it carries six images (licence
     * front/back, car card front/back, insurance, selfie).
     */
    @Multipart
    @POST("api/driver/register/")
    suspend fun registerDriver(
        @Header("Authorization") token: String,
        @Part("full_name") fullName: RequestBody,
        @Part("national_id") nationalId: RequestBody,
        @Part("birth_date") birthDate: RequestBody,
        @Part("city") city: RequestBody? = null,
        @Part("license_number") licenseNumber: RequestBody,
        @Part("car_model") carModel: RequestBody,
        @Part("car_color") carColor: RequestBody,
        @Part("plate_number") plateNumber: RequestBody,
        @Part licenseFront: MultipartBody.Part,
        @Part licenseBack: MultipartBody.Part?,
        @Part carCard: MultipartBody.Part?,
        @Part carCardBack: MultipartBody.Part?,
        @Part insurancePhoto: MultipartBody.Part?,
        @Part selfie: MultipartBody.Part,
        @Part("terms_accepted") termsAccepted: RequestBody,
        @Part("terms_version") termsVersion: RequestBody,
    ): Response<Unit>

    /** Driver’s own earnings. */
    @GET("api/driver/earnings/")
    suspend fun driverEarnings(
        @Header("Authorization") token: String
    ): Response<DriverEarningsResponse>
}
