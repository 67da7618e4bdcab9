package ir.pelnenex.taxi

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ReceiverDisposableEffect(private val context: Context, private val receiver: RefreshLocationReceiver, private val lifecycleOwner: LifecycleOwner, private val observer: LifecycleEventObserver) : DisposableEffectResult {
    /**
     * Undoes both registrations; unregisterReceiver throws IllegalArgumentException if this
     * receiver is no longer registered.
     */
    override fun dispose() {
        context.unregisterReceiver(receiver)
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
