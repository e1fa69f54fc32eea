package it.blackout.mesh

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

// Row of level bars; bars up to the playback progress are drawn fully opaque.
@Composable
private fun Bars(
    levels: FloatArray?,
    progress: Float,
    ink: Color,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.height(48.dp),
        horizontalArrangement = Arrangement.spacedBy(2.5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (i in 0 until BAR_COUNT) {
            // A null or short levels array gives flat 4dp bars. Level 1 gives 18dp.
            val l = levels?.getOrNull(i) ?: 0f
            // A bar counts as played once progress reaches its centre, (i + 0.5) / 20. Progress
            // 0.5 marks bars 0–9, since bar 9's centre is 0.475 and bar 10's is 0.525. Progress 0
            // marks none.
            val played = progress > 0f && (i + 0.5f) / BAR_COUNT <= progress
            Box(
                Modifier
                    .width(2.5.dp)
                    .height((4 + 14 * l).dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(ink.copy(alpha = if (played) 1f else 0.5f)),
            )
        }
    }
}

private const val BAR_COUNT = 20

/**
 * Seek handling for a **horizontal** bar: taps and drags are reported as a fraction
 * of this view's width.
 */
private fun Modifier.seekBars(
    id: String,
    drag: (Float) -> Unit,
    seek: (Float) -> Unit,
    hold: () -> Unit,
): Modifier = composed {
    // Keyed on id, so the gesture detectors restart when id changes.
    pointerInput(id) {
        detectTapGestures(
            onTap = { seek((it.x / size.width).coerceIn(0f, 1f)) },
            onPress = { hold() },
        )
    }.pointerInput(id) {
        // Consuming the change keeps other handlers from also acting on the drag. Fractions are
        // clamped to 0..1 when the pointer leaves the view.
        detectHorizontalDragGestures(onHorizontalDrag = { change, _ ->
            change.consume()
            drag((change.position.x / size.width).coerceIn(0f, 1f))
        })
    }
}
