/*
 * Builds the desktop window's whole screen from the activity's shared state and routes each tap
 * back into that state or into the engine. DesktopApp picks one of three screens: the lock screen,
 * the first run, or the tabbed view. Tabs builds one filtered message list and feeds it to the
 * side column, the open tab and any sheet, so they all agree. Because the composables read state
 * fields directly, setting a field such as tab, sheet or banner is how anything on screen changes.
 * The first run and the groups sheet share invited, join and makeGroup, so making or joining a
 * group follows the same path from either place.
 */
package it.blackout.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.blackout.mesh.AppLock
import it.blackout.mesh.AppState
import it.blackout.mesh.AsciiBackdrop
import it.blackout.mesh.AsciiBackground
import it.blackout.mesh.AskTab
import it.blackout.mesh.Card
import it.blackout.mesh.ChatTab
import it.blackout.mesh.CheckIn
import it.blackout.mesh.Groups
import it.blackout.mesh.Here
import it.blackout.mesh.InputField
import it.blackout.mesh.Invite
import it.blackout.mesh.Kicker
import it.blackout.mesh.LinkDials
import it.blackout.mesh.MainActivity
import it.blackout.mesh.MeshEngine
import it.blackout.mesh.Message
import it.blackout.mesh.Moderation
import it.blackout.mesh.Notifier
import it.blackout.mesh.PeopleTab
import it.blackout.mesh.PlacesTab
import it.blackout.mesh.PrimaryButton
import it.blackout.mesh.ReadMarks
import it.blackout.mesh.Ready
import it.blackout.mesh.SavedGroup
import it.blackout.mesh.ScreenTitle
import it.blackout.mesh.SecondaryButton
import it.blackout.mesh.SecurityRow
import it.blackout.mesh.Sheet
import it.blackout.mesh.SmallSheet
import it.blackout.mesh.TextAction
import it.blackout.mesh.Theme
import it.blackout.mesh.Txt
import it.blackout.mesh.batteryPercent

/**
 * The window's screen, drawn from [MainActivity.state]: the first run while no group is saved,
 * otherwise the tabs with the people at the side, the banner, the help request and the sheet that
 * [AppState.sheet] names. While [AppState.locked] is set nothing else shows.
 */
@Composable
fun DesktopApp(a: MainActivity) {
    val s = a.state
    // Any key of FocusKeys turns keyboard mode on, and any press turns it off again.
    Box(Modifier.fillMaxSize().onPreviewKeyEvent(FocusKeyListener).pointerInput(Unit, PressReleaseHandler)) {
        // Drawn first inside the Box, so everything after it sits on top of the backdrop.
        AsciiBackdrop(AsciiBackground.style(a), Modifier.fillMaxSize())
        val g = s.group
        // The lock is tested before the group, so while locked neither the first run nor the tabs
        // are composed, whatever group is saved.
        when {
            s.locked -> Locked(a)
            g == null -> FirstRun(a, s)
            else -> Tabs(a, s, g)
        }
    }
}

/** The chat, places, ask and people tabs that [AppState.tab] selects (0 to 3), beside the group's column. */
@Composable
private fun Tabs(a: MainActivity, s: AppState, g: SavedGroup) {
    // Engine reads re-key on the tick, which the engine's listener bumps on every change.
    // Hidden messages and blocked senders are left out; a hide or block bumps moderated.
    val messages = remember(s.tick, s.moderated, g) { MeshEngine.snapshot().filter { Moderation.visible(a, it) } }
    // Only the count is kept, and only the tick re-reads it, so it holds the number of linked
    // nodes as of the last engine change.
    val phones = remember(s.tick) { MeshEngine.linkedNodes().size }
    // Tabs open a sheet by setting it here; the SheetFor call at the end of this Box then draws it
    // above everything except the help request.
    val open: (Sheet) -> Unit = { s.sheet = it }
    // A wide window without a tab bar has room for the people beside the chat.
    val peopleAtSide = Here.wide && !Here.tabBar
    // Marked while composing, before the side column below counts what is unread.
    remember(messages, s.tab, s.everyone, g) { markGroupRead(s.tab == 0 && !s.everyone, messages, g, a) }
    Box(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxSize()) {
            Side(a, s, g, messages)
            Box(Modifier.weight(1f).fillMaxHeight()) {
                // Any tab value other than 1, 2 or 3 falls through to the chat, so 0 and
                // out-of-range values both show it.
                when (s.tab) {
                    1 -> PlacesTab(s, messages, open)
                    2 -> AskTab(g, messages)
                    3 -> PeopleTab(s, a, g, messages, phones, open)
                    else -> ChatTab(s, g, messages, phones, open)
                }
            }
            // Only on the chat tab, so the people never show twice: on tab 3 the same list already
            // fills the middle.
            if (peopleAtSide && s.tab == 0) {
                Box(Modifier.width(400.dp).fillMaxHeight()) { PeopleTab(s, a, g, messages, phones, open) }
            }
        }
        // Placed after the row in the outer Box, so the banner floats over the tabs at the top
        // centre, at most 560 dp wide.
        s.banner?.let { Box(Modifier.align(Alignment.TopCenter).widthIn(max = 560.dp).padding(16.dp)) { Banner(a, s, it) } }
        s.sheet?.let { SheetFor(a, s, g, messages, it) }
        // Drawn after the sheet, so the help request covers an open sheet rather than the other
        // way round.
        if (s.askHelp) AskHelp(a, s, g)
    }
}

