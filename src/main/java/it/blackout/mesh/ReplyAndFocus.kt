/*
 * Starts a reply to a chat message, then moves focus to the draft field.
 */
package it.blackout.mesh

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class ReplyAndFocus(
    private val s: AppState,
    private val g: SavedGroup,
    private val r: ChatRow,
    private val scope: CoroutineScope,
    private val focusDraft: FocusRequester
) : () -> Unit {
    override fun invoke() {
        // Stores the group code with the message id; r must be a ChatRow.Msg or the cast throws.
        s.replying = g.code to (r as ChatRow.Msg).m.id
        // Waits 300 ms, then requests focus; runCatching discards any exception.
        scope.launch { delay(300); runCatching { focusDraft.requestFocus() } }
    }
}
