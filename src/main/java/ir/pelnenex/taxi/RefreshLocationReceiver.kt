package ir.pelnenex.taxi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.State

class RefreshLocationReceiver(private val refreshLocationState: State<() -> Unit>) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Reads the State on every broadcast, so the latest callback runs.
        refreshLocationState.value.invoke()
    }
}
