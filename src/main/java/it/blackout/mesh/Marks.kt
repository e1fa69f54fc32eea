package it.blackout.mesh

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * Stub for desktop: only keeps a version counter as Compose state.
 */
object Marks {
    /**
     * Compose state, so composables reading version recompose when it changes.
     */
    var version by mutableIntStateOf(0)
}
