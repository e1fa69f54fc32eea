package it.blackout.mesh

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** The recording strip: elapsed seconds, a blinking dot, and either the Cancel control
 * (when the recording is locked) or the slide-to-cancel hint.
 */
@Composable
internal fun RecordingStrip(v: VoiceComposer, modifier: Modifier = Modifier) {
    val rec = v.rec
    // recordedMs() returns long; use Long-backed state to avoid int truncation.
    val ms = remember { mutableLongStateOf(0L) }
    // Restarts when rec.on flips. Once it is false the loop never runs, so ms keeps its last
    // reading.
    LaunchedEffect(rec.on) {
        while (rec.on) { ms.longValue = VoiceAudio.recordedMs(); delay(100) }
    }
    // Integer division truncates and the display caps at 10: 12,345 ms gives 12, then shows 10;
    // 999 ms still shows 0.
    val secs = ((ms.longValue / 1000).toInt()).coerceAtMost(10)
    val calm = Motion.calm
    // Keyed on rec.on and calm so the blink restarts from full opacity whenever recording toggles
    // or reduced motion changes. With calm set, the dot stays at 1f and never blinks.
    val blink by produceState(1f, rec.on, calm) {
        value = 1f
        if (calm) return@produceState
        var on = true
        // Runs until a key changes or the strip leaves composition, which cancels this coroutine.
        while (true) {
            delay(500)
            on = !on
            value = if (on) 1f else 0.3f
        }
    }
    // Shared by both layouts so the indicator looks the same whether or not the recording is
    // locked.
    val dot: @Composable () -> Unit = {
        Box(Modifier.size(10.dp).clip(CircleShape).background(danger.copy(alpha = blink)))
        Spacer(Modifier.width(8.dp))
        Txt("● REC ${secs}s${if (rec.locked) " locked" else ""}",
            size = 14, weight = FontWeight.Bold, color = danger)
    }
    if (rec.locked) {
        // Grow when accessibility text is large so labels don't clip.
        Row(
            modifier.heightIn(min = 52.dp).clip(RoundedCornerShape(26.dp))
                .background(Theme.tile).padding(start = 18.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Combine REC + timer into a single focusable unit.
            Row(
                Modifier.semantics(mergeDescendants = true) {
                    // Built from the capped secs, so the spoken time matches the visible one.
                    contentDescription = "Recording, $secs seconds"
                },
                verticalAlignment = Alignment.CenterVertically,
            ) { dot() }
            // Wrap cancel in a weighted Row for centring under large fonts.
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                val pill = RoundedCornerShape(24.dp)
                // The min height keeps the Cancel touch target at least 48dp even when the row is
                // compact.
                Box(
                    Modifier.heightIn(min = 48.dp).clip(pill)
                        .tap(Press(shape = pill)) { v.end(false) }
                        .semantics { role = Role.Button }
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // maxLines = 1 keeps the label from wrapping when the weighted row is narrow.
                    Txt("Cancel", size = 15, weight = FontWeight.SemiBold, maxLines = 1)
                }
            }
        }
    } else {
        // Slide hint grows with font scale; balance REC + hint.
        Row(
            modifier.heightIn(min = 52.dp).clip(RoundedCornerShape(26.dp))
                .background(Theme.tile).padding(horizontal = 18.dp)
                // Merge tree so REC + timer are announced as one unit.
                .semantics(mergeDescendants = true) {
                    contentDescription = "Recording, $secs seconds, slide up to lock, release to send"
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            dot()
            // Wrap hint in a weighted row so it stays centred as accessibility text grows.
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                Ic(12, tint = Theme.dim, size = 16.dp)
                Spacer(Modifier.width(2.dp))
                Txt("Slide away to cancel", size = 14, color = Theme.dim, maxLines = 1)
            }
        }
    }
}
