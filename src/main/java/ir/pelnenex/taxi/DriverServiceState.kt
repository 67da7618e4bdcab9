/*
 * Holds one immutable snapshot of the driver's connection, offer, trip, chat, location and
 * dispatch status, and derives from it whether new trip offers may be received.
 */
package ir.pelnenex.taxi

data class DriverServiceState(
    val isOnline: Boolean = false,
    val isConnecting: Boolean = false,
    val isReconnecting: Boolean = false,
    val offers: List<TripOffer> = emptyList(),
    val activeTripId: Int? = null,
    val activeTripStatus: String? = null,
    val actionPending: Boolean = false,
    val pendingAcceptanceTripId: Int? = null,
    val acceptanceSyncing: Boolean = false,
    val activeTripInfo: TripOffer? = null,
    val chatMessages: List<ChatMessage> = emptyList(),
    val hasUnreadChat: Boolean = false,
    val onlineRejectedMsg: String? = null,
    val tripActionError: String? = null,
    val cancelNotice: Boolean = false,
    val pendingRatingTripId: Int? = null,
    val myLocation: MapPoint? = null,
    val manualLocation: MapPoint? = null,
    val isGpsTracking: Boolean = false,
    val locationHealth: DriverLocationHealth = DriverLocationHealth.NO_FIX,
    val tripStateRecovered: Boolean = false,
    val serverDispatchReady: Boolean = false,
    val serverReportedOutsideArea: Boolean = false,
) {
    /**
     * True only when no acceptance is pending and driverCanReceiveOffers returns true for the
     * online flag, location health, server dispatch readiness and whether a trip is active; for
     * example, a non-null pendingAcceptanceTripId blocks offers whatever the other inputs are.
     */
    val canReceiveOffers: Boolean
        get() = pendingAcceptanceTripId == null &&
            driverCanReceiveOffers(
                isOnline,
                locationHealth,
                serverDispatchReady,
                activeTripId != null,
            )
}
