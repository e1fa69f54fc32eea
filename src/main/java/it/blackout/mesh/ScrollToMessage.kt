/*
 * Scrolls a chat list to the message with a given id and briefly highlights it; an unknown id does
 * nothing.
 */
package it.blackout.mesh

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class ScrollToMessage(
    private val rows: List<ChatRow>,
    private val scope: CoroutineScope,
    private val list: LazyListState,
    private val pinned: MutableState<Boolean>,
    private val flashed: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(id: String) {
        val i = rows.indexOfFirst { it is ChatRow.Msg && it.m.id == id }
        if (i >= 0) scope.launch {
            // Sets pinned to false before the animated scroll starts.
            pinned.value = false
            list.animateScrollToItem(i)
            flashed.value = id // brief highlight of the target message
            delay(1400)
            // Clears the highlight only if no later call set another id during the 1400 ms wait.
            if (flashed.value == id) flashed.value = null
        }
    }
}
