package ir.pelnenex.taxi

/**
 * Lets the retry be passed wherever a () -> Unit callback is expected.
 */
class RetryFareAction(private val viewModel: PassengerTripViewModel) : () -> Unit {
    override fun invoke() = viewModel.retryFare()
}
