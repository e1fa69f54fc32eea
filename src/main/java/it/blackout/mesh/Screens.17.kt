package it.blackout.mesh

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.unit.dp

@Composable
private fun ColumnScope.addTrayContent(
    safeSent: Int,
    voice: (() -> Unit)?,
    photo: () -> Unit,
    safe: () -> Unit,
    help: () -> Unit,
    ask: () -> Unit,
    timer: () -> Unit
) {
    val moment = rememberSafeMoment(safeSent)
    // The voice item is left out when no voice action is given.
    val items = buildList<@Composable (Modifier) -> Unit> {
        // List order is tray order: items fill each row left to right, then the next row down.
        add { m -> addTrayPhotoItem(photo, m) }
        if (voice != null) add { m -> addTrayVoiceItem(voice, m) }
        add { m -> addTraySafeItem(moment, safe, m) }
        add { m -> addTrayHelpItem(help, m) }
        add { m -> addTrayAskItem(ask, m) }
        add { m -> addTrayTimerItem(timer, m) }
    }
    Column(
        Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Four items per row; spacers fill a short last row so every item keeps the same width.
        items.chunked(4).forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Equal weights split each row's width evenly between items and spacers.
                row.forEach { item -> item(Modifier.weight(1f)) }
                // row.size is at most 4 because of chunked(4), so the count is never negative. Six
                // items give rows of 4 and 2, needing two spacers. Without voice, five items give
                // rows of 4 and 1, needing three spacers.
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

private fun messageRowFocusChanged(rowFocused: MutableState<Boolean>, focusState: FocusState) { setRowFocused(rowFocused, focusState.isFocused) }

private fun messageRowBlockConfirmed(ctx: Context, m: Message, moderated: () -> Unit, confirmBlock: MutableState<Boolean>) {
    // The confirm dialog is closed first, and moderated() runs only after the block call returns.
    setConfirmBlock(confirmBlock, false)
    Moderation.block(ctx, m)
    moderated()
}

private fun messageRowCopy(ctx: Context, copyable: String, menu: MutableState<Boolean>) { setMenuOpen(menu, false); copyText(ctx, "Message", copyable) }

@Composable
private fun messageRowBlockLabel(m: Message) { Txt("Block ${m.name}", 16) }

private fun messageRowHide(hide: () -> Unit, menu: MutableState<Boolean>) { setMenuOpen(menu, false); hide() }

private fun messageRowReport(ctx: Context, m: Message, moderated: () -> Unit, menu: MutableState<Boolean>) {
    setMenuOpen(menu, false)
    // The message is hidden before it is reported, and moderated() runs after both calls return.
    Moderation.hide(ctx, m.id)
    NostrReports.report(ctx, m.id)
    moderated()
    Toast.makeText(ctx, "Reported and hidden on this ${Here.device}", Toast.LENGTH_SHORT).show()
}
