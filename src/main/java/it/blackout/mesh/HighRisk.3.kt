package it.blackout.mesh

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable private fun Point(@DrawableRes icon: Int, lead: String, text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        Box(
            modifier = Modifier.size(40.dp).background(Theme.tile, CircleShape),
            contentAlignment = Alignment.Center,
        ) { Ic(icon, Theme.text, 20.dp) }
        // weight(1f) gives the text the width left after the 40dp tile, so long text wraps.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Txt(lead, 16, FontWeight.Bold)
            Txt(text, 15, color = Theme.dim)
        }
    }
}

/** Leaves [g], telling its members first when the engine can tell this group; otherwise the
 * group is left straight away. Does nothing while a leave, a telling or an erase is running.
 * @param handOver members to hand the group over to before telling; when empty the telling is
 * sent directly.
 * @param cantHandOver passed on to the hand-over result handling.
 * @param finished passed on to the leave. */
fun leaveTelling(a: MainActivity, s: AppState, g: SavedGroup, handOver: List<String> = emptyList(),
                 cantHandOver: () -> Unit = {}, finished: () -> Unit) {
    // While a leave, telling or erase runs, the call is dropped and finished is never called.
    if (!MeshEngine.isLeaving && !Telling.waiting && !Telling.erasing) {
        // Groups that can't be told are left at once without a note, and cantHandOver is not
        // called here.
        if (!MeshEngine.canTell(g.code)) { leaveGroup(a, s, g, null, null, finished); return }
        if (handOver.isEmpty()) leaveTellingSend(g, a, s, finished)
        else MeshEngine.handOver(g.code, handOver) { ok ->
            afterHandOver(cantHandOver, g, a, s, finished, ok) } }
}

fun leaveGroup(a: MainActivity, s: AppState, g: SavedGroup, note: String? = null,
               noteLeft: Boolean? = null, finished: () -> Unit) {
    // finished runs before the leave starts, not when it completes; noteLeft reaches only
    // afterLeave.
    finished(); MeshEngine.leave(a, g.code, note) { afterLeave(s, g, a, noteLeft, it) } }
