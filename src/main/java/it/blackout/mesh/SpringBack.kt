package it.blackout.mesh

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState

/**
 * Animates the swipe offset in [moved] from [from] back to rest. Snaps instead of springing
 * when [Motion.calm] is set.
 */
suspend fun springBack(from: Float, moved: MutableFloatState) {
    val spec: FiniteAnimationSpec<Float> =
        if (Motion.calm) snap()
        else spring(dampingRatio = 1f, stiffness = 1500f)
    // If the coroutine is cancelled, moved keeps the last value written.
    animate(from, 0f, animationSpec = spec) { v, _ -> moved.floatValue = v }
}
