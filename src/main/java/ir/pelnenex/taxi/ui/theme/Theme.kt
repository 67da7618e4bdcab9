package ir.pelnenex.taxi.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import ir.pelnenex.taxi.pelnenexColorScheme

/**
 * Wraps content in MaterialTheme using the light color scheme and the package's shared typography.
 */
@Composable
fun PelnenexTheme(
    darkTheme: Boolean = false,
    dynamicColor: Boolean = false, // غیرفعال
    content: @Composable () -> Unit,
) {
    // darkTheme is ignored; the light scheme is always used
    val colors = pelnenexColorScheme(false)

    MaterialTheme(
        colorScheme = colors,
        typography = typography,
        content = content,
    )
}
