package ir.pelnenex.taxi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Renders one transaction; index must be within items.
 */
class WalletTransactionItemContent(
    private val items: List<WalletTransactionItem>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        WalletTransactionCard(items[index])
    }
}
