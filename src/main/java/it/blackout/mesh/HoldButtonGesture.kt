/*
 * Handles one press of a hold button. After the first down it plays Buzz.Hold and grows the fill
 * in a separate coroutine, then waits for the finger to lift within the hold time. It ends by
 * calling either tapped or done.
 */
package it.blackout.mesh

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.HoldButtonGesture(
    scope: kotlinx.coroutines.CoroutineScope,
    fill: Animatable<Float, AnimationVector1D>,
    tapped: State<() -> Unit>,
    done: State<() -> Unit>,
) {
    awaitFirstDown()
    Buzz.play(Buzz.Hold)
    val calm = Motion.calm
    // Calm mode shortens the wait to 400 ms and skips the grow animation. The fill stays at zero
    // until it snaps full.
    val time = if (calm) 400L else 1300L
    val grow = scope.launch {
        fill.snapTo(0f)
        if (!calm) fill.animateTo(1f, tween(time.toInt(), easing = LinearEasing))
    }
    // Finger up before the fill completes ⇒ plain tap. Otherwise it stayed down for
    // `time` ⇒ snap the ring to full and fire.
    val leftEarly = withTimeoutOrNull(time) { waitForUpOrCancellation(); true } ?: false
    // Cancelled on both paths so that the grow animation cannot overwrite the fade or snap
    // launched next.
    grow.cancel()
    if (leftEarly) {
        scope.launch { fill.animateTo(0f, Motion.fade(250)) }
        tapped.value()
    } else {
        scope.launch { fill.snapTo(1f) }
        Buzz.play(Buzz.Confirm)
        done.value()
    }
}
