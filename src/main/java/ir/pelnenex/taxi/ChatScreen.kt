/*
 * Draws the trip chat screen and a card that announces a message while the chat is closed.
 * ChatScreen keeps only the draft itself: the message list comes from the caller, and sending is
 * handed to onSend, whose true or false result decides whether the draft is cleared. The card
 * reports dismiss and reply taps back through its two callbacks.
 */
package ir.pelnenex.taxi

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The trip's chat with the other side; [onSend] tells whether the message went out. */
@Composable
fun ChatScreen(
    accent: Color,
    accentSoft: Color,
    myRole: String,
    otherName: String,
    messages: List<ChatMessage>,
    onSend: (String) -> Boolean,
    onClose: () -> Unit,
    background: Color,
    otherBubble: Color,
    ink: Color,
    muted: Color,
    token: String,
    tripId: Int,
) {
    // The draft is remembered per trip, so a new tripId starts with an empty field.
    var draft by remember(tripId) { mutableStateOf("") }
    // System back closes the chat through onClose instead of going to the host screen's own back
    // handling.
    BackHandler(onBack = onClose)
    // imePadding keeps the input row above the on-screen keyboard.
    Column(Modifier.fillMaxSize().background(background).statusBarsPadding().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "بازگشت", tint = ink) }
            Text("گفتگو با $otherName", color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        // weight(1f) gives the list the space left by the header and input rows, which keeps the
        // input at the bottom.
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Positive ids are the keys; any other id falls back to the data class hash of all
            // four fields. For example, two messages with id 0 and the same role, text and time
            // get the same key.
            items(messages, key = { it.id.takeIf { id -> id > 0 } ?: it.hashCode() }) { message ->
                val mine = message.senderRole == myRole
                // The user's own messages sit at the start side in the soft accent colour, and the
                // other side's messages sit at the end.
                Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterStart else Alignment.CenterEnd) {
                    Surface(shape = RoundedCornerShape(14.dp), color = if (mine) accentSoft else otherBubble) {
                        Text(message.text, Modifier.padding(horizontal = 12.dp, vertical = 8.dp), color = ink, fontSize = 14.sp)
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Each edit is cut to its first 500 characters, so a longer paste keeps only the
            // start.
            OutlinedTextField(draft, { draft = it.take(500) }, Modifier.weight(1f), placeholder = { Text("پیام", color = muted) })
            // The trimmed text is sent, and the draft is cleared only when onSend returns true, so
            // a failed send keeps what was typed. Whitespace-only drafts disable the button.
            IconButton(onClick = { if (draft.isNotBlank() && onSend(draft.trim())) draft = "" }, enabled = draft.isNotBlank()) {
                Icon(Icons.AutoMirrored.Filled.Send, "ارسال", tint = accent)
            }
        }
    }
}

/** A card for a message from the other side while the chat is closed; [urgent] draws it in red. */
@Composable
fun IncomingTripMessageCard(
    senderLabel: String,
    message: ChatMessage,
    onDismiss: () -> Unit,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
    urgent: Boolean = false,
) {
    Surface(modifier.fillMaxWidth(), RoundedCornerShape(16.dp), Color.White, shadowElevation = 6.dp) {
        Column(Modifier.padding(14.dp)) {
            Text("پیام از $senderLabel", color = if (urgent) PelnenexColors.DriverDanger else PelnenexColors.DriverTextMuted, fontSize = 12.sp)
            // Long messages are cut off after three lines.
            Text(message.text, color = PelnenexColors.DriverText, fontSize = 15.sp, maxLines = 3)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss) { Text("بستن") }
                TextButton(onClick = onOpen) { Text("پاسخ") }
            }
        }
    }
}
