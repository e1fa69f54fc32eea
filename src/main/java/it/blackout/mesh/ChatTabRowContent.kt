/*
 * Supplies the per-index content of a lazy list of chat rows: it picks the row, decides once
 * whether it animates in, and renders it through ChatRowContent with a shared scroll-to-message
 * action.
 */
package it.blackout.mesh

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/**
 * Draws one chat row, wrapped in the arriving animation when the row's key
 * was just taken from [arrivals].
 */
class ChatTabRowContent(
    val items: List<ChatRow>,
    val arrivals: Arrivals,
    val deliveries: Map<String, Delivery?>,
    val state: AppState,
    val lastMine: Message?,
    val onOpen: (Sheet) -> Unit,
    val everyone: Boolean,
    val shownTargets: Map<String, Message>,
    val heldTargets: Map<String, Message>,
    val group: SavedGroup,
    val scope: CoroutineScope,
    val rows: ArrayList<ChatRow>,
    val pinned: MutableState<Boolean>,
    val list: LazyListState,
    val findableAt: Set<String>,
    val activity: MainActivity,
    val flashed: MutableState<String?>,
    val focusDraft: FocusRequester,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable override fun invoke(itemScope: LazyItemScope, index: Int) {
        val row = items[index]
        // Keyed remember means take runs again only when arrivals or the row key changes, so
        // recomposition keeps the first answer.
        val arrived = remember(arrivals, row.key) { arrivals.take(row.key) }
        // One ScrollToMessage per item slot, rebuilt only when rows, scope, pinned or list change.
        val jump = remember(rows, scope, pinned, list) { ScrollToMessage(rows, scope, list, pinned, flashed) }
        // Reading flashed.value here makes the row recompose whenever the flashed message changes.
        Arriving(arrived) { ChatRowContent(row, deliveries, state, lastMine, onOpen, everyone, shownTargets, heldTargets, group, scope, jump, findableAt, activity, flashed.value, focusDraft) }
    }
}
