package it.blackout.mesh

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Keeps the content's own slot, but draws it above that slot, separated by gap.
private fun Modifier.above(gap: Dp) = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    layout(placeable.width, placeable.height) {
        // The reported size stays the measured size, so the parent still reserves the original
        // slot and neighbours don't shift. Only the drawing moves.
        placeable.place(0, -placeable.height - gap.roundToPx())
    }
}

@Composable
private fun LockPill(lift: Float, modifier: Modifier) {
    val shape = RoundedCornerShape(20.dp)
    Column(
        modifier = modifier
            .width(40.dp)
            .height(68.dp)
            .clip(shape)
            .background(Theme.tile)
            .litEdge(shape)
            .padding(vertical = 12.dp)
            .clearAndSetSemantics {
                // Clearing the children's semantics makes screen readers announce the pill as one
                // element, not as two separate icons.
                contentDescription = "Walkie-talkie mode"
                stateDescription = "Drag up to lock hands-free, or release to send audio."
            },
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Brightens as lift grows.
        Ic(
            29,
            tint = Theme.text.copy(alpha = 0.6f + 0.4f * lift),
            size = 18.dp,
        )
        Ic(
            18,
            tint = Theme.dim,
            size = 18.dp,
            // Visual-only transform driven by lift; never re-measures.
            modifier = Modifier.graphicsLayer {
                // Moves up half the icon's own height at full lift, e.g. an 18dp icon rises 9dp at
                // lift 1.
                translationY = -size.height / 2f * lift
                // At lift 0 this icon is invisible.
                alpha = lift
            },
        )
    }
}
