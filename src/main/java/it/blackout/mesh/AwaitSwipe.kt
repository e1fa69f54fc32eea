package it.blackout.mesh

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.min
import kotlin.ranges.coerceAtLeast

/**
 * Drives the swipe-to-reply gesture. A drag engages only once it passes the touch slop in the
 * [toEnd] direction; a running spring-back in [back] is then cancelled. The drawn offset follows
 * the finger up to [at] and rubber-bands beyond it, capped at 1.5 × [at]. Crossing [at] arms the
 * reply (with a buzz on arming); releasing while armed invokes [answer]. The offset then springs
 * back to rest.
 */
internal suspend fun PointerInputScope.awaitSwipe(
    scope: CoroutineScope,
    toEnd: Float,
    back: MutableState<Job?>,
    at: Float,
    moved: MutableFloatState,
    armed: MutableState<Boolean>,
    answer: State<() -> Unit>,
) {
    awaitEachGesture {
        // Starts even when another handler already consumed the down.
        val down = awaitFirstDown(requireUnconsumed = false)
        var way = 0f
        // Places the card for a travel of [to] and arms or disarms when it crosses [at].
        fun follow(to: Float) {
            way = to.coerceAtLeast(0f)
            // With at = 100, a travel of 140 draws 114. The 150 cap is reached at a travel of
            // about 243.
            moved.floatValue = if (way <= at) way else min(at * 1.5f, at + (way - at) * 0.35f)
            // Arming follows the raw travel, not the damped offset.
            val past = way >= at
            if (past != armed.value) {
                armed.value = past
                if (past) Buzz.play(Buzz.Tick)
            }
        }
        val first = awaitHorizontalTouchSlopOrCancellation(down.id) { c, over ->
            if (over * toEnd > 0f) {
                c.consume()
                way = over * toEnd
            }
        } ?: return@awaitEachGesture
        // Stops a running spring-back so it no longer writes moved while the finger drives it.
        back.value?.cancel()
        follow(way)
        val letGo = horizontalDrag(first.id) { c ->
            follow(way + c.positionChange().x * toEnd)
            c.consume()
        }
        // horizontalDrag returns false when the pointer is cancelled, so a cancelled drag never
        // replies.
        if (letGo && armed.value) answer.value()
        // Disarming here gives no buzz.
        armed.value = false
        val from = moved.floatValue
        back.value = scope.launch { springBack(from, moved) }
    }
}
