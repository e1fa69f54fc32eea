package it.blackout.mesh

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.Stable

/** Animation state of a safe mark: a check and a ring. */
@Stable
class SafeMoment(seen: Int) {
    /** Marks already played. */
    internal var seen = seen

    /**
     * Both animations start at 1f, so a fresh mark begins at full value.
     */
    internal val check = Animatable(1f)

    internal val ring = Animatable(1f)

    companion object { const val MS = 550L }
}
