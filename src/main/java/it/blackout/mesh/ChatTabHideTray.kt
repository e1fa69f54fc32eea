package it.blackout.mesh

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Wait out the exit's slide, then drop the tray and clear its leaving marker. */
private suspend fun chatTabHideTray(tray: MutableState<Boolean>, trayLeaving: MutableState<Boolean>) {
    // 550 ms must outlast the exit slide, or the tray disappears mid-animation.
    delay(550)
    tray.value = false
    trayLeaving.value = false
}
