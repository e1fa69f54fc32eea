/*
 * Builds the Compose screens for a group's security: a summary row, a full sheet listing each
 * security line, and a sheet for the message-disappearing timer. The row and the full sheet both
 * get their lines from GroupSecurity.lines and turn them into a headline with
 * GroupSecurity.verdict plus MeshEngine.removed. Their cached values are keyed on s.tick, so
 * bumping the tick makes them read MeshEngine again. Actions call MeshEngine with a callback, and
 * local MutableState flags track the pending request and its outcome. TimerSheet hands each tap to
 * chooseTimer, which ignores taps while a change is in flight and closes the sheet once it
 * succeeds.
 */
package it.blackout.mesh

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** "Group security" row: a short verdict on the group's security; tapping it calls [open]. */
@Composable
fun SecurityRow(s: AppState, a: MainActivity, g: SavedGroup, open: () -> Unit) {
    Marks.version
    // Lines are rebuilt whenever the tick, Marks.version, the group or s.highRisk changes;
    // otherwise the cached list is reused across recompositions.
    val all = remember(s.tick, Marks.version, g, s.highRisk) { GroupSecurity.lines(a, g) }
    // Whether this device was removed from the group is passed with the lines to verdict, so the
    // headline can differ even when the lines are the same.
    val hard = remember(s.tick, g) { MeshEngine.removed(g.code) }
    Row(Modifier.fillMaxWidth().tap(cardPress, action = open).background(Theme.card, RoundedCornerShape(22.dp)).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(40.dp).background(Theme.tile, CircleShape).litEdge(CircleShape), contentAlignment = Alignment.Center) {
            // The shield turns the safe colour only when allFine accepts the whole list.
            Ic(R.drawable.ic_shield, if (GroupSecurity.allFine(all)) Theme.safe else Theme.text, 20.dp)
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Txt("Group security", 17, FontWeight.SemiBold)
            Txt(GroupSecurity.verdict(all, hard), 14, color = Theme.dim)
        }
        Ic(R.drawable.ic_chevron_right, Theme.faint, 22.dp)
    }
}

