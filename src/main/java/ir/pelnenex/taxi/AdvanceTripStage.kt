package ir.pelnenex.taxi

import kotlinx.coroutines.flow.update

/**
 * Applies the server-confirmed stage; busy is cleared in finally, even when this throws, if the
 * session and trip still match.
 */
internal suspend fun DriverOnlineService.advanceTripStage(previous: String, auth: String, tripId: Int) {
    try {
        when (val confirmed = awaitTripStatusChange(previous, confirmedTripStatus(auth, tripId))) {
            "completed" -> {
                _state.update { it.copy(activeTripId = tripId) }
                clearActiveTrip()
            }
            // Null means no confirmation arrived; only an error is set, and the trip status stays
            // unchanged.
            null -> _state.update { it.copy(error = "\u062A\u0623\u06CC\u06CC\u062F \u0645\u0631\u062D\u0644\u0647 \u0627\u0632 \u0633\u0631\u0648\u0631 \u062F\u0631\u06CC\u0627\u0641\u062A \u0646\u0634\u062F\u061B \u0648\u0636\u0639\u06CC\u062A \u0633\u0641\u0631 \u0631\u0627 \u0628\u0631\u0631\u0633\u06CC \u0648 \u062F\u0648\u0628\u0627\u0631\u0647 \u062A\u0644\u0627\u0634 \u06A9\u0646\u06CC\u062F") }
            else -> if (isTerminalTripStatus(confirmed)) {
                clearActiveTrip()
                showCancelNotice()
            } else {
                tripFence.changed()
                _state.update { it.copy(activeTripStatus = confirmed) }
            }
        }
    } finally {
        // Release the busy flag only while the same session still shows this trip (or none)
        if (token == auth &&
            (_state.value.activeTripId == tripId || _state.value.activeTripId == null)
        ) {
            _state.update { it.copy(busy = false) }
        }
    }
}
