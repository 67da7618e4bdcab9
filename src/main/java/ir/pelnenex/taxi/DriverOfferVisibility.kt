package ir.pelnenex.taxi

import android.app.NotificationManager
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Whether the driver's screen is in front, where offers show in the app instead of the shade. */
object DriverOfferVisibility {
    @Volatile
    private var shellResumed = false

    @Volatile
    private var visibleTripIds: Set<Int> = emptySet()

    /** True when the offer needs no notification: a new one, or one already listed, on a resumed screen. */
    fun suppress(context: Context, tripId: Int, incoming: Boolean): Boolean =
        shellResumed && (incoming || tripId in visibleTripIds)

    fun clearOfferNotification(context: Context) {
        context.getSystemService(NotificationManager::class.java)?.cancel(1001)
    }

    internal fun update(context: Context, resumed: Boolean, tripIds: Set<Int>) {
        shellResumed = resumed
        visibleTripIds = tripIds
        if (resumed && tripIds.isNotEmpty()) clearOfferNotification(context)
    }
}

/** Tells the service which offers the driver sees while the shell is resumed. */
@Composable
fun ObserveDriverOfferVisibility(offerTripIds: Set<Int>) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, offerTripIds) {
        val observer = LifecycleEventObserver { owner, _ ->
            DriverOfferVisibility.update(context, owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED), offerTripIds)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposal(lifecycleOwner, observer)
    }
}