/** "Group security" sheet: every security line of the group, with its action or status. */
@Composable
fun SecuritySheet(s: AppState, a: MainActivity, g: SavedGroup, close: () -> Unit) {
    // Keyed on g, so opening the sheet for another group starts with fresh false. It is fed into
    // lines so the key line can change after a successful newKey.
    val fresh = remember(g) { mutableStateOf(false) }   // set once a new key was made for this group
    // True while a newKey request is pending; it turns the key line's button into "…" and disables
    // it.
    val working = remember { mutableStateOf(false) }
    val all = remember(s.tick, Marks.version, g, fresh.value, s.highRisk) { GroupSecurity.lines(a, g, fresh.value) }
    // Holds allFine's result; when true the shield circle gets the tinted safe background.
    val attention = GroupSecurity.allFine(all)
    val hard = remember(s.tick, g) { MeshEngine.removed(g.code) }
    val lede = GroupSecurity.verdict(all, hard)
    // The member count is only fetched when a "people" line exists; otherwise 0 leaves the
    // subtitle as the plain group name. With a count of 1 it reads "name · 1 person", with 3 "name
    // · 3 people".
    val count = remember(s.tick, g, all) { if (all.any { x -> x.key == "people" }) MeshEngine.memberCount(g.code) else 0 }
    // groupNote yields an optional title/body pair, shown as a card above the lines when present.
    val notes = remember(s.tick, g) { groupNote(g) }
    // Key of the single line whose explanation is expanded, or null when none is; opening one
    // closes any other.
    val listening = remember { mutableStateOf<String?>(null) }
    SheetPage("Group security", close) {
        Column(Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.size(76.dp).background(if (attention) Theme.safe.copy(alpha = 0.16f) else Theme.tile, CircleShape),
                contentAlignment = Alignment.Center) {
                Ic(R.drawable.ic_shield, if (attention) Theme.safe else Theme.text, 38.dp)
            }
            Spacer(Modifier.height(6.dp))
            Txt(lede, 26, FontWeight.Black, align = TextAlign.Center)
            Txt(if (count > 0) "${g.name} · $count ${if (count == 1) "person" else "people"}" else g.name,
                15, FontWeight.Medium, Theme.dim, align = TextAlign.Center)
        }
        notes?.let { (title, body) -> Card(padding = 16.dp) { Txt(title, 16, FontWeight.SemiBold); Txt(body, 14, color = Theme.dim) } }
        RowCard {
            for (x in all) {
                // Merging descendants lets accessibility services read the icon, title and text of
                // a line as one item.
                Row(Modifier.fillMaxWidth().heightIn(min = 60.dp)
                    .semantics(mergeDescendants = true) {}
                    .padding(horizontal = 10.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(36.dp).background(Theme.tile, CircleShape).litEdge(CircleShape), contentAlignment = Alignment.Center) {
                        Ic(x.icon, Theme.text, 18.dp)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Txt(x.title, 16, FontWeight.SemiBold)
                        Txt(x.text, 14, color = Theme.dim)
                    }
                    Spacer(Modifier.width(8.dp))
                    // Order matters: a button wins over an explanation toggle, then the check
                    // mark, then the flag dot; a line matching none of these shows nothing at the
                    // end.
                    when {
                        x.button != null -> {
                            // Only the key line shows the busy state; other buttons stay enabled
                            // while a new key is being made.
                            val busyRow = x.key == "key" && working.value
                            GhostButton(if (busyRow) "…" else x.button, !busyRow, true) {
                            // "tor" bumps s.tick after enabling so every remembered value keyed on
                            // the tick reads MeshEngine again.
                            when (x.key) {
                                "people" -> { close(); s.tab = 3 }
                                "tor" -> { MeshEngine.setTor(true); s.tick = s.tick + 1 }
                                "key" -> {
                                    working.value = true
                                    // The callback gets a nullable Boolean: true marks the key
                                    // fresh and shows "Updated", false shows the reach hint, and
                                    // null shows no toast. In every case working is cleared.
                                    MeshEngine.newKey(g.code) { got ->
                                        working.value = false
                                        if (got == true) fresh.value = true
                                        got?.let {
                                            Toast.makeText(a, if (it) "Updated" else
                                                    "Not everyone's keys have reached this ${Here.device} yet. Try again when they're in reach.",
                                                Toast.LENGTH_LONG).show()
                                        }
                                    }
                                }
                                "gone" -> s.sheet = Sheet.Timer
                            }
                            }
                        }
                        // Lines with an explanation but no action toggle that explanation open.
                        x.explain != null -> RoundIcon(if (listening.value == x.key) R.drawable.ic_expand_more else R.drawable.ic_help, 36.dp, Theme.dim, Theme.tile,
                            if (listening.value == x.key) "Hide how the timer works" else "How the timer works") {
                            // Tapping the open line's icon closes it; tapping another line's icon
                            // moves the expansion there.
                            if (listening.value == x.key) listening.value = null else listening.value = x.key
                        }
                        x.ok -> Box(Modifier.semantics { contentDescription = "Fine" }) {
                            Ic(R.drawable.ic_check_circle, Theme.safe, 24.dp)
                        }
                        x.flagged -> Box(Modifier.padding(horizontal = 8.dp).size(8.dp)
                            .background(Theme.text, CircleShape).semantics { contentDescription = "To check" })
                    }
                }
                // Lines with a button always show their explanation; lines without one show it
                // only while expanded.
                if (x.explain != null && (x.button != null || listening.value == x.key)) {
                    Txt(x.explain, 14, color = Theme.dim,
                        modifier = Modifier.padding(start = 58.dp, end = 10.dp, bottom = 10.dp))
                }
            }
        }
    }
}

