package it.blackout.mesh

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/**
 * Keeps the thread glued to its own bottom as content grows, but only while [pinned].
 *
 * We scroll to the last item with a huge offset; an offset longer than the content is
 * clamped by the layout to its end, so this lands on the real bottom.
 */
private class ChatTabPinScroller(
    private val list: LazyListState,
    private val pinned: MutableState<Boolean>,
    private val lastRow: State<Int>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Skipped while unpinned so a reader who scrolled up stays put. A negative lastRow names
        // no row, so nothing is scrolled.
        if (pinned.value && lastRow.value >= 0) list.scrollToItem(lastRow.value, 100_000)
    }
}
