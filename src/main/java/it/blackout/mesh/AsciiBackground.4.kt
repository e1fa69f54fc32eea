package it.blackout.mesh

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Preview of a background style: a sample group chat drawn over the ASCII backdrop. */
@Composable
private fun BgPreview(s: BgStyle) {
    // One shape serves both clip and background so the corners match.
    val shape = RoundedCornerShape(22.dp)
    Box(
        Modifier
            .fillMaxWidth()
            .height(if (Here.wide) 168.dp else 150.dp)
            .clip(shape)
            .background(Theme.bg, shape)
    ) {
        // Drawn first so the chat column stacks on top of it, with animation turned off for the
        // static preview.
        AsciiBackdrop(s, Modifier.fillMaxSize(), animate = false)
        // SpaceBetween pins the title to the top and the bubbles to the bottom.
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.SpaceBetween) {
            // Single lines keep content inside the fixed card height.
            Txt("My group", 17, FontWeight.Black, maxLines = 1)
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Incoming message bubble
                Box(
                    Modifier
                        .background(Theme.card, RoundedCornerShape(18.dp))
                        .padding(horizontal = 14.dp, vertical = 9.dp)
                ) {
                    Txt("Meet at the bridge at 6.", 14, maxLines = 1)
                }
                // Outgoing message bubble, right-aligned
                Box(
                    Modifier
                        .align(Alignment.End)
                        .background(Theme.text, RoundedCornerShape(18.dp))
                        .padding(horizontal = 14.dp, vertical = 9.dp)
                ) {
                    // The bubble fill is Theme.text, so a fixed dark color keeps this text
                    // readable against it.
                    Txt("On my way", 14, color = Color(0xFF111111), maxLines = 1)
                }
            }
        }
    }
}
