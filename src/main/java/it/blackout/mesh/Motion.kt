package it.blackout.mesh

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// One governor for all of the app's motion. One knob: when set, every spring
// and every tween becomes an instant snap.
object Motion {
    /**
     * Compose state, so composables that read the specs recompose when it flips.
     */
    var calm by mutableStateOf(false)

    /** Critically damped, no overshoot. Pass a threshold matched to the
     *  quantity so the crawl to rest ends. */
    fun sink(threshold: Float = 0.01f): FiniteAnimationSpec<Float> =
        if (calm) snap() else spring(Spring.DampingRatioNoBouncy, 3800f, threshold)

    /** Underdamped, with a slight overshoot. */
    fun rise(threshold: Float = 0.01f): FiniteAnimationSpec<Float> =
        if (calm) snap() else spring(0.6f, 800f, threshold)

    /** Underdamped, with a visible overshoot. */
    fun round(threshold: Float = 0.01f): FiniteAnimationSpec<Float> =
        if (calm) snap() else spring(0.55f, 600f, threshold)

    /** A soft spring with a fine threshold. */
    fun slide(): FiniteAnimationSpec<Float> =
        if (calm) snap() else spring(0.7f, 500f, 0.001f)

    /**
     * Generic, unlike the springs, so any animated type can fade.
     */
    fun <T> fade(ms: Int = 150): FiniteAnimationSpec<T> =
        if (calm) snap() else tween(ms)
}
