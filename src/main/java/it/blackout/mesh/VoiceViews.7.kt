package it.blackout.mesh

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// The locked send button: a tappable circle whose semantics carry the current label.
@Composable
private fun LockedSend(v: VoiceComposer) {
    val label = if (v.rec.full) "Send voice note" else "Stop and send"
    // The outer box keeps the touch target at least 52dp. Tapping always calls end(true),
    // whichever label is read out.
    Box(
        Modifier
            .sizeIn(minWidth = 52.dp, minHeight = 52.dp)
            .tap(Press(haptic = 7)) { v.end(true) }
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center
    ) {
        // Scale affects only drawing, so the circle appears about 63.4dp wide (52 × 1.22) while
        // taking just 52dp of layout.
        Box(Modifier.size(52.dp).scale(1.22f).background(Theme.help, CircleShape).litEdge(CircleShape), contentAlignment = Alignment.Center) {
            Ic(3, Color.White, 22.dp)
        }
    }
}
