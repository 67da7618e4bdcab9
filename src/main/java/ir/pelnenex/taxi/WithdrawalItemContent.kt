package ir.pelnenex.taxi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

/**
 * Renders one withdrawal row; index must be within items.
 */
class WithdrawalItemContent(
    private val items: List<WithdrawalItem>,
    private val scope: CoroutineScope,
    private val token: String?,
    private val banner: MutableState<String?>,
    private val refreshKey: MutableState<Int>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val withdrawal = items[index]
        // The click action is rebuilt only when the scope, token or item changes
        val click = remember(scope, token, withdrawal) {
            withdrawalClickAction(
                withdrawal = withdrawal,
                scope = scope,
                token = token,
                banner = banner,
                refreshKey = refreshKey,
            )
        }
        WithdrawalCard(withdrawal, click)
    }
}
