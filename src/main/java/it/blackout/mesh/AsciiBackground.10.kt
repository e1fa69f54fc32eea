package it.blackout.mesh

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// Switch for the drift flag; each flip buzzes before it is applied.
@Composable
private fun DriftRow(s: BgStyle, enabled: Boolean, set: (Boolean) -> Unit) {
    SettingsRow(
        checked = s.drift,
        enabled = enabled,
        onCheckedChange = { on ->
            Buzz.play(if (on) 3 else 4)
            set(on)
        },
    )
}

@Composable
private fun ColumnScope.backgroundPageRow(s: BgStyle, context: Context) {
    // Drift can only be changed while the background is on.
    DriftRow(s, s.on) { on -> backgroundPageSet(context, s.copy(drift = on)) }
}

// Draws the sliding highlight behind the chosen option: a dark shadow
// one dp lower, then the light pill on top.
private fun bgChoiceDraw(
    options: List<*>,
    at: State<Float>,
    drawScope: DrawScope,
) {
    val gap = with(drawScope) { 4.dp.toPx() }
    // Each option gets an equal share of the width left after the gaps between options, so at
    // least one option is expected. For example, 300px with three options and 12px gaps gives (300
    // - 24) / 3 = 92px each.
    val w = (drawScope.size.width - gap * (options.size - 1)) / options.size
    // A progress of 1 puts the pill at the second slot's left edge, and fractions fall between
    // slots.
    val x = bgChoiceProgress(at) * (w + gap)
    val inset = with(drawScope) { 4.dp.toPx() }
    val h = drawScope.size.height - inset * 2
    // The shadow is drawn first so the pill covers all of it except the one-dp strip below.
    drawScope.drawRoundRect(
        color = Color.Black.copy(alpha = 0.35f),
        topLeft = Offset(x, inset + with(drawScope) { 1.dp.toPx() }),
        size = Size(w, h),
        cornerRadius = CornerRadius(h / 2),
    )
    drawScope.drawRoundRect(
        color = Color(0xFFFAFAFA),
        topLeft = Offset(x, inset),
        size = Size(w, h),
        cornerRadius = CornerRadius(h / 2),
    )
}

/**
 * Rounds to the nearest whole value, with halves going up, so 2.5 becomes 3.
 */
private fun bgStrengthChange(change: (Int) -> Unit, v: Float) =
    change(v.roundToInt())
