/*
 * Merges the service's state with the screen's own state into one immutable view for the driver
 * screen. Most properties read straight through to the service, while the error messages and the
 * location pick between the two sources.
 */
package ir.pelnenex.taxi

data class DriverUiState(
    val service: DriverServiceState = DriverServiceState(),
    val local: DriverLocalState = DriverLocalState(),
) {
    val isOnline get() = service.isOnline
    val isConnecting get() = service.isConnecting
    val isReconnecting get() = service.isReconnecting
    val offers get() = service.offers
    val activeTripId get() = service.activeTripId
    val activeTripStatus get() = service.activeTripStatus
    val actionPending get() = service.actionPending
    val activeTripInfo get() = service.activeTripInfo
    val chatMessages get() = service.chatMessages
    val hasUnreadChat get() = service.hasUnreadChat
    /**
     * A message the screen set itself wins over the service's. For example, local X and service Y
     * yields X, and a null local value yields Y; the next property follows the same rule.
     */
    val onlineRejectedMsg get() = local.onlineRejectedMsg ?: service.onlineRejectedMsg
    val tripActionError get() = local.tripActionError ?: service.tripActionError
    val cancelNotice get() = service.cancelNotice
    val pendingRatingTripId get() = service.pendingRatingTripId
    val isGpsTracking get() = service.isGpsTracking
    /**
     * Once attached, the service's fix is used even when it is null; the screen's own fix counts
     * only while unbound.
     */
    val rawGpsLocation get() = if (local.serviceAttached) service.myLocation else local.myLocation
    /**
     * Here the order is reversed: the service's manual point takes precedence, and the local one
     * applies only when the service has none.
     */
    val manualLocation get() = service.manualLocation ?: local.manualLocation
    val myLocation get() = effectiveDriverPoint(manualLocation, rawGpsLocation)

    /**
     * These three come only from the screen's own state.
     */
    val correctionMode get() = local.correctionMode
    val ratingLoading get() = local.ratingLoading
    val ratingError get() = local.ratingError
}

/** What the screen keeps itself: its own fix and messages, and the manual point while unbound. */
data class DriverLocalState(
    val serviceAttached: Boolean = false,
    val myLocation: MapPoint? = null,
    val manualLocation: MapPoint? = null,
    val correctionMode: Boolean = false,
    val ratingLoading: Boolean = false,
    val ratingError: String? = null,
    val onlineRejectedMsg: String? = null,
    val tripActionError: String? = null,
)
