package ir.pelnenex.taxi

import androidx.compose.runtime.DisposableEffectResult

/**
 * Nothing to release when this effect leaves composition.
 */
class DriverAppShellOnDispose1 : DisposableEffectResult {
    override fun dispose() = Unit
}