/** The group's column: its name (opens the groups), the rooms and tabs, security, links and settings. */
@Composable
private fun Side(a: MainActivity, s: AppState, g: SavedGroup, messages: List<Message>) {
    // Keyed also on tab and everyone, which unread doesn't take, so moving between rooms recounts
    // after the read marks set while composing Tabs.
    val unread = remember(messages, g, s.tab, s.everyone) { ReadMarks.unread(a, messages, g.code) }
    Column(
        Modifier.width(280.dp).fillMaxHeight().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // clip comes before clickable so the press highlight stays inside the rounded corners; a
        // tap opens the groups sheet.
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable { s.sheet = Sheet.Groups }.padding(8.dp)) {
            Txt(g.name, 22, FontWeight.Black, maxLines = 1)
            Txt("Your groups", 13, color = Theme.dim)
        }
        // With unread messages the label carries the count, so 3 unread in a group named Family
        // reads "Family · 3 new"; at zero it is the bare name.
        Nav(if (unread > 0) "${g.name} · $unread new" else g.name, s.tab == 0 && !s.everyone) { s.tab = 0; s.everyone = false }
        // Both rooms share tab 0 and differ only in everyone, so each sets both fields and exactly
        // one of the two is highlighted.
        Nav("Everyone", s.tab == 0 && s.everyone) { s.tab = 0; s.everyone = true }
        Nav("Places", s.tab == 1) { s.tab = 1 }
        Nav("Ask", s.tab == 2) { s.tab = 2 }
        Nav("People", s.tab == 3) { s.tab = 3 }
        Spacer(Modifier.height(8.dp))
        SecurityRow(s, a, g) { s.sheet = Sheet.Security }
        if (s.highRisk) Txt("High-risk mode is on", 14, FontWeight.SemiBold, Theme.safe)
        LinkDials(s) { s.sheet = Sheet.Radio }
        SecondaryButton("Invite friends", onClick = { s.sheet = Sheet.Invite })
        SecondaryButton("Settings", onClick = { s.sheet = Sheet.Settings })
    }
}

/**
 * One row of the side column: tile background and full text colour while on, transparent and dim
 * otherwise; a tap runs go.
 */
@Composable
private fun Nav(label: String, on: Boolean, go: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(if (on) Theme.tile else Color.Transparent)
            .clickable(onClick = go).padding(horizontal = 14.dp, vertical = 10.dp),
    ) { Txt(label, 16, FontWeight.SemiBold, if (on) Theme.text else Theme.dim, maxLines = 1) }
}

/** The in-app alert: opens its chat, answers an ask with a check-in, or closes. */
@Composable
private fun Banner(a: MainActivity, s: AppState, b: Notifier.Alert) {
    Card(padding = 16.dp) {
        Txt(b.title, 17, FontWeight.SemiBold, if (b.urgent) Theme.help else Theme.text)
        Txt(b.body, 14, color = Theme.dim)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            if (b.ask) {
                SecondaryButton("I'm safe", Modifier.weight(1f)) {
                    MeshEngine.send(CheckIn.SAFE.text(batteryPercent(a)), group = b.group)
                    s.banner = null
                }
                // The alert's group reaches AskHelp through helpGroup; null there makes AskHelp
                // fall back to the open group.
                SecondaryButton("I need help", Modifier.weight(1f)) { s.helpGroup = b.group; s.askHelp = true; s.banner = null }
            } else {
                SecondaryButton("Show", Modifier.weight(1f)) {
                    // An alert of another saved group switches to it first.
                    Groups.find(a, b.group)?.takeIf { it.code != s.group?.code }?.let { a.switchTo(it) }
                    s.tab = 0
                    // An alert without a group belongs to the Everyone room, so Show opens that
                    // room; with a group it opens that group's own room.
                    s.everyone = b.group == null
                    s.banner = null
                }
            }
            SecondaryButton("Close", Modifier.weight(1f)) { s.banner = null }
        }
    }
}

