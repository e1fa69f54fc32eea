package it.blackout.mesh

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private const val LOCK_PILL = 68

// A voice note in the thread, shown as a compact row with its length.
@Composable
fun VoiceNoteRow(m: Message, onWhite: Boolean, preview: Boolean, hold: () -> Unit) {
    val ctx = LocalContext.current
    // Without voice frames nothing is drawn; the function returns before any layout.
    val frames = m.voice ?: return
    val arrived = m.id
    // Frame count is only recomputed when the message changes.
    val frameCount = remember(arrived) { Voice.split(frames)?.size ?: 0 }
    // A null split counts as zero frames.
    val seconds = Voice.seconds(frameCount)
    // On white backgrounds the ink is fixed black, not the theme colour.
    val ink = if (onWhite) Color.Black else Theme.text
    Column(
        Modifier.padding(horizontal = 16.dp, vertical = 11.dp).semantics(mergeDescendants = true) {
            contentDescription = "Voice note, " + Voice.label(seconds)
        }
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Ic(34, ink, 18.dp)
            Spacer(Modifier.width(6.dp))
            Txt("Voice note, " + Voice.label(seconds), 17, FontWeight.SemiBold, ink)
        }
        Txt("Play it on a phone", 14, color = ink.copy(alpha = 0.6f))
    }
}
