package ir.pelnenex.taxi

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to PassengerTripViewModel.currentUpdateSafety. */
private class CurrentUpdateSafetyReference(
    viewModel: PassengerTripViewModel,
) : FunctionReferenceImpl(
    0,
    viewModel,
    PassengerTripViewModel::class.java,
    "currentUpdateSafety",
    "currentUpdateSafety\$app()Lir/pelnenex/taxi/UpdateTripSafety;",
    0,
),
    Function0<UpdateTripSafety> {
    /**
     * Calls the view model on every invoke, returning the value at call time rather than at
     * construction.
     */
    override fun invoke(): UpdateTripSafety = (receiver as PassengerTripViewModel).currentUpdateSafety()
}
