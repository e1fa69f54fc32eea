package it.blackout.mesh

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The voice take in the hand: observable state of the current recording. */
class VoiceRec {
    /** recording, held or locked */
    var on by mutableStateOf(false)
    /** the take has reached its cap */
    var full by mutableStateOf(false)
    /** hands-free: recording goes on without the press */
    var locked by mutableStateOf(false)
}
