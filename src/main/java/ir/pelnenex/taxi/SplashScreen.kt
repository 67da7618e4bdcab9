/*
 * Fills the screen with the app name in white, 34 sp bold, centred on a vertical gradient between
 * the two brand splash colours, and calls onDone once after 1.2 seconds.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** The brand screen shown for a moment before the app; then [onDone]. */
@Composable
fun SplashScreen(onDone: () -> Unit) {
    // Keyed on Unit, the effect starts once when the screen enters composition and is not
    // restarted by recomposition; if the screen leaves before the 1,200 ms delay ends, the
    // coroutine is cancelled and onDone is never called.
    LaunchedEffect(Unit) {
        delay(1_200)
        onDone()
    }
    Box(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(PelnenexColors.BrandSplashTop, PelnenexColors.BrandSplashBottom))),
        contentAlignment = Alignment.Center,
    ) {
        Text(stringResource(R.string.app_name), color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
    }
}
