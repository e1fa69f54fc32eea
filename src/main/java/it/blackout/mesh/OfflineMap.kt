/*
 * Tracks offline map status as one sealed State kept in Compose snapshot state, so composables
 * that read it recompose on each change.
 */
package it.blackout.mesh

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object OfflineMap {

    sealed class State {
        object None : State()
        data class Downloading(val progress: Float) : State()
        data class Ready(val bytes: Long, val center: Spot, val ts: Long) : State()
        data class Failed(val why: String) : State()
    }

    /**
     * The setter is private, so only code inside this object can replace the state.
     */
    var state: State by mutableStateOf(State.None)
        private set

    @Suppress("UNUSED_PARAMETER")
    fun torChanged(on: Boolean) {}
}
