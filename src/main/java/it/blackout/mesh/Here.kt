/*
 * Fixed feature switches for this build, read by screens to decide what to show or allow; device
 * is the word used for this machine in user-facing text.
 */
package it.blackout.mesh

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// What this build of the app can do.
object Here {
    val device = "computer"

    val bluetooth = false
    val internet = true

    val radios = false
    val batterySaver = false
    val wifiBoard = false
    val notifications = false
    val lock = false
    val shareApp = false
    val position = false
    val map = false
    val tile = false
    val ai = true
    val allModels = true
    val scan = false
    val background = false
    val tabBar = false
    val wide = true
    val swipe = false

    /**
     * The only changeable flag; as Compose state, composables that read it redraw when it is set.
     */
    var keys by mutableStateOf(false)

    /**
     * Built again from LocalAi on every read, not cached.
     */
    val aiSwitches: List<AiSwitch> get() = LocalAi.switches()
}
