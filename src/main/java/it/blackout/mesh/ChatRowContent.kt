package it.blackout.mesh

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

// One row of ChatTab's message list: a day header, an event line or a message.
@Composable
internal fun ChatRowContent(row: ChatRow, deliveries: Map<String, Delivery?>, state: AppState, lastMine: Message?, open: (Sheet) -> Unit, everyone: Boolean, shownTargets: Map<String, Message>, heldTargets: Map<String, Message>, group: SavedGroup, scope: CoroutineScope, jump: (String) -> Unit, findableAt: Set<String>, activity: MainActivity, flashed: String?, focusDraft: FocusRequester) =
    when (row) {
        is ChatRow.Day -> Txt(row.label, size = 13, weight = FontWeight.SemiBold, color = Theme.dim, modifier = Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 4.dp).wrapContentWidth())
        is ChatRow.Event -> Txt(row.text, size = 14, weight = FontWeight.Medium, color = Theme.dim, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).wrapContentWidth())
        is ChatRow.Msg -> MessageRow(row.m, row.firstOfRun, deliveries[row.m.id], state.name, lastMine?.takeIf { it.ts > row.m.ts }?.let { CheckIn.of(it.text) }, open, remember(state) { { state.moderated++ } }, rowExtras(row.m, state, everyone, shownTargets, heldTargets, flashed == row.m.id, open, remember(state, group, row, scope) { ReplyAndFocus(state, group, row, scope, focusDraft) }, jump, row.m.let { "${it.sender}|${it.ts}" } in findableAt), remember(activity, state, row) { CheckInReply(activity, state, row) })
    }
