package it.blackout.mesh

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException

/**
 * Hold-to-record gesture for the chat mic. The press starts the capture unless [rec] is already
 * on or [starts] refuses, in which case the finger just comes up quietly. The finger path is
 * classified by [Voice.slide]: LOCK hands the capture to [locks], CANCEL or a lost pointer ends it
 * without sending, and a plain release sends it. Callbacks are read from their states at fire time.
 */
internal suspend fun AwaitPointerEventScope.holdMicGesture(
    rec: VoiceRec,
    starts: State<() -> Boolean>,
    lift: MutableFloatState,
    locks: State<() -> Unit>,
    ends: State<(Boolean) -> Unit>
) {
    val down = awaitFirstDown()
    // Consuming the press keeps parent gestures from also claiming it.
    down.consume()
    // If a capture is already running or the start is refused, wait out this touch so it starts
    // nothing.
    if (rec.on || !starts.value()) {
        waitForUpOrCancellation()
        return
    }
    var sendIt = true
    try {
        // One dp in pixels, the threshold Voice uses when it reads lift and slide from the finger
        // position.
        val nudge = 1.dp.toPx()
        do {
            val event = awaitPointerEvent()
            // Losing the original pointer discards the capture instead of sending it.
            val c = event.changes.firstOrNull { it.id == down.id } ?: run {
                sendIt = false
                break
            }
            if (!c.pressed) break
            lift.floatValue = Voice.lift(c.position.y, nudge)
            when (Voice.slide(c.position.x, c.position.y, size.width, size.height, nudge)) {
                Voice.Slide.LOCK -> {
                    // Locked: reset the lift and hand the running capture to the owner.
                    c.consume()
                    lift.floatValue = 0f
                    locks.value()
                    return
                }
                Voice.Slide.CANCEL -> {
                    sendIt = false
                    break
                }
                Voice.Slide.HOLD -> c.consume()
            }
        } while (true)
    } catch (e: CancellationException) {
        lift.floatValue = 0f
        // A capture already locked is left running for its owner; otherwise it is ended unsent
        // before the cancellation propagates.
        if (!rec.locked) ends.value(false)
        throw e
    }
    // A plain release sends; a CANCEL slide or a lost pointer ends unsent.
    lift.floatValue = 0f
    ends.value(sendIt)
}
