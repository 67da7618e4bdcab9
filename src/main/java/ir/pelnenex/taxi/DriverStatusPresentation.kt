/*
 * Turns raw driver signals into at most one alert, plus helper flags.
 * driverOutsideAreaAfterReceipt and driverDemoSessionExpired derive booleans from a location
 * receipt and an HTTP error reply. driverStatusProblem ranks the DriverStatusInput flags and
 * returns the highest-priority alert, or null when nothing is wrong.
 */
package ir.pelnenex.taxi

import com.google.gson.JsonParser

const val DRIVER_SESSION_EXPIRED_TITLE = "نشست راننده منقضی شده است"

/**
 * The outside-area reason is checked before ready, so a receipt with both yields true. A receipt
 * with neither keeps the previous value.
 */
fun driverOutsideAreaAfterReceipt(
    previouslyOutside: Boolean,
    receipt: DriverLocationReceipt
): Boolean = when {
    receipt.reason == "outside_service_area" -> true
    // A ready receipt clears the flag.
    receipt.ready -> false
    else -> previouslyOutside
}

/**
 * True only for HTTP 403 whose body is a JSON object with a "code" string equal to
 * "demo_session_expired".
 */
fun driverDemoSessionExpired(httpStatus: Int, body: String?): Boolean {
    if (httpStatus != 403) return false
    // A null, empty or non-object body makes parsing or asJsonObject throw, and runCatching maps
    // that to false instead of propagating it.
    return runCatching {
        JsonParser.parseString(body.orEmpty())
            .asJsonObject
            .get("code")
            ?.asString == "demo_session_expired"
    }.getOrDefault(false)
}

/**
 * Checks run in a fixed priority: expired session, then location health, then a server
 * outside-area report, then connectivity. The first match wins, so sessionExpired with GPS off
 * still shows the session alert.
 */
fun driverStatusProblem(input: DriverStatusInput): DriverStatusAlert? {
    if (input.sessionExpired) {
        return DriverStatusAlert(
            kind = DriverStatusKind.SESSION_EXPIRED,
            notice = DriverLocationNotice(
                title = DRIVER_SESSION_EXPIRED_TITLE,
                message = "برای ادامه، از حساب خارج شوید و پس از فعال‌شدن دسترسی دوباره وارد شوید.",
                actionText = "بررسی دوباره",
                action = DriverLocationAction.RETRY
            )
        )
    }
    // Any health other than READY returns here, so connection alerts appear only once location is
    // ready.
    when (input.health) {
        DriverLocationHealth.SERVICES_OFF -> return DriverStatusAlert(
            DriverStatusKind.GPS_OFF,
            driverLocationNotice(input.health, activeTrip = input.activeTrip)!!
        )
        DriverLocationHealth.PERMISSION_MISSING -> return DriverStatusAlert(
            DriverStatusKind.PERMISSION,
            driverLocationNotice(input.health, activeTrip = input.activeTrip)!!
        )
        DriverLocationHealth.NO_FIX -> return DriverStatusAlert(
            DriverStatusKind.NO_FIX,
            driverLocationNotice(input.health, activeTrip = input.activeTrip)!!
        )
        DriverLocationHealth.OUTSIDE_SERVICE_AREA -> return DriverStatusAlert(
            DriverStatusKind.OUTSIDE_AREA,
            driverLocationNotice(input.health, activeTrip = input.activeTrip)!!
        )
        DriverLocationHealth.READY -> Unit
    }
    // The server's outside-area report counts only on a settled live connection. With offline or
    // reconnecting set, it falls through to the connectivity alerts.
    if (
        input.connected &&
        !input.offline &&
        !input.connecting &&
        !input.reconnecting &&
        input.serverReportedOutsideArea
    ) {
        return DriverStatusAlert(
            DriverStatusKind.OUTSIDE_AREA,
            driverLocationNotice(DriverLocationHealth.OUTSIDE_SERVICE_AREA, activeTrip = input.activeTrip)!!
        )
    }

    // Order matters. Offline plus connecting gives INTERNET. An active trip without connected
    // gives SOCKET even when not connecting. Connected but not serverReady gives SERVER. Otherwise
    // there is no alert.
    val kind = when {
        input.offline -> DriverStatusKind.INTERNET
        input.connecting ||
            input.reconnecting ||
            (input.activeTrip && !input.connected) -> DriverStatusKind.SOCKET
        input.profileError || (input.connected && !input.serverReady) -> DriverStatusKind.SERVER
        else -> return null
    }
    // Only INTERNET, SOCKET or SERVER reach here, so else means SERVER.
    val title = when (kind) {
        DriverStatusKind.INTERNET -> "اینترنت گوشی قطع است"
        DriverStatusKind.SOCKET -> "ارتباط راننده با سرور برقرار نیست"
        else -> "تأیید وضعیت از سرور دریافت نشده است"
    }
    val detail = when (kind) {
        DriverStatusKind.INTERNET -> "وای‌فای یا اینترنت همراه را بررسی کنید. دریافت سفر جدید به ارتباط معتبر نیاز دارد."
        DriverStatusKind.SOCKET -> "اتصال دوباره در حال بررسی است. تا تأیید ارتباط، آمادگی دریافت سفر اعلام نمی‌شود."
        else -> "موقعیت گوشی در دسترس است، اما پاسخ معتبر سرور هنوز دریافت نشده است. ارتباط را دوباره بررسی کنید."
    }
    // During an active trip, one more line is appended after a newline.
    val finalDetail = detail + if (input.activeTrip) {
        "\nسفر فعلی شما حفظ شده است و خودکار لغو نمی‌شود."
    } else {
        ""
    }
    return DriverStatusAlert(
        kind = kind,
        notice = DriverLocationNotice(
            title = title,
            message = finalDetail,
            actionText = "بررسی دوباره",
            action = DriverLocationAction.RETRY
        )
    )
}

/**
 * Shown whenever strict GPS is off; with strictGps true only debug shows it, e.g. (true, false)
 * gives false.
 */
fun driverMapCorrectionVisible(strictGps: Boolean, debug: Boolean): Boolean {
    return !strictGps || debug
}