/** "Messages disappear after" sheet; admins pick the group's timer, others only see it. */
@Composable
fun TimerSheet(s: AppState, a: MainActivity, g: SavedGroup, close: () -> Unit) {
    // Seconds value currently being sent, or null when idle. Being a key of t and mayEdit, it
    // makes both be reread once the request settles.
    val saving = remember { mutableStateOf<Int?>(null) }
    val problem = remember { mutableStateOf(false) }
    // t.seconds is null when the timer is not yet known on this device, which is handled below.
    val t = remember(s.tick, g, saving.value) { MeshEngine.timer(g.code) }
    val mayEdit = remember(s.tick, g, saving.value) { MeshEngine.canSetTimer(g.code) }
    SmallSheet(close) {
        Txt("Messages disappear after", 21, FontWeight.Black, modifier = Modifier.semantics { heading() }, lineHeight = 26)
        if (mayEdit) {
            RowCard {
                // Adding 0 puts an "Off" row after the preset choices.
                for (seconds in GroupTimer.CHOICES + 0) {
                    val label = if (seconds == 0) "Off" else GroupTimer.label(seconds)
                    val setThis = { chooseTimer(t, close, g, saving, problem, a, seconds) }
                    // Rows stop taking taps while any save is in flight, and selected marks the
                    // row matching the current timer for screen readers.
                    Row(Modifier.fillMaxWidth().heightIn(min = 52.dp)
                        .tap(rowPress, saving.value == null, Role.RadioButton,
                            if (seconds == 0) "Off, 1 to 2 weeks" else label, setThis)
                        .semantics { selected = t.seconds == seconds }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                            Txt(label, 17, FontWeight.SemiBold)
                            if (seconds == 0) Txt("1 to 2 weeks", 14, color = Theme.dim)
                        }
                        when {
                            // The row being saved shows "…" in place of the check mark until the
                            // callback arrives.
                            saving.value == seconds -> Txt("…", 17, FontWeight.Bold)
                            t.seconds == seconds -> Ic(R.drawable.ic_check, Theme.text, 20.dp)
                        }
                    }
                }
            }
            Txt("This includes \"I need help\" calls and the positions sent with them.",
                14, color = Theme.dim)
            // A value set elsewhere that is not one of the choices is shown as text.
            val current = t.seconds
            when {
                // For example, a positive value that is not among CHOICES gets no check on any
                // row, so it is spelled out here instead.
                current != null && current > 0 && current !in GroupTimer.CHOICES ->
                    Txt("Now ${GroupTimer.label(current)}.", 15, FontWeight.SemiBold)
                current == null -> Txt("Not known on this ${Here.device} yet.", 15, FontWeight.SemiBold)
            }
            // Set by chooseTimer when setTimer reports failure; cleared again on the next attempt.
            if (problem.value) Txt("Not changed. This ${Here.device} doesn't have every member's keys yet. Try again when more phones are in reach.",
                15, FontWeight.SemiBold)
            Txt("Counted from when a message reaches each phone. A new value starts deleting after 10 minutes. Phones on older DarkProof versions keep messages 1 to 2 weeks.",
                14, color = Theme.dim)
        } else {
            Txt(GroupTimer.sheetLine(t.seconds, Here.device), 17)
            // Non-editors who are still members and not joining are told only admins can change
            // it; otherwise the device is treated as outside the group.
            Txt(if (!MeshEngine.removed(g.code) && !MeshEngine.joining(g.code)) "Only admins can change this." else
                    "This ${Here.device} isn't in ${g.name} now.", 15, color = Theme.dim)
        }
    }
}

/**
 * Runs when a timer row is tapped: it marks the chosen value as saving, asks MeshEngine to set it,
 * and settles the sheet state when the callback reports.
 */
private fun chooseTimer(t: Keyring.Timer, close: () -> Unit, g: SavedGroup, saving: MutableState<Int?>, problem: MutableState<Boolean>, a: MainActivity, seconds: Int) {
    // Ignore taps while a change is still being sent.
            if (saving.value != null) return

            // Picking the current value just closes the sheet.
            val current = t.seconds
            // An unknown current value (null) always sends the choice, since there is nothing to
            // compare with.
            if (current == null || current != seconds) {
                saving.value = seconds
                // Clear an earlier failure message so it does not linger during a retry.
                problem.value = false
                // The callback always clears saving. On success it shows a toast and closes the
                // sheet; on failure the sheet stays open with the problem text shown.
                MeshEngine.setTimer(g.code, seconds) { ok ->
                    saving.value = null
                    if (ok) {
                        Toast.makeText(a, "Timer set", Toast.LENGTH_SHORT).show()
                        close()
                    } else problem.value = true
                }
            } else close()
}
