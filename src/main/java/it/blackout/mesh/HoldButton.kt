/*
 * Draws a hold-to-act button whose progress lives in one Animatable, fill, which runs from 0 to 1.
 * The pointer handler hands that Animatable, the coroutine scope and the three callbacks to
 * HoldButtonGesture once per gesture. The draw phase reads fill on each frame to trace the ring.
 * Key presses and the accessibility action skip the gesture and go straight to the ask callback.
 */
package it.blackout.mesh

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * A button that acts only once held: a red ring runs round it while it is held
 * ([HoldButtonGesture]), and [done] runs when the ring is full. Letting go early runs [tapped].
 * A keyboard or a screen reader can't hold, so Enter, Space or the [action] it names run [ask],
 * which asks once more instead.
 */
@Composable
fun HoldButton(label: String, modifier: Modifier = Modifier, action: String, tapped: () -> Unit, ask: () -> Unit, done: () -> Unit) {
    // Kept across recompositions and passed to the gesture, so whatever the gesture launches is
    // tied to this button's life in the composition.
    val scope = rememberCoroutineScope()
    // Hold progress, 0 for none and 1 for a full ring; remembered so it survives recomposition in
    // the middle of a hold.
    val fill = remember { Animatable(0f) }
    // The callbacks go through rememberUpdatedState because pointerInput(Unit) never restarts. The
    // gesture keeps these holders and so reads the latest lambda when it fires, not the one
    // captured at first composition.
    val tap = rememberUpdatedState(tapped)
    val fire = rememberUpdatedState(done)
    val asked = rememberUpdatedState(ask)
    val shape = RoundedCornerShape(18.dp)
    Box(
        modifier.heightIn(min = 52.dp).pointerHoverIcon(PointerIcon.Hand)
            .background(Theme.tile, shape)
            .drawWithContent {
                // The label is drawn first, so the ring lies on top of it.
                drawContent()
                val f = fill.value
                // At zero nothing is drawn, so a button at rest shows no ring at all.
                if (f > 0f) {
                    // The ring runs along the button's own outline, as far as the hold has come.
                    val ring = Path().apply { addOutline(shape.createOutline(size, layoutDirection, this@drawWithContent)) }
                    val part = Path()
                    PathMeasure().apply {
                        setPath(ring, false)
                        // Keeps the stretch from the outline's start to length times f: for a 200
                        // px outline at f = 0.25 that is the first 50 px.
                        getSegment(0f, length * f, part, true)
                    }
                    drawPath(part, Theme.help, style = Stroke(3.dp.toPx()))
                }
            }
            .pointerInput(Unit) { awaitEachGesture { HoldButtonGesture(scope, fill, tap, fire) } }
            .semantics {
                role = Role.Button
                // Returning true reports the action as handled; the label is the action name a
                // screen reader speaks.
                onClick(label = action) { asked.value(); true }
            }
            .onKeyEvent { e ->
                val go = e.key == Key.Enter || e.key == Key.NumPadEnter || e.key == Key.Spacebar
                // Acts only on key down but returns go for both down and up, so the matching
                // key-up is consumed too and reaches no other handler.
                if (go && e.type == KeyEventType.KeyDown) asked.value()
                go
            }
            .focusable()
            .padding(horizontal = 18.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Txt(label, 16, FontWeight.Bold, Theme.help, maxLines = 2, align = TextAlign.Center)
    }
}
