/*
 * Checks a server's version response against the installed app's identity, rates how safe it is to
 * interrupt the driver or passenger right now, and picks how an update prompt appears.
 * verifyUpdate yields a VerifiedUpdate, null when no update is configured, or throws
 * IllegalArgumentException through require on any mismatch. The two safety functions yield an
 * UpdateTripSafety, and updateDisplay combines it with the verified update, freshness and a
 * reminder time.
 */
package ir.pelnenex.taxi

fun appUpdatesEnabled(demo: Boolean = true, role: String = "passenger"): Boolean =
    demo && role in setOf("driver", "passenger")

fun verifyUpdate(body: AppVersionResponse, identity: UpdateIdentity): VerifiedUpdate? {
    require(identity.installedCode > 0)
    require(body.tenant == identity.tenant && body.role == identity.role && body.appId == identity.appId)
    require(body.configured != null)
    if (body.configured == false) return null
    val code = requireNotNull(body.latestCode)
    val minimum = requireNotNull(body.minimumCode)
    require(minimum >= 1 && code >= minimum)
    val sha256 = Regex("""[0-9a-f]{64}""")
    require(sha256.matches(body.apkSha256.orEmpty()) && sha256.matches(identity.signerSha256))
    require(body.signerSha256 == identity.signerSha256)
    // The download URL must equal exactly the one identity builds for the advertised code.
    require(body.downloadUrl != null && body.downloadUrl == identity.officialUrl(code))
    require(!body.versionName.isNullOrBlank() && body.versionName.length <= 40)
    return VerifiedUpdate(code, minimum, body.versionName, body.downloadUrl, body.notes.orEmpty().take(4000), body.apkSha256.orEmpty(), body.signerSha256.orEmpty())
}

fun driverUpdateSafety(
    state: DriverServiceState,
    attached: Boolean = true,
    uiBusy: Boolean = false
): UpdateTripSafety = when {
    // ACTIVE is tested first, so a trip in progress outranks a pending rating or cancel notice.
    state.activeTripId != null || state.pendingAcceptanceTripId != null || state.actionPending || state.offers.isNotEmpty() -> UpdateTripSafety.ACTIVE
    state.pendingRatingTripId != null || state.cancelNotice || uiBusy -> UpdateTripSafety.RECEIPT
    attached && state.tripStateRecovered && !state.isConnecting && !state.isReconnecting -> UpdateTripSafety.IDLE
    else -> UpdateTripSafety.UNKNOWN
}

fun passengerUpdateSafety(state: PassengerTripUiState, recovered: Boolean): UpdateTripSafety = when {
    state.activeTrip != null && !state.activeTrip.status.isTerminalTripStatus() -> UpdateTripSafety.ACTIVE
    state.loading -> UpdateTripSafety.ACTIVE
    state.activeTrip != null -> UpdateTripSafety.RECEIPT
    !recovered -> UpdateTripSafety.UNKNOWN
    else -> UpdateTripSafety.IDLE
}

/**
 * Example: installed 10, code 12, minimum 11, fresh and IDLE gives FULL whatever remindAfter is.
 * With minimum 10 and remindAfter later than now, it gives NONE. Any non-IDLE safety gives
 * COMPACT.
 */
fun updateDisplay(update: VerifiedUpdate?, installed: Long, fresh: Boolean, safety: UpdateTripSafety, remindAfter: Long, now: Long): UpdateDisplay =
    if (update == null || update.code <= installed || !fresh) UpdateDisplay.NONE
    else if (safety != UpdateTripSafety.IDLE) UpdateDisplay.COMPACT
    else if (installed < update.minimum || remindAfter <= now) UpdateDisplay.FULL
    else UpdateDisplay.NONE
