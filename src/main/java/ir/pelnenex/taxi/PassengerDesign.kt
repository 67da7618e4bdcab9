package ir.pelnenex.taxi

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The passenger screens' palette and corner shape, from the shared colours. */
object PassengerDesign {
    val ink = PelnenexColors.PaxText
    val muted = PelnenexColors.PaxTextMuted
    val blue = PelnenexColors.PaxPrimary
    val line = PelnenexColors.PaxBorder
    val soft = PelnenexColors.PaxPrimaryTint
    val red = PelnenexColors.PaxDanger
    val radius = RoundedCornerShape(14.dp)
}

// Capitalised names used by some passenger screens for the same colours.
val PassengerDesign.Ink get() = ink
val PassengerDesign.Muted get() = muted
val PassengerDesign.Blue get() = blue
val PassengerDesign.Line get() = line
val PassengerDesign.Soft get() = soft

/** The passenger's main full-width button; while [busy] it shows a spinner and takes no taps. */
@Composable
fun PaxButton(text: String, onClick: () -> Unit, enabled: Boolean = true, busy: Boolean = false) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(54.dp),
        enabled = enabled && !busy,
        shape = PassengerDesign.radius,
        colors = ButtonDefaults.buttonColors(containerColor = PassengerDesign.blue),
    ) {
        if (busy) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
        else Text(text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/** A boxed line of guidance; an [error] notice is red. */
@Composable
fun PaxNotice(text: String, error: Boolean = false) {
    Surface(Modifier.fillMaxWidth().padding(top = 12.dp), PassengerDesign.radius, if (error) Color(0xFFFDECEE) else PassengerDesign.soft) {
        Box(Modifier.padding(14.dp)) {
            Text(text, color = if (error) PassengerDesign.red else PassengerDesign.ink, fontSize = 13.sp)
        }
    }
}