/** "I need help" for [AppState.helpGroup] (the open group when null): send it now, or add details first. */
@Composable
private fun AskHelp(a: MainActivity, s: AppState, g: SavedGroup) {
    val code = s.helpGroup ?: g.code
    val close = { s.askHelp = false }
    SmallSheet(close) {
        Txt("Send “I need help”?", 22, FontWeight.Black)
        // The engine's name for the code comes first; the open group's name is used only when the
        // engine has none.
        Txt("Everyone in ${MeshEngine.groupName(code) ?: g.name} sees it.", 15, color = Theme.dim)
        PrimaryButton("Send now", onClick = {
            MeshEngine.send(CheckIn.HELP.text(batteryPercent(a)), group = code)
            close()
        })
        // helpGroup is passed on unchanged, null included; SheetFor resolves null to the open
        // group's code, so both sheets address the same group.
        SecondaryButton("Say what I need first", onClick = { close(); s.sheet = Sheet.HelpDetails(s.helpGroup) })
        TextAction("Not now", onClick = close)
    }
}

/** Shown while the app is locked, until [AppLock.ask] lets the user back in. */
@Composable
private fun Locked(a: MainActivity) {
    Column(
        Modifier.fillMaxSize().background(Theme.bg).padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Txt("DarkProof is locked", 26, FontWeight.Black)
        // Nothing unlocks on the tap itself; justUnlocked is the callback handed to AppLock.ask.
        PrimaryButton("Unlock", onClick = { AppLock.ask(a, "Unlock DarkProof") { a.justUnlocked() } })
    }
}

/** The first run: your name, then make a group or join one by its invite. */
@Composable
private fun FirstRun(a: MainActivity, s: AppState) {
    // Seeded once from the saved name; edits stay in this local state until a group is made or
    // joined with the trimmed text.
    var name by remember { mutableStateOf(s.name) }
    // named splits the screen into two steps; Back only flips it, so the group name and invite
    // typed so far are kept.
    var named by remember { mutableStateOf(false) }
    var groupName by remember { mutableStateOf("") }
    var invite by remember { mutableStateOf("") }
    Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), contentAlignment = Alignment.Center) {
        Column(Modifier.widthIn(max = 520.dp).padding(32.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            ScreenTitle("DarkProof", "Messages, check-ins and places for your group, with or without the internet.")
            if (!named) {
                InputField("Your name", name, { name = it }, "How your group knows you")
                // A name of only spaces stays disabled, since isNotBlank ignores whitespace.
                PrimaryButton("Continue", enabled = name.isNotBlank(), onClick = { named = true })
            } else {
                Kicker("Make a group")
                InputField("Group name", groupName, { groupName = it }, "Family, street, team")
                // The group name goes on untrimmed; makeGroup passes it through Invite.cleanName.
                PrimaryButton("Make the group", enabled = groupName.isNotBlank(), onClick = { makeGroup(a, name.trim(), groupName) })
                Kicker("Or join one")
                InputField("Invite", invite, { invite = it }, "Paste the invite link or type the code")
                // Parsed on every recomposition, so Join enables as soon as the text reads as an
                // invite link or a code of at least the minimum length; a shorter code gives null.
                val joining = invited(invite)
                PrimaryButton("Join", enabled = joining != null, onClick = { joining?.let { join(a, name.trim(), it) } })
                TextAction("Back", onClick = { named = false })
            }
        }
    }
}

/** The group an invite link or a typed code opens, or null when it is neither. */
internal fun invited(text: String): SavedGroup? = Groups.readInvite(text)
    ?: Invite.normalizeCode(text).takeIf { it.length >= Invite.MIN_CODE_LENGTH }?.let { SavedGroup("Group", it) }

/** Joins [g]: the first group starts the engine, a later one is switched to. */
internal fun join(a: MainActivity, name: String, g: SavedGroup, founded: Boolean = false) {
    // The test is whether a group is open right now; the first-run screen shows only when none is,
    // so joining from there always takes the started path.
    if (a.state.group == null) a.started(name, g) else a.switchTo(g)
    // makeGroup calls join with founded true, so only a real join marks the invite step as done.
    if (!founded) Ready.mark(a, Ready.INVITE)
}

/** Founds a group called [groupName] on a new code and joins it. */
internal fun makeGroup(a: MainActivity, name: String, groupName: String) {
    // found is called with the new code before join hands the group to started or switchTo.
    val code = Invite.newCode()
    MeshEngine.found(a, code)
    join(a, name, SavedGroup(Invite.cleanName(groupName), code), founded = true)
}
