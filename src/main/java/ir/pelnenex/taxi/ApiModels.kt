/*
 * Declares the Gson-mapped request and response types for the server API, plus one helper that
 * turns an error body into its message. Request types are built in code and serialized, while
 * response types are filled from JSON, so most of their fields are nullable or carry a default.
 * CargoSpecs is the one type with behaviour. It checks the cargo form before sending and gives a
 * photo-free copy for fare estimates. It appears inside the estimate, trip request, trip and
 * recovery types alike.
 */
package ir.pelnenex.taxi

import com.google.gson.annotations.SerializedName

// Request and response bodies of ApiService. Field names are the server's JSON names, as the
// screens read them; camelCase fields carry the server's name in @SerializedName.

data class RequestOtpBody(val mobile: String)
/**
 * Both fields are nullable, so a reply that carries neither still maps to an object.
 */
data class RequestOtpResponse(val expires_in_seconds: Int? = null, val debug_code: String? = null)
/**
 * Token, role and mobile are non-null types, unlike most response fields here.
 */
data class VerifyOtpResponse(val token: String, val role: String, val mobile: String)
/**
 * Callers give only the push token; platform is sent as "android" unless set.
 */
data class FcmTokenBody(val token: String, val platform: String = "android")
data class ProfileResponse(val name: String? = null, val mobile: String? = null)
data class UpdateNameBody(val name: String)
/**
 * Only apiErrorOf below reads this; Gson ignores any other keys in an error body.
 */
data class ApiError(val error: String? = null)

/** استخراج پیام خطا از بدنه‌ی JSON خطا. */
fun apiErrorOf(errorJson: String?): String? = try {
    // A null or blank body, unparsable JSON, or a body without an error field all yield null, and
    // parsing errors never propagate.
    if (errorJson.isNullOrBlank()) null
    else com.google.gson.Gson().fromJson(errorJson, ApiError::class.java)?.error
} catch (e: Exception) { null }

data class ReverseGeoResponse(val address: String? = null)
data class GeoPlace(val lat: Double, val lng: Double, val name: String, val address: String)
data class GeoSearchResponse(val results: List<GeoPlace> = emptyList())

/** What the cargo form asks for; the photo travels as base64 (CargoPhotos.encode). */
data class CargoSpecs(
    val vehicle: String = "pickup",
    val weight_kg: Int? = null,
    val description: String = "",
    val photo_base64: String? = null,
    val photo_url: String? = null,
) {
    /** A fare estimate needs the load, not its photo. */
    fun forEstimate(): CargoSpecs = copy(photo_base64 = null, photo_url = null)

    /**
     * Checks weight before description and returns the first message that applies, or null when
     * both pass; vehicle and the photo fields are not checked. Example: weight_kg = 0 with a blank
     * description returns the weight message only, and weight_kg = 120 with description "x"
     * returns null.
     */
    fun validationError(): String? = when {
        weight_kg == null || weight_kg <= 0 -> "وزن تقریبی بار را وارد کنید."
        description.isBlank() -> "شرح بار را وارد کنید."
        else -> null
    }
}

/**
 * cargo stays null for a plain ride; CargoSpecs.forEstimate gives the photo-free copy meant for
 * this body.
 */
data class FareEstimateBody(
    val origin_lat: Double,
    val origin_lng: Double,
    val dest_lat: Double,
    val dest_lng: Double,
    val cargo: CargoSpecs? = null,
)
/**
 * Every field is nullable, so a caller must handle a reply without a fare.
 */
data class FareEstimateResponse(val fare: Double? = null, val route_source: String? = null, val distance_km: Double? = null)

data class NearbyDriver(val id: Int, val lat: Double, val lng: Double)
data class NearbyDriversResponse(val drivers: List<NearbyDriver> = emptyList())

data class TripRequestBody(
    val origin_lat: Double,
    val origin_lng: Double,
    val dest_lat: Double,
    val dest_lng: Double,
    val payment_method: String,
    val cargo: CargoSpecs? = null,
    @SerializedName("origin_address") val originAddress: String? = null,
    @SerializedName("dest_address") val destAddress: String? = null,
)

data class TripDriver(
    val id: Int = 0,
    val full_name: String? = null,
    val car_model: String? = null,
    val plate_number: String? = null,
    val rating: Double? = null,
)

/**
 * source defaults to "gps" and age_seconds to 0.0; heading and accuracy stay null when not given.
 */
data class DriverLocationSnapshot(
    val lat: Double,
    val lng: Double,
    val heading: Float? = null,
    val source: String = "gps",
    val age_seconds: Double = 0.0,
    val accuracy: Float? = null,
)

/**
 * id and status are the only fields with no default; unlike FareEstimateResponse, fare is a
 * non-null Double defaulting to 0.0.
 */
data class TripResponse(
    val id: Int,
    val status: String,
    val origin_lat: Double = 0.0,
    val origin_lng: Double = 0.0,
    val dest_lat: Double = 0.0,
    val dest_lng: Double = 0.0,
    val origin_address: String? = null,
    val dest_address: String? = null,
    val fare: Double = 0.0,
    val payment_method: String? = null,
    val payment_method_locked: Boolean? = null,
    val cancellation_actor: String? = null,
    val pickup_code: String? = null,
    val rating_by_passenger: Int? = null,
    val cargo: CargoSpecs? = null,
    val driver: TripDriver? = null,
    val driver_location: DriverLocationSnapshot? = null,
)

/**
 * active defaults to false and trip to null, so an object built with no values means no active
 * trip.
 */
data class ActiveTripResponse(val active: Boolean = false, val trip: TripResponse? = null)

