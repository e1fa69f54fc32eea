package it.blackout.mesh

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun SpeedChip(ink: Color, fill: Color, enabled: Boolean) {
    val ctx = LocalContext.current
    val s = VoiceAudio.speed(ctx)
    val r = RoundedCornerShape(13.dp)
    // The outer box keeps a 48dp minimum height so the touch target stays large while the visible
    // pill inside is only 26dp tall. Clipping to the same shape keeps the press feedback inside
    // the rounded corners.
    Box(
        Modifier.heightIn(min = 48.dp).clip(r)
            .tap(Press(shape = r, haptic = 5), enabled, onClick = { VoiceAudio.cycleSpeed(ctx) }, label = "Change")
            .semantics { contentDescription = "Playback speed ${Voice.speedLabel(s)}. Double tap to change."; role = Role.Button },
        contentAlignment = Alignment.Center
    ) {
        Box(Modifier.widthIn(min = 38.dp).height(26.dp).background(fill, r).padding(horizontal = 8.dp), contentAlignment = Alignment.Center) {
            Txt(Voice.speedLabel(s), 13, FontWeight.SemiBold, ink, maxLines = 1)
        }
    }
}

@Composable
fun CantPlayNote(onWhite: Boolean) {
    // On a white bubble the note uses black instead of the theme text color. Either way it is
    // drawn at 60% opacity.
    val ink = (if (onWhite) Color(0xFF000000) else Theme.text).copy(alpha = .60f)
    Txt("Can't play this voice note.", 13, ink = ink, modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 10.dp))
}
