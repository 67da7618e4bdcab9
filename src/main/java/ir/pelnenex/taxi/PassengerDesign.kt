package ir.pelnenex.taxi

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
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

/** The passenger's second action, outlined under the main one. */
@Composable
fun PaxSecondary(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    OutlinedButton(onClick, Modifier.fillMaxWidth().height(50.dp), enabled, PassengerDesign.radius) {
        Text(text, color = if (enabled) PassengerDesign.blue else PassengerDesign.muted, fontSize = 15.sp)
    }
}

/** One end of a trip: a round dot for the origin, a square one for the destination. */
@Composable
fun PaxAddress(destination: Boolean, label: String, address: String?) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(12.dp).background(if (destination) PassengerDesign.ink else PassengerDesign.blue, if (destination) RoundedCornerShape(2.dp) else CircleShape))
        Spacer(Modifier.width(12.dp))
        Column {
            Text(label, color = PassengerDesign.muted, fontSize = 12.sp)
            Text(tripAddressLabel(address), color = PassengerDesign.ink, fontSize = 14.sp, maxLines = 2)
        }
    }
}
