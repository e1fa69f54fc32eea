package it.blackout.mesh

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private fun seekBarsHolds(holds: State<() -> Unit>): () -> Unit = holds.value

private fun getRecordingMs(ms: MutableLongState): Long = ms.value

private fun setRecordingMs(ms: MutableLongState, l: Long) { ms.value = l }

private fun blinkAlpha(blink: State<Float>): Float = blink.value

private fun holdStarts(starts: State<() -> Boolean>): () -> Boolean = starts.value

private fun holdEnds(ends: State<(Boolean) -> Unit>): (Boolean) -> Unit = ends.value

private fun holdLocks(locks: State<() -> Unit>): () -> Unit = locks.value

private fun getLift(lift: MutableFloatState): Float = lift.value

private fun setLift(lift: MutableFloatState, f: Float) { lift.value = f }

private fun getGrow(grow: State<Float>): Float = grow.value

private fun getWhy(why: MutableState<Boolean>): Boolean = why.value

private fun setWhy(why: MutableState<Boolean>, z: Boolean) { why.value = z }

private fun getOff(off: MutableState<Boolean>): Boolean = off.value

private fun setOff(off: MutableState<Boolean>, z: Boolean) { off.value = z }

private fun getRisk(risk: MutableState<Boolean>): Boolean = risk.value

private fun setRisk(risk: MutableState<Boolean>, z: Boolean) { risk.value = z }

private fun getReplyingNow(replyingNow: State<() -> Message?>): () -> Message? = replyingNow.value

private fun getSentNow(sentNow: State<() -> Unit>): () -> Unit = sentNow.value

private fun voiceNoteSpokenSemantics(secs: Int, semantics: SemanticsPropertyReceiver) { semantics.contentDescription = Voice.spoken(secs) + ". Play it on a phone" }

// Accessibility progress action: steps the playhead towards the requested value.
private fun progressMeasure(at: Float, m: Message, v: Float): Boolean {
    // Each call moves one step towards v, however far away v is. When v equals at, nothing moves.
    // Returning true reports the action as handled either way.
    if (v != at) VoiceAudio.seek(m.id, Voice.stepped(at, v > at))
    return true
}

private fun voiceNoteSemantics(secs: Int, live: Boolean, at: Float, count: Int, m: Message, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = Voice.spoken(secs)
    // Only a live note exposes its position, the 0..1 progress range and the setProgress action.
    if (live) {
        semantics.stateDescription = Voice.positionSpoken(at, count)
        semantics.progressBarRangeInfo = ProgressBarRangeInfo(at, 0f..1f)
        semantics.setProgress { v -> progressMeasure(at, m, v) }
    }
}

private fun onPlayError(ctx: android.content.Context, failed: MutableState<Boolean>) {
    setFailed(failed, true)
    android.widget.Toast.makeText(ctx, "Can't play this voice note.", android.widget.Toast.LENGTH_SHORT).show()
}

private fun togglePlay(m: Message, frames: ByteArray, ctx: android.content.Context, failed: MutableState<Boolean>) {
    Buzz.play(2)
    VoiceAudio.toggle(m.id, frames) { onPlayError(ctx, failed) }
}

private fun onDragChanged(drag: MutableState<Float>, it: Float) { setDrag(drag, it) }

private fun onSeekFinished(m: Message, it: Float) { VoiceAudio.seek(m.id, it) }

@Composable
private fun seekBarsModifier(drag: (Float) -> Unit, seek: (Float) -> Unit, hold: () -> Unit, id: String, modifier: Modifier): Modifier {
    // Both pointerInput blocks restart only when id changes. These states let the running gestures
    // call the latest lambdas without a restart.
    val dragState = rememberUpdatedState(drag)
    val seekState = rememberUpdatedState(seek)
    val holdState = rememberUpdatedState(hold)
    return modifier
        // Hold: waits out touch slop so a scroll starting here scrolls instead; a touch that
        // moves ever so slightly still reads as a tap.
        .pointerInput(id) {
            awaitEachGesture {
                // The down is accepted even if another handler already consumed it, so hold
                // detection still sees touches that a parent or sibling claimed.
                val down = awaitFirstDown(requireUnconsumed = false)
                var moved = false
                val slop = viewConfiguration.touchSlop
                // The hold callback runs only when every pointer lifts before the long-press
                // timeout and the first pointer never moves past touch slop. A timeout yields null
                // and a move yields false, so a press held past the timeout calls nothing.
                if (withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                        do {
                            val event = awaitPointerEvent(PointerEventPass.Main)
                            // If the first pointer drops out of the event, the gesture ends as
                            // false and no hold fires.
                            val track = event.changes.firstOrNull { c -> c.id == down.id }
                                ?: return@withTimeoutOrNull false
                            if ((track.position - down.position).getDistance() > slop) {
                                moved = true
                                return@withTimeoutOrNull false
                            }
                        } while (event.changes.any { c -> c.pressed })
                        // Reached only when no pointer is still pressed, meaning the touch lifted
                        // in time without moving.
                        true
                    } == true) holdState.value()
                // After a move, wait for the pointer to lift before the next gesture.
                if (moved) do { val e = awaitPointerEvent(PointerEventPass.Main) } while (e.changes.any { c -> c.pressed })
            }
        }
        // Drag: continuous seek while the pointer moves.
        .pointerInput(id) {
            // Positions are divided by the width to give a fraction, e.g. x = 150 on a 300 px bar
            // gives 0.5. They are not clamped, so a drag past either edge gives values below 0 or
            // above 1. Both drag end and cancel pass -1f to seek.
            detectHorizontalDragGestures(
                onDragStart = { x -> dragState.value(x.x / size.width) },
                onDragEnd = { seekState.value(-1f) },
                onDragCancel = { seekState.value(-1f) },
                onHorizontalDrag = { change, _ ->
                    dragState.value(change.position.x / size.width)
                },
            )
        }
}

private fun speedDescription(s: Float, semantics: SemanticsPropertyReceiver) { semantics.contentDescription = Voice.speedSpoken(s) }

private fun handsFreeDescription(secs: Int, semantics: SemanticsPropertyReceiver) { semantics.contentDescription = "Recording hands-free, " + Voice.label(secs) }

private fun cancelDescription(semantics: SemanticsPropertyReceiver) { semantics.contentDescription = "Cancel voice note" }

private fun recordingDescription(secs: Int, semantics: SemanticsPropertyReceiver) { semantics.contentDescription = "Recording, " + Voice.label(secs) + ". Slide away to cancel" }

private fun holdMicSemantics(v: VoiceComposer, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Hold to record a voice note"
    semantics.customActions = listOf(CustomAccessibilityAction("Record hands-free") {
        v.handsFree()
        true
    })
}

@Composable
private fun RecordingStripContent(rec: VoiceRec, secs: Int, blink: State<Float>) {
    Box(
        Modifier.size(10.dp).background(
            Theme.help.copy(alpha = if (rec.full) 1f else blinkAlpha(blink)), CircleShape
        )
    )
    Spacer(Modifier.width(10.dp))
    Txt(Voice.label(secs), size = 16, w = FontWeight.SemiBold)
}
