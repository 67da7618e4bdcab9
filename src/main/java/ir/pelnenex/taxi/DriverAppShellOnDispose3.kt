package ir.pelnenex.taxi

import androidx.compose.runtime.DisposableEffectResult
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import kotlin.jvm.internal.Ref

class DriverAppShellOnDispose3(
    private val disposed: Ref.BooleanRef,
    private val fusedLocationClient: FusedLocationProviderClient,
    private val callback: LocationCallback,
) : DisposableEffectResult {
    override fun dispose() {
        // Set the flag before unsubscribing so callbacks still in flight can see it and stop.
        disposed.element = true
        fusedLocationClient.removeLocationUpdates(callback)
    }
}
