package it.blackout.mesh

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The people tab: who is safe and who needs help. */
@Composable
fun PeopleTab(s: AppState, a: MainActivity, g: SavedGroup, messages: List<Message>, phones: Int, open: (Sheet) -> Unit) {
    // Reading tick here rebuilds the board on every tick, even when no new message has arrived.
    val tick = s.tick              // key for the board below
    val moderated = s.moderated    // key for the board below
    // remember the board across recompositions; recompute only when one of its keys changes
    val people = remember(messages, tick, moderated, g) {
        // scoped to the open group
        peopleOf(a, messages, g.code)
    }
    // my own latest private check-in, taken from the message log
    val mine = remember(messages) {
        messages.lastOrNull { !it.public && it.sender == MeshEngine.deviceId && CheckIn.of(it.text) != null }
    }
    var askAll by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(top = 8.dp, bottom = if (Here.tabBar) 120.dp else 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // "person" is used only for exactly one. Zero reads "0 people".
            Box(Modifier.weight(1f)) { ScreenTitle("People", "${g.name} · ${people.size} ${if (people.size == 1) "person" else "people"} · $phones nearby") }
            if (!Here.wide) RoundIcon(I.gear, contentDescription = "Settings") { open(Sheet.Settings) }
        }
        // two equal check-in buttons: safe and need help
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            // count each safe check-in that was sent, so its moment follows it
            val safeSent = remember { mutableIntStateOf(0) }
            // The moment is keyed on the send count. Each successful send gives a new key, and a
            // send where sendSafe returns false leaves the count and the moment unchanged.
            val safeMoment = rememberSafeMoment(safeSent.intValue)
            BigCheckIn("I'm safe", I.check, Theme.safe, Color.Black, Modifier.weight(1f), moment = safeMoment,
                tap = { if (sendSafe(a, s)) safeSent.intValue++ })
            // helpGroup is cleared before askHelp is raised, so an earlier value does not carry
            // into this request.
            BigCheckIn("I need help", I.help, Theme.help, Color.White, Modifier.weight(1f), tap = { s.helpGroup = null; s.askHelp = true })
        }
        // show my own last check-in and when it was sent
        mine?.let { m ->
            val kind = if (CheckIn.of(m.text) == CheckIn.HELP) "need help" else "safe"
            Txt("Your last check-in: $kind, ${ago(m.ts)}.", size = 15, color = Theme.dim)
        }
        // ask the whole group, or check in for someone else
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            SecondaryButton("Ask everyone", Modifier.weight(1f), icon = I.bell) { askAll = true }
            SecondaryButton("Check in for…", Modifier.weight(1f), icon = I.group) { open(Sheet.Vouch) }
        }
        if (people.isEmpty()) {
            Card { TextH("You and the people around you will show up here once someone checks in.", Theme.soft) }
        } else {
            Card(gap = 12.dp) {
                // key each row by its id so row state follows the person when the list reorders
                val onOpen = { id: String -> open(Sheet.Member(id)) }
                people.forEach { p -> key(p.id) { PersonRow(p, onOpen) } }
            }
        }
        Txt("“Check in for…” tells the group about someone without a phone, for example a neighbour you found.", size = 14, color = Theme.dim)
        SecondaryButton("Invite friends", icon = I.shield) { open(Sheet.Invite) }
    }
    // The dialog sits outside the scrolling column. Its dismiss callback clears askAll so it can
    // be opened again.
    if (askAll) AskEveryone(g) { askAll = false }
}

// ── People list ─────────────────────────────────────────────────────────────

@Composable
private fun PersonRow(p: Person, open: (String) -> Unit) {
    // our own row is not tappable
    val tap = if (p.isMe) null else ({ open(p.id) })
    // clickable comes before padding, so the padded area is part of the touch target.
    Row(Modifier.fillMaxWidth().let { if (tap != null) it.clickable(onClick = tap) else it }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // fall back to the device code when there is no name
        Avatar(p.name.ifBlank { p.code }, size = 50, showName = true)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            // Only my row falls back to the code and adds " (you)". Others without a name read
            // "Not on the app".
            val withPhone = if (p.isMe) p.name.ifBlank { p.code } + " (you)" else p.name.ifBlank { "Not on the app" }
            // kept, but no longer bonded
            val fading = !p.isMe && p.kept && !p.bonded
            // Everything from the first " (" in the name is cut, so "Ana (north)" becomes "Ana
            // (drifted)".
            val name = if (fading) withPhone.substringBefore(" (") + " (drifted)" else withPhone
            // The code is shown here only for named people other than me. Unnamed rows carry it on
            // the avatar.
            val withCode = if (p.name.isNotBlank() && !p.isMe) "$name · ${p.code}" else name
            // prefix for people who have gone quiet
            val prefix = if (p.gone) "QUIET ${ago(p.seen).uppercase()} · " else ""
            // self-reported place, if any
            val armour = if (p.place.isNotBlank()) " · (self) ${p.place}" else ""
            Txt(prefix + withCode + armour, size = 17, weight = FontWeight.Bold)
            // Order matters here: drifting beats distance, and distance beats my own row. A
            // distance of zero or less falls through to the next branch.
            when {
                fading -> Txt("QUIET ${ago(p.alsoSeen).uppercase()} · via the people you know", color = Theme.gold)
                p.distance > 0 -> Txt("QUIET ${ago(p.seen).uppercase()} · about ${meters(p.distance)} away", color = if (p.gone) Theme.alert else Theme.soft)
                p.isMe -> Txt("HERE · signed, just now", color = Theme.soft)
                else -> Txt("QUIET ${ago(p.seen).uppercase()}" + if (p.signed) " · signed" else "", color = if (p.gone) Theme.alert else Theme.soft)
            }
        }
        StatusPill(p.state)
    }
}
