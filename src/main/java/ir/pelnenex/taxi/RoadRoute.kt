package ir.pelnenex.taxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

private val understoodLabelLambda: @Composable RowScope.() -> Unit
    get() = { Text("متوجه شدم") }

private val pointAccessLabelLambda: @Composable () -> Unit
    get() = { Text("دسترسی خودرو به نقطه\u0654 انتخابی") }

/**
 * OpenStreetMap data requires attribution, and this label keeps that credit visible.
 */
private val osmAttributionLabelLambda: @Composable RowScope.() -> Unit
    get() = {
        Text(
            text = "© OpenStreetMap",
            color = Color(0xFF40546B),
            fontSize = 11.sp
        )
    }
