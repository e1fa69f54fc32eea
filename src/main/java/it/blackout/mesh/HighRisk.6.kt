package it.blackout.mesh

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Handles the hand-over result of the leaving note: sends it when a taker was
 * found, otherwise reports that it could not be handed over. Does nothing while
 * an erase is running.
 */
private fun leaveTellingResult(
    cantHandOver: () -> Unit,
    g: SavedGroup,
    a: MainActivity,
    s: AppState,
    finished: () -> Unit,
    ok: Boolean,
) {
    // An erase takes over once started, so a late hand-over result is dropped rather than sending
    // the note or reporting a failure during the wipe.
    if (Telling.erasing) return
    if (ok) {
        leaveTellingSend(g, a, s, finished)
    } else {
        cantHandOver()
    }
}

private fun leaveGroupDone(
    s: AppState,
    g: SavedGroup,
    a: MainActivity,
    noteLeft: Boolean?,
    next: SavedGroup?,
) {
    s.drafts.remove(g.code)
    s.everyone = false
    s.tab = 0
    // Null when no other group remains.
    s.group = next
    s.tick++
    Toast.makeText(a, LeaveWords.left(g.name, noteLeft, Here.device), Toast.LENGTH_LONG).show()
}

private fun eraseTellingDone(
    sent: List<Pair<String, String>>,
    a: MainActivity,
    groups: List<SavedGroup>,
    d: String,
    gone: Set<String>,
) {
    DebugTools.log("erase: ${gone.size} of ${sent.size} note(s) left this ${Here.device}")
    // LeaveWords.erased may yield null, in which case the wipe starts with an empty message list.
    Wipe.start(
        a,
        listOfNotNull(LeaveWords.erased(groups.size, sent.size, gone.size, d)),
    )
}

/** Countdown content of the leave sheet while the note waits for a phone or relay. */
@Composable
private fun ColumnScope.leaveSheetContent(g: SavedGroup, left: Int) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Txt(
            LeaveWords.waitingTitle(g.name), 21, FontWeight.Black,
            align = TextAlign.Center, lineHeight = 26,
        )
        Txt(
            "Waiting for a phone or relay to take the note.", 15, color = Theme.dim,
            align = TextAlign.Center,
        )
        // Screen readers hear "N seconds left" instead of a bare number.
        Txt(
            "$left", 34, FontWeight.Black,
            modifier = Modifier.semantics { contentDescription = "$left seconds left" },
            align = TextAlign.Center,
        )
    }
    SecondaryButton("Leave now", color = Theme.help, onClick = { Telling.now() })
}

/**
 * Checking an already picked id or unchecking an absent one leaves the set unchanged, and a new
 * set is always written back instead of changing the old one.
 */
private fun leaveSheetToggle(id: String, picked: MutableState<Set<String>>, checked: Boolean) {
    val set = leaveSheetPicked(picked)
    setLeaveSheetPicked(picked, if (checked) set + id else set - id)
}
