package it.blackout.mesh

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed

/**
 * Watch the pointer for a secondary (right-button) press and run [openMenu] on every such
 * press, consuming the press's changes first.
 */
private suspend fun AwaitPointerEventScope.awaitSecondaryPressMenu(openMenu: () -> Unit) {
    // Never returns; the loop ends only when the pointer scope is cancelled.
    while (true) {
        val event = awaitPointerEvent()
        if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
            // Consumed before the menu opens so other handlers see the press as handled.
            event.changes.forEach { it.consume() }
            openMenu()
        }
    }
}
