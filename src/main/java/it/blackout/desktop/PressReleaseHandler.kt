package it.blackout.desktop

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import it.blackout.mesh.Here

/**
 * Leaves keyboard mode on any pointer press.
 *
 * Events are watched in the initial pass and are not consumed.
 */
object PressReleaseHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                // The Initial pass sees a press before any child, so a child that consumes it
                // still ends keyboard mode.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // Moves, releases and scrolls keep keyboard mode. The loop runs until the pointer
                // input is cancelled.
                if (event.type == PointerEventType.Press) Here.keys = false
            }
        }
    }
}
