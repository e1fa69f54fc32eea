/*
 * Shared touch feedback and edge drawing for the screens. The tap modifiers add a hand pointer on
 * hover and a click that uses a Press as its indication, and Ink wraps a full-width row in them
 * with rowPress. litEdge and safeRing draw rims around a shape. safeRing reads the SafeMoment's
 * ring value while drawing, so the ring follows that animation.
 */
package it.blackout.mesh

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** Press feedback of a row in a list or a card of rows. */
val rowPress = Press(0.99f, RoundedCornerShape(16.dp), 0.12f, 0.04f)

/** The screens also call [CardPress] by this name. */
val cardPress get() = CardPress

/**
 * Makes this tappable with [press] as its feedback: a hand pointer, a click that runs [onClick],
 * and [role] and [label] for a screen reader. Nothing happens while [enabled] is false.
 */
fun Modifier.tap(
    press: Press,
    enabled: Boolean = true,
    role: Role? = Role.Button,
    label: String? = null,
    onClick: () -> Unit,
): Modifier = this
    .pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default)
    .clickable(interactionSource = null, indication = press, enabled = enabled, onClickLabel = label, role = role, onClick = onClick)

/** [tap] with its action under the name one screen uses. */
fun Modifier.tap(press: Press, action: () -> Unit): Modifier = tap(press, onClick = action)

/** A full-width tappable area holding [content]. */
@Composable
fun Ink(tap: () -> Unit, content: @Composable () -> Unit) {
    // Ink passes no role or label, so the row gets tap's defaults: Role.Button and no click label.
    Box(Modifier.fillMaxWidth().tap(rowPress, onClick = tap)) { content() }
}

/**
 * A thin lit rim along [shape], brightest at the top, as if light fell from above; [emphasis] is
 * its opacity at the top.
 */
fun Modifier.litEdge(shape: Shape, emphasis: Float = 0.10f): Modifier = border(
    1.dp,
    Brush.verticalGradient(listOf(Color.White.copy(alpha = emphasis), Color.White.copy(alpha = emphasis * 0.25f))),
    shape,
)

/**
 * The ring of a safe moment around [shape]: a green rim and a faint green glow of [glowAlpha],
 * both following the moment's ring animation.
 */
fun Modifier.safeRing(moment: SafeMoment, shape: Shape, glowAlpha: Float = 0.08f): Modifier = drawBehind {
    // The ring value is clamped to 0..1, so an animation that overshoots never gives an alpha
    // outside that range. For example, r = 0.5 with the default glowAlpha draws the glow at 0.04
    // and the rim at 0.5.
    val r = moment.ring.value.coerceIn(0f, 1f)
    val o = 3.dp.toPx()
    // A negative inset grows the drawing area by 3 dp on every side, so the outline is built for
    // that larger size and sits outside the content's bounds.
    drawContext.transform.inset(-o, -o, -o, -o)
    try {
        val outline = shape.createOutline(size, layoutDirection, this)
        drawOutline(outline, Theme.safe, alpha = glowAlpha * r)
        drawOutline(outline, Theme.safe, alpha = r, style = Stroke(2.dp.toPx()))
    } finally {
        // The inset is undone in finally so the scope's transform is restored even if creating the
        // outline throws.
        drawContext.transform.inset(o, o, o, o)
    }
}
