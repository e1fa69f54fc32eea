package it.blackout.mesh

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Any step other than "ask" or "choose" shows the confirm sheet, including "confirm" and
 * "cantHandOver", which onFailed sets after a failed hand-over.
 */
@Composable
fun LeaveSheet(s: AppState, a: MainActivity, g: SavedGroup, close: () -> Unit) {
    var step by remember { mutableStateOf("ask") }
    // Blocks repeat taps from sending twice; only onFailed clears it.
    var sent by remember { mutableStateOf(false) }
    // The choice survives the trip back to "ask", so it is still passed to leaveTelling on
    // confirm. "Leave without choosing" empties it, so an empty list is sent.
    var picked by remember { mutableStateOf(emptySet<String>()) }
    val d = Theme.d
    // A muted group gets a warning on the confirm sheet instead of the normal wording.
    val canTell = !s.muted.contains(g.code)

    Column(Modifier.fillMaxSize().background(Theme.bg1)) {
        SystemBarsGap()

        when (step) {
            "ask" -> LeaveAsk(onChoose = { step = "choose" }, onLeave = { step = "confirm" }, onNotNow = close)
            "choose" -> SmallSheet {
                Txt(LeaveWords.chooseTitle(g.name), 21, FontWeight.Black, lineH = 26)
                Txt("Admins can let people in and remove people.", 15, color = Theme.dim)
                // Keyed on s.tick, so bumping the tick reloads the member list.
                val members = remember(s.tick, g) { MeshEngine.otherMembers(g.code) }

                RowCard {
                    members.forEach { (id, name) ->
                        val on = id in picked
                        Row(
                            Modifier.fillMaxWidth().heightIn(min = 52.dp)
                                .toggleable(on, role = Role.Checkbox) { picked = if (it) picked + id else picked - id }
                                .padding(horizontal = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Txt(name.ifEmpty { "Someone" }, 17, modifier = Modifier.weight(1f), maxLines = 1)
                            if (on) Ic(11, Theme.text, 24.dp)
                            else Box(Modifier.size(22.dp).border(2.dp, Theme.faint, CircleShape))
                        }
                    }
                }
                // Disabled until at least one member is ticked. It returns to "ask", not to
                // "confirm".
                PrimaryButton("Continue", enabled = picked.isNotEmpty(), onClick = { step = "ask" })
                SecondaryButton(
                    "Leave without choosing", color = Theme.help,
                    onClick = { picked = emptySet(); step = "ask" },
                )
                Txt("Nobody will be able to let people in or remove anyone.", 14, color = Theme.dim, modifier = Modifier.fillMaxWidth(), align = TextAlign.Center)
            }
            else -> ChoiceSheet(
                LeaveWords.leaveTitle(g.name),
                LeaveWords.confirmBody(g.name, d),
                Tr.leave(),
                onConfirm = {
                    // Send only once; a failed hand-over unlocks sending again.
                    if (!sent) {
                        sent = true
                        // onDone closes the sheet first, then bumps s.tick so views keyed on it
                        // refresh.
                        leaveTelling(
                            a, s, g, picked.toList(),
                            onFailed = { sent = false; step = "cantHandOver" },
                            onDone = { close(); s.tick++ },
                        )
                    }
                },
                onCancel = close,
            ) {
                if (!canTell) {
                    Txt(
                        LeaveWords.cantTell(g.name, d), 15, FontWeight.SemiBold,
                        modifier = Modifier.fillMaxWidth(), align = TextAlign.Center,
                    )
                }
            }
        }
    }
}

@Composable
private fun ColumnScope.LeaveAsk(onChoose: () -> Unit, onLeave: () -> Unit, onNotNow: () -> Unit) {
    // weight(1f) needs the ColumnScope receiver. It lets this scroll area take the height left
    // between the two bar gaps.
    Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 26.dp, vertical = 10.dp)) {
        Txt(Tr.couldDeletePrivateKey(), 21, FontWeight.Black, lineH = 26)
        Txt(Tr.keyOverwriteWarn(), 16, color = Theme.dim, lineH = 22)
        Spacer(Modifier.height(8.dp))
        PrimaryButton(Tr.makeSomeoneElseAdmin(), onClick = onChoose)
        SecondaryButton(Tr.leaveThisGroup(), onClick = onLeave)
        SecondaryButton(Tr.notNow(), onClick = onNotNow)
        SystemBarsGap()
    }
}
