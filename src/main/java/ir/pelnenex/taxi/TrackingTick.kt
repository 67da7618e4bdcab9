package ir.pelnenex.taxi

class TrackingTick(private val viewModel: PassengerTripViewModel, private val generation: Long, private val trip: TripResponse) {
    operator fun invoke() {
        // Ticks from an older tracking generation or for a different trip do nothing.
        if (generation != viewModel.trackingGeneration) return
        val activeTrip = viewModel._state.value.activeTrip ?: return
        if (activeTrip.id != trip.id) return
        viewModel.locationRevision++

        viewModel.applyDriverLocation(null)
    }
}