/** The driver's trip, flat, as the server's recovery call gives it. */
data class DriverActiveTripResponse(
    val active: Boolean = false,
    val trip_id: Int? = null,
    val status: String? = null,
    val fare: Double? = null,
    val origin_lat: Double? = null,
    val origin_lng: Double? = null,
    val dest_lat: Double? = null,
    val dest_lng: Double? = null,
    val distance_km: Double? = null,
    val origin_address: String? = null,
    val dest_address: String? = null,
    val passenger_name: String? = null,
    val payment_method: String? = null,
    val cargo: CargoSpecs? = null,
    val pickup_code_required: Boolean? = null,
    val source: String? = null,
)

/** state: "pending", "accepted", "not_accepted" or "ended". */
data class DriverAcceptanceResponse(val trip_id: Int? = null, val state: String? = null)

/**
 * Only id and status are required; the rest, including created_at as a plain string, may be null.
 */
data class TripHistoryItem(
    val id: Int,
    val status: String,
    val fare: Double? = null,
    val origin_address: String? = null,
    val dest_address: String? = null,
    val created_at: String? = null,
)

/**
 * comment defaults to an empty string, so a rating can be sent with stars alone.
 */
data class RateTripBody(val stars: Int, val comment: String = "")
data class PaymentMethodBody(val payment_method: String)

/**
 * ChatScreen compares senderRole with its myRole to place a bubble, and uses id as the list key
 * when it is positive.
 */
data class ChatMessage(
    val id: Int,
    @SerializedName("sender_role") val senderRole: String,
    val text: String,
    @SerializedName("created_at") val createdAt: String,
)

/**
 * full_name and plate_number are non-null and default to an empty string; every other field is
 * nullable.
 */
data class DriverStatusResponse(
    val status: String? = null,
    val full_name: String = "",
    val mobile: String? = null,
    val city: String? = null,
    val national_id: String? = null,
    val license_number: String? = null,
    val car_model: String? = null,
    val car_color: String? = null,
    val plate_number: String = "",
    val rating: Double? = null,
    val total_trips: Int? = null,
    val wallet_balance: Double? = null,
    val can_go_online: Boolean? = null,
    val rejection_reason: String? = null,
    val block_reason: String? = null,
)

data class EarningsPeriod(val net: Double = 0.0, val trips: Int = 0)
/**
 * Each of today, week and total defaults to an EarningsPeriod of 0.0 net and 0 trips.
 */
data class DriverEarningsResponse(
    val today: EarningsPeriod = EarningsPeriod(),
    val week: EarningsPeriod = EarningsPeriod(),
    val total: EarningsPeriod = EarningsPeriod(),
)

data class WalletInfo(val balance: Double = 0.0, val minimum_balance: Double? = null)
data class WalletTransactionItem(
    val id: Int = 0,
    val amount: Double = 0.0,
    val kind: String = "",
    val kind_display: String? = null,
    val description: String? = null,
    val trip_code: String? = null,
    val created_at: String = "",
    val created_at_jalali: String? = null,
)
/**
 * Money types are mixed here: the wallet balance is a Double, while withdrawable and min_withdraw
 * are Long values.
 */
data class WalletResponse(
    val wallet: WalletInfo = WalletInfo(),
    val can_go_online: Boolean? = null,
    val withdrawable: Long? = null,
    val min_withdraw: Long? = null,
    val sheba_number: String? = null,
    val sheba_owner_name: String? = null,
    val bank_name: String? = null,
    val transactions: List<WalletTransactionItem> = emptyList(),
    val has_more: Boolean? = null,
)
data class WithdrawalItem(
    val id: Int = 0,
    val amount: Double = 0.0,
    val status: String = "",
    val status_display: String? = null,
    val sheba_number: String? = null,
    val admin_note: String? = null,
    val created_at: String = "",
    val created_at_jalali: String? = null,
)
data class WithdrawalsResponse(val withdrawals: List<WithdrawalItem> = emptyList())

data class TopupRequestBody(val amount: Long)
/**
 * payment_id is required; TopupVerifyBody sends a field of the same name back to the server.
 */
data class TopupRequestResponse(val payment_id: Int, val gateway_url: String? = null, val test_mode: Boolean? = null)
data class TopupVerifyBody(val payment_id: Int)
data class TopupVerifyResponse(val message: String? = null)
data class WithdrawRequestBody(val amount: Long)
data class WithdrawResponse(val message: String? = null)
/**
 * Both sheba fields are required in the request; BankAccountResponse returns them as nullable,
 * together with bank_name and a message.
 */
data class BankAccountBody(val sheba_number: String, val sheba_owner_name: String)
data class BankAccountResponse(
    val sheba_number: String? = null,
    val sheba_owner_name: String? = null,
    val bank_name: String? = null,
    val message: String? = null,
)

/**
 * Same fields and defaults as WalletTransactionItem, except that there is no description.
 */
data class PassengerTxn(
    val id: Int = 0,
    val amount: Double = 0.0,
    val kind: String = "",
    val kind_display: String? = null,
    val trip_code: String? = null,
    val created_at: String = "",
    val created_at_jalali: String? = null,
)
/**
 * Unlike WalletResponse, it has no withdrawal, bank or can_go_online fields.
 */
data class PassengerWalletResponse(
    val wallet: WalletInfo = WalletInfo(),
    val transactions: List<PassengerTxn> = emptyList(),
    val has_more: Boolean? = null,
)
data class PassengerTopupBody(val amount: Long)
data class PassengerTopupResponse(val payment_id: Int, val gateway_url: String? = null, val test_mode: Boolean? = null)
data class PassengerTopupVerifyBody(val payment_id: Int)
data class PassengerTopupVerifyResponse(val message: String? = null)
