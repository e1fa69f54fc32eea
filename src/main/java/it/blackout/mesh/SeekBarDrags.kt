package it.blackout.mesh

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Scrub / seek gesture for the voice-note transport bar.
 *
 * While dragging, [drags] receives the current position; on release the last position is passed
 * to [seeks], and [drags] is cleared with null on end or cancel.
 */
internal suspend fun PointerInputScope.seekBarDrags(
    drags: State<(Float?) -> Unit>,
    seeks: State<(Float) -> Unit>
) {
    // Kept across callbacks because onDragEnd gets no position, so release seeks to the last
    // reported point. onDragStart always sets it, so the 0f start is never sent, and a cancelled
    // drag never seeks.
    var last = 0f
    detectHorizontalDragGestures(
        onDragStart = {
            last = Voice.seekAt(it.x, size.width)
            drags.value(last)
        },
        onDragEnd = { seeks.value(last); drags.value(null) },
        onDragCancel = { drags.value(null) },
        onHorizontalDrag = { ch, _ ->
            ch.consume()
            last = Voice.seekAt(ch.position.x, size.width)
            drags.value(last)
        }
    )
}
