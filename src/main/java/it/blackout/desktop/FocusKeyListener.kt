package it.blackout.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import it.blackout.mesh.Here

/** The keys that move focus: Tab and the four arrows. */
private val FocusKeys = setOf(Key.Tab, Key.DirectionUp, Key.DirectionDown, Key.DirectionLeft, Key.DirectionRight)

/**
 * Switches to keyboard mode when one of [FocusKeys] goes down.
 *
 * The event is never consumed.
 */
object FocusKeyListener : (KeyEvent) -> Boolean {
    /**
     * Returning false lets the key go on to every other handler.
     */
    override fun invoke(e: KeyEvent): Boolean {
        // Key-up events and other keys are ignored, and a repeated key-down sets keyboard mode
        // again.
        if (e.type == KeyEventType.KeyDown && e.key in FocusKeys) Here.keys = true
        return false
    }
}
