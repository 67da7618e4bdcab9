package ir.pelnenex.taxi

/**
 * Hands each CargoSpecs to viewModel.updateCargo unchanged.
 */
class UpdateCargoAction(private val viewModel: PassengerTripViewModel) : (CargoSpecs) -> Unit {
    override fun invoke(specs: CargoSpecs) = viewModel.updateCargo(specs)
}
