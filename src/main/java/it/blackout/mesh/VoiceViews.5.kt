package it.blackout.mesh

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// ── MIC CLUSTER ───────────────────────────────────────────────────────

/** The composer mic slot: hold-to-talk, or the send pad once locked. */
@Composable
fun MicButton(v: VoiceComposer) {
    // Both flags must hold, so a leftover locked flag while not recording still shows the hold
    // mic.
    if (v.rec.on && v.rec.locked) LockedSend(v) else HoldMic(v)
}

@Composable
private fun HoldMic(v: VoiceComposer) {
    val rec = v.rec
    // Keep the latest slice callbacks valid without restarting the gesture
    // coroutine mid-hold.
    val starts = rememberUpdatedState(v.begin)
    val ends = rememberUpdatedState(v.end)
    val locks = rememberUpdatedState(v.lock)
    // Written by the gesture callback and read only by LockPill, so drag progress reaches the pill
    // without restarting the gesture.
    var lift by remember { mutableFloatStateOf(0f) }
    // Scale draws without changing layout. At 1.22 the 52dp circle paints about 63dp and overlaps
    // its neighbours instead of pushing them.
    val grow by animateFloatAsState(
        if (rec.on) 1.22f else 1f,
        Motion.round(),
        label = "mic",
    )
    // `awaitEachGesture` restarts the body as each new gesture begins;
    // `locks`/`ends` are State reads so a slice that recomposes mid-hold
    // reaches the in-flight gesture.
    val gesture = Modifier
        .sizeIn(minWidth = 52.dp, minHeight = 52.dp)
        .semantics { holdMicSemantics(v, this) }
        .pointerInput(Unit) {
            // The Unit key means recomposition never restarts this coroutine, so callbacks changed
            // mid-hold arrive only through the State wrappers.
            awaitEachGesture { holdMicGesture(rec, starts, { lift = it }, locks, ends) }
        }

    Box(gesture, contentAlignment = Alignment.Center) {
        // ↑ Lock ring floats clear above the held circle.
        if (rec.on) {
            // Composed only while recording, so the pill appears with the hold and leaves when it
            // ends.
            LockPill(lift, Modifier.align(Alignment.TopCenter).above(10.dp))
        }
        // The solid round mic.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(52.dp)
                .scale(grow)
                .background(if (rec.on) Theme.help else Theme.tile, CircleShape)
                .litEdge(CircleShape)
        ) {
            Ic(34, if (rec.on) Color.White else Theme.text, 22.dp)
        }
    }
}
