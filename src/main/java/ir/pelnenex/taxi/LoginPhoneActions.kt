/*
 * Wraps the caller's content in a column that scrolls itself into view when the soft keyboard
 * opens while that content has focus. The modifier given to content writes focus into
 * phoneFocused, which keys an effect that watches the keyboard's bottom inset and, once it is
 * above zero, waits a frame and asks the column to be brought into view.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalDensity
import kotlinx.coroutines.flow.collectLatest

/** Keeps the phone input visible while the keyboard is open. */
@Composable
fun LoginPhoneActions(content: @Composable (Modifier) -> Unit) {
    val bringIntoView = remember { BringIntoViewRequester() }
    val ime = WindowInsets.ime
    val density = LocalDensity.current
    var phoneFocused by remember { mutableStateOf(false) }

    // The effect restarts whenever focus, insets or density change, and losing focus ends it,
    // which cancels the inset collection.
    LaunchedEffect(phoneFocused, ime, density) {
        if (!phoneFocused) return@LaunchedEffect
        snapshotFlow { ime.getBottom(density) }
            .collectLatest { bottom ->
                if (bottom > 0) {
                    // collectLatest drops a pending wait when the inset changes again, so only the
                    // newest height leads to a request.
                    withFrameNanos { }
                    bringIntoView.bringIntoView()
                }
            }
    }

    Column(
        modifier = Modifier.bringIntoViewRequester(bringIntoView),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Content must apply this modifier to the phone field; otherwise phoneFocused stays false
        // and nothing scrolls.
        content(
            Modifier.onFocusChanged { focusState ->
                phoneFocused = focusState.isFocused
            },
        )
    }
}
