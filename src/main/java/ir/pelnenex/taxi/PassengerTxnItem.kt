package ir.pelnenex.taxi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class PassengerTxnItem(private val items: List<PassengerTxn>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this throws IndexOutOfBoundsException.
        val item = items[index]
        PassengerTxnRow(item)
    }
}
