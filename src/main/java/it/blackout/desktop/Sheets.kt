/*
 * Draws every sheet the tabbed screen can open and turns taps in them into engine calls or changes
 * of the shared state. SheetFor maps the state's sheet value to one composable, each given a close
 * lambda that clears it. A sheet moves to another by setting sheet directly, which replaces it in
 * one step rather than stacking. Engine reads are remembered and keyed on the tick, so they
 * refresh when the engine reports a change, and the person sheets share nameOf to name someone
 * from the feed or else the member list.
 */
package it.blackout.desktop

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.blackout.mesh.AddPlaceSheet
import it.blackout.mesh.AppLock
import it.blackout.mesh.AppSingletons
import it.blackout.mesh.AppState
import it.blackout.mesh.AsciiBackground
import it.blackout.mesh.BackgroundPage
import it.blackout.mesh.CapsuleChoice
import it.blackout.mesh.Card
import it.blackout.mesh.CheckIn
import it.blackout.mesh.CheckedHow
import it.blackout.mesh.ChoiceSheet
import it.blackout.mesh.DangerButton
import it.blackout.mesh.EraseScreen
import it.blackout.mesh.FindSheet
import it.blackout.mesh.FinderSheet
import it.blackout.mesh.Groups
import it.blackout.mesh.HelpSingletons
import it.blackout.mesh.Here
import it.blackout.mesh.HighRiskSheet
import it.blackout.mesh.InputField
import it.blackout.mesh.Invite
import it.blackout.mesh.JoinSheet
import it.blackout.mesh.Journey
import it.blackout.mesh.Kicker
import it.blackout.mesh.LeaveSheet
import it.blackout.mesh.LinkDials
import it.blackout.mesh.Locator
import it.blackout.mesh.MainActivity
import it.blackout.mesh.MeshEngine
import it.blackout.mesh.Message
import it.blackout.mesh.Moderation
import it.blackout.mesh.Need
import it.blackout.mesh.P256
import it.blackout.mesh.Person
import it.blackout.mesh.PersonEmoji
import it.blackout.mesh.PrimaryButton
import it.blackout.mesh.QuietBook
import it.blackout.mesh.QuietClock
import it.blackout.mesh.QuietWords
import it.blackout.mesh.R
import it.blackout.mesh.Ready
import it.blackout.mesh.SavedGroup
import it.blackout.mesh.SecondaryButton
import it.blackout.mesh.SecurityWords
import it.blackout.mesh.SecuritySheet
import it.blackout.mesh.SendPhotoSheet
import it.blackout.mesh.Sheet
import it.blackout.mesh.SheetPage
import it.blackout.mesh.SmallSheet
import it.blackout.mesh.SwitchRow
import it.blackout.mesh.TextAction
import it.blackout.mesh.Theme
import it.blackout.mesh.TimerSheet
import it.blackout.mesh.Tor
import it.blackout.mesh.Txt
import it.blackout.mesh.ViewPhotoSheet
import it.blackout.mesh.Vouch
import it.blackout.mesh.ago
import it.blackout.mesh.batteryPercent
import it.blackout.mesh.clock
import it.blackout.mesh.copyText
import it.blackout.mesh.qrBitmap

/** Each [Sheet] to its composable; every one closes by clearing [AppState.sheet]. */
@Composable
internal fun SheetFor(a: MainActivity, s: AppState, g: SavedGroup, messages: List<Message>, sheet: Sheet) {
    // Every sheet gets this same close, so closing any of them returns to the plain tabs; a
    // help-details sheet opened without a group is given the open group's code below.
    val close = { s.sheet = null }
    when (sheet) {
        Sheet.Invite -> InviteSheet(a, s, g, close)
        Sheet.Groups -> GroupsSheet(a, s, close)
        Sheet.Settings -> SettingsSheet(a, s, close)
        // Location permission is read when this branch composes and handed in, so the add-place
        // sheet sees the current answer each time it opens.
        Sheet.AddPlace -> AddPlaceSheet(Locator.allowed(a), a, close)
        Sheet.NewGroup -> NewGroupSheet(a, s, close)
        Sheet.Radio -> RadioSheet(s, close)
        is Sheet.SendPhoto -> SendPhotoSheet(s, sheet.jpeg, close)
        is Sheet.ViewPhoto -> ViewPhotoSheet(sheet.jpeg, close)
        is Sheet.HelpDetails -> HelpDetailsSheet(a, sheet.group ?: g.code, close)
        Sheet.Practice -> PracticeSheet(a, s, close)
        Sheet.Vouch -> VouchSheet(g, close)
        is Sheet.Person -> PersonSheet(a, s, g, messages, sheet.id, close)
        is Sheet.Check -> CheckSheet(s, g, messages, sheet.id, close)
        Sheet.Joins -> JoinSheet(s, g, close)
        Sheet.Security -> SecuritySheet(s, a, g, close)
        Sheet.Timer -> TimerSheet(s, a, g, close)
        is Sheet.Journey -> JourneySheet(a, s, messages, sheet.id, close)
        Sheet.Quiet -> QuietSheet(a, s, g, close)
        is Sheet.Finder -> FinderSheet(s, a, messages, sheet.id, close)
        is Sheet.Find -> FindSheet(sheet, close)
    }
}

/** The group's invite: its code, its link and the link as a QR code. */
@Composable
private fun InviteSheet(a: MainActivity, s: AppState, g: SavedGroup, close: () -> Unit) {
    // Pins from the engine come first; the saved group's pins are used only when the engine
    // returns null for this code. The tick key lets pins that arrive later show up.
    val pins = remember(s.tick, g) { MeshEngine.invitePins(g.code) ?: Groups.pins(a, g.code) }
    val link = Invite.webUrl(g.name, g.code, pins)
    // Keyed on the link text, so the QR code is redrawn only when the name, code or pins change,
    // not on every recomposition.
    val qr = remember(link) { qrBitmap(link).asImageBitmap() }
    SheetPage("Invite to ${g.name}", close) {
        Txt("Whoever has this invite can ask to join ${g.name}. You compare emoji before letting them in.", 15, color = Theme.dim)
        Image(qr, "Invite as a QR code", Modifier.size(240.dp).align(Alignment.CenterHorizontally))
        Kicker("Code")
        Txt(g.code, 22, FontWeight.Bold)
        SecondaryButton("Copy the code", onClick = { copyText(a, "Invite code", g.code) })
        Kicker("Link")
        Txt(link, 14, color = Theme.dim)
        PrimaryButton("Copy the link", onClick = { copyText(a, "Invite link", link) })
        // Same name, code and pins as the link above, built by Invite.url instead of webUrl.
        SecondaryButton("Copy the app link", onClick = { copyText(a, "Invite link", Invite.url(g.name, g.code, pins)) })
    }
}

/** Your groups: switch to one, make a new one, join one by its invite, or leave the open one. */
@Composable
private fun GroupsSheet(a: MainActivity, s: AppState, close: () -> Unit) {
    // The group waiting for a leave confirmation; null means no confirmation is showing.
    var leaving by remember { mutableStateOf<SavedGroup?>(null) }
    var invite by remember { mutableStateOf("") }
    // Re-read when the tick or the open group changes, so a switch or a join updates the list.
    val groups = remember(s.tick, s.group) { Groups.all(a) }
    SheetPage("Your groups", close) {
        for (x in groups) Card(padding = 16.dp) {
            Txt(x.name, 18, FontWeight.SemiBold)
            // Only the open group can be left from here; every other group only offers Open.
            if (x.code == s.group?.code) {
                Txt("Open now", 14, color = Theme.dim)
                SecondaryButton("Leave ${x.name}", onClick = { leaving = x })
            } else SecondaryButton("Open", onClick = {
                a.switchTo(x)
                s.tab = 0
                s.everyone = false
                close()
            })
        }
        // Replaces this sheet rather than stacking on it, so closing the new-group sheet returns
        // to the tabs, not to this list.
        PrimaryButton("New group", onClick = { s.sheet = Sheet.NewGroup })
        Kicker("Join by invite")
        InputField("Invite", invite, { invite = it }, "Paste the invite link or type the code")
        val joining = invited(invite)
        // Uses the saved name from state, where the first run passes its trimmed typed name; close
        // runs after join, so the tabs show the joined group.
        PrimaryButton("Join", enabled = joining != null, onClick = { joining?.let { join(a, s.name, it); close() } })
    }
    // Drawn after the page so the confirmation sits on top; its dismiss clears only leaving, so
    // the groups sheet stays open behind it.
    leaving?.let { LeaveSheet(s, a, it) { leaving = null } }
}

@Composable
private fun NewGroupSheet(a: MainActivity, s: AppState, close: () -> Unit) {
    var name by remember { mutableStateOf("") }
    SheetPage("New group", close) {
        Txt("A new group has its own code, its own keys and its own chat.", 15, color = Theme.dim)
        InputField("Group name", name, { name = it }, "Family, street, team")
        // After making the group it opens on the group's own chat and the invite sheet replaces
        // this one, so the new code is in front of the user at once.
        PrimaryButton("Make the group", enabled = name.isNotBlank(), onClick = {
            makeGroup(a, s.name, name)
            s.tab = 0
            s.everyone = false
            s.sheet = Sheet.Invite
        })
    }
}

/** Settings: your name, links, background, blocked people, high risk, erase and the other sheets. */
@Composable
private fun SettingsSheet(a: MainActivity, s: AppState, close: () -> Unit) {
    // Selects a sub-page over the settings: null for none, "erase", "background" or "highRisk";
    // any other value adds nothing.
    var page by remember { mutableStateOf<String?>(null) }
    // A local copy, so typing renames nothing until Save is pressed.
    var name by remember { mutableStateOf(s.name) }
    // Keyed on moderated, which Unblock bumps, so the list shrinks right after a tap.
    val blocked = remember(s.moderated) { Moderation.blocked(a) }
    // The erase screen takes the whole window, in place of the settings.
    if (page == "erase") { EraseScreen(a) { page = null }; return }
    SheetPage("Settings", close) {
        Kicker("Your name")
        InputField("Your name", name, { name = it }, "How your group knows you")
        // Save appears only for a real change: blank text, or text equal to the saved name once
        // trimmed, hides it, so " Ana " with "Ana" saved shows no button.
        if (name.isNotBlank() && name.trim() != s.name) PrimaryButton("Save name", onClick = {
            a.getSharedPreferences("mesh", Context.MODE_PRIVATE).edit().putString("name", name.trim()).apply()
            MeshEngine.rename(name)
            s.name = name.trim()
        })
        Kicker("Links")
        LinkDials(s) { s.sheet = Sheet.Radio }
        // Read so the switch recomposes when the tick moves after a flip.
        s.tick
        // Bumping the tick after setTor makes this switch and every tick-keyed read look again.
        SwitchRow("Internet through Tor", Tor.enabled(a), { MeshEngine.setTor(it); s.tick++ },
            "Relays can't see where you are.")
        SecondaryButton("Connections", onClick = { s.sheet = Sheet.Radio })
        Kicker("Background")
        SecondaryButton(AsciiBackground.summary(AsciiBackground.style(a)), onClick = { page = "background" })
        if (blocked.isNotEmpty()) {
            Kicker("Blocked")
            for ((key, who) in blocked) Row(verticalAlignment = Alignment.CenterVertically) {
                Txt(who, 16, modifier = Modifier.weight(1f))
                // TextAction fills the width it is given, so it gets a fixed one beside the name.
                Box(Modifier.width(120.dp)) { TextAction("Unblock", onClick = { Moderation.unblock(a, key); s.moderated++ }) }
            }
        }
        Kicker("Safety")
        SecondaryButton(if (s.highRisk) "High-risk mode is on" else "High-risk mode", onClick = { page = "highRisk" })
        SecondaryButton(QuietWords.TITLE, onClick = { s.sheet = Sheet.Quiet })
        SecondaryButton("Check in for someone", onClick = { s.sheet = Sheet.Vouch })
        SecondaryButton("Practice", onClick = { s.sheet = Sheet.Practice })
        // Offered only where the app lock is available; the switch shows lockOn and hands each
        // flip to setAppLock.
        if (AppLock.available(a)) SwitchRow("Lock DarkProof", s.lockOn, { a.setAppLock(it) },
            "Your screen lock opens it.")
        Kicker("Group")
        SecondaryButton("Your groups", onClick = { s.sheet = Sheet.Groups })
        SecondaryButton("Invite friends", onClick = { s.sheet = Sheet.Invite })
        SecondaryButton("Group security", onClick = { s.sheet = Sheet.Security })
        SecondaryButton("Messages disappear after", onClick = { s.sheet = Sheet.Timer })
        Kicker("Erase")
        // Only switches to the erase page; erasing goes through EraseScreen, which replaces the
        // whole settings page.
        DangerButton("Erase everything", Modifier.fillMaxWidth()) { page = "erase" }
    }
    // Sub-pages are drawn after the settings page, so they cover it; closing one sets page back to
    // null and leaves the settings open.
    when (page) {
        "background" -> SheetPage("Background", { page = null }) { BackgroundPage(a) }
        "highRisk" -> HighRiskSheet(s, a) { page = null }
    }
}

/** The links and what they reach: Wi-Fi and the internet here; no radio on this computer. */
@Composable
private fun RadioSheet(s: AppState, close: () -> Unit) {
    // Linked nodes are read only when the tick changes.
    val nodes = remember(s.tick) { MeshEngine.linkedNodes() }
    SheetPage("Connections", close) {
        // The dials get an empty tap action, since this sheet is where they lead.
        LinkDials(s) {}
        if (nodes.isEmpty()) Card(padding = 16.dp) { AppSingletons.noOneInReachCard(this) }
        else Txt(if (nodes.size == 1) "1 phone linked" else "${nodes.size} phones linked", 17, FontWeight.SemiBold)
        Kicker("Radio")
        // On a device with radios it shows the engine's radio status, or "No radio paired" when
        // lora is null; elsewhere it says the device can't pair one.
        Txt(
            if (Here.radios) MeshEngine.lora?.status ?: "No radio paired"
            else "This ${Here.device} can't pair a LoRa or MeshCore radio.",
            15, color = Theme.dim,
        )
    }
}

/** "I need help" with what is needed and how many are there. */
@Composable
private fun HelpDetailsSheet(a: MainActivity, code: String, close: () -> Unit) {
    // A set, so each need is either picked or not, never twice.
    var needs by remember { mutableStateOf(setOf<Need>()) }
    var people by remember { mutableStateOf("") }
    SheetPage("I need help", close) {
        Txt("Say what you need. Everyone in ${MeshEngine.groupName(code) ?: "the group"} sees it.", 15, color = Theme.dim)
        NeedChoices(needs) { needs = it }
        // Only digits are kept as typed, so "3a" becomes "3"; an empty field, or a number too long
        // for an Int, makes toIntOrNull give null and no count is sent.
        InputField("People with you", people, { people = it.filter(Char::isDigit) }, "How many")
        PrimaryButton("Send “I need help”", onClick = {
            MeshEngine.send(CheckIn.HELP.text(batteryPercent(a), null, needs, people.toIntOrNull()), group = code)
            close()
        })
    }
}

@Composable
private fun ColumnScope.NeedChoices(needs: Set<Need>, set: (Set<Need>) -> Unit) {
    // Each tap toggles one need and hands the new set to set: a set holding only n, tapped on n,
    // becomes empty; tapped on another need, that need is added.
    for (n in Need.entries) Choice(n.label, n in needs) { set(if (n in needs) needs - n else needs + n) }
}

@Composable
private fun Choice(label: String, on: Boolean, modifier: Modifier = Modifier.fillMaxWidth(), tap: () -> Unit) {
    // A chosen option is white with black text; the others use the theme's tile and text colours.
    CapsuleChoice(label, if (on) Color.White else Theme.tile, if (on) Color.Black else Theme.text, modifier, tap)
}

/** A run through the steps while it's calm; done marks [Ready.PRACTICE]. */
@Composable
private fun PracticeSheet(a: MainActivity, s: AppState, close: () -> Unit) {
    SheetPage("Practice", close) {
        Txt("Try each step once while things are calm, so you know them when it counts.", 15, color = Theme.dim)
        Card(padding = 16.dp) {
            Txt("Check in", 17, FontWeight.SemiBold)
            Txt("On People, tap “I'm safe”. Your group sees it at once.", 14, color = Theme.dim)
            // Check-ins are made on the People tab, so this switches to it and closes the sheet.
            SecondaryButton("Open People", onClick = { s.tab = 3; close() })
        }
        Card(padding = 16.dp) {
            Txt("Share a place", 17, FontWeight.SemiBold)
            Txt("Water, shelter, a place to charge: tell people where.", 14, color = Theme.dim)
            // Replaces this sheet with the add-place one, so Practice has to be reopened to reach
            // Done.
            SecondaryButton("Share a place", onClick = { s.sheet = Sheet.AddPlace })
        }
        Card(padding = 16.dp) {
            Txt(QuietWords.TITLE, 17, FontWeight.SemiBold)
            Txt(QuietWords.LEAD, 14, color = Theme.dim)
            SecondaryButton(QuietWords.TITLE, onClick = { s.sheet = Sheet.Quiet })
        }
        // Only this button marks practice done; closing the sheet any other way marks nothing.
        PrimaryButton("Done", onClick = { Ready.mark(a, Ready.PRACTICE); close() })
    }
}

/** Checks in for someone without a phone. */
@Composable
private fun VouchSheet(g: SavedGroup, close: () -> Unit) {
    var who by remember { mutableStateOf("") }
    // Starts at safe; needs are only asked for while the status is help.
    var status by remember { mutableStateOf(CheckIn.SAFE) }
    var needs by remember { mutableStateOf(setOf<Need>()) }
    SheetPage("Check in for someone", close) {
        Txt("Tell ${g.name} about someone without a phone, for example a neighbour you found.", 15, color = Theme.dim)
        InputField("Their name", who, { who = it }, "Name")
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Choice("Is safe", status == CheckIn.SAFE, Modifier.weight(1f)) { status = CheckIn.SAFE }
            Choice("Needs help", status == CheckIn.HELP, Modifier.weight(1f)) { status = CheckIn.HELP }
        }
        if (status == CheckIn.HELP) NeedChoices(needs) { needs = it }
        // Needs a non-blank name, which is trimmed before it goes into the vouch text sent to this
        // group.
        PrimaryButton("Send", enabled = who.isNotBlank(), onClick = {
            MeshEngine.send(Vouch(who.trim(), status, needs).text, group = g.code)
            close()
        })
    }
}

/** The name of [id] in [g]: from the feed, else from the members. */
private fun nameOf(g: SavedGroup, people: List<Person>, id: String): String =
    people.firstOrNull { it.id == id }?.name
        ?: MeshEngine.otherMembers(g.code).firstOrNull { it.first == id }?.second?.takeIf { it.isNotEmpty() }
        ?: "Someone"

/** One person: their last check-in, whether their key is checked, and the admin's actions. */
@Composable
private fun PersonSheet(a: MainActivity, s: AppState, g: SavedGroup, messages: List<Message>, id: String, close: () -> Unit) {
    // Rebuilt only when the message list changes.
    val people = remember(messages) { Person.all(messages, MeshEngine.deviceId) }
    // Null when the person has nothing in the feed, such as a member who hasn't sent anything yet.
    val p = people.firstOrNull { it.id == id }
    val name = remember(s.tick, people, id) { nameOf(g, people, id) }
    // Membership, admin rights and how the key was checked all come from the engine and are
    // re-read on each tick.
    val member = remember(s.tick, g, id) { MeshEngine.inGroup(g.code, id) }
    val admin = remember(s.tick, g) { MeshEngine.isAdmin(g.code, MeshEngine.deviceId) }
    val how = remember(s.tick, g, id) { MeshEngine.checkedHow(g.code, id) }
    var removing by remember { mutableStateOf(false) }
    // One handler for both admin actions: only true counts as done; false and null both show the
    // not-changed message.
    val done: (Boolean?) -> Unit = { ok ->
        Toast.makeText(a, if (ok == true) "Done" else
            "Not changed. Not everyone's keys have reached this ${Here.device} yet.", Toast.LENGTH_LONG).show()
    }
    SheetPage(name, close) {
        // Someone neither in the feed nor a member gets the placeholder page and nothing else.
        if (p == null && !member) {
            HelpSingletons.firstNoNewsPage(this)
            return@SheetPage
        }
        if (p != null) {
            // Only a check-in is shown here; a person with none shows just the lines below.
            p.checkIn?.let {
                Txt(if (it == CheckIn.HELP) "Needs help" else "Is safe", 22, FontWeight.Black,
                    if (it == CheckIn.HELP) Theme.help else Theme.safe)
                Txt(ago(p.checkInTs), 14, color = Theme.dim)
            }
            if (p.needs.isNotEmpty()) Txt(p.needs.joinToString(", ") { it.label }, 15)
            p.people?.let { Txt("$it people with them", 15) }
            p.battery?.let { Txt("Battery $it%", 15) }
            p.spot?.let { Txt("Last place: ${it.text}, ${ago(p.spotTs)}", 15, color = Theme.dim) }
            p.reportedBy?.let { Txt("Told by $it", 15, color = Theme.dim) }
        }
        // Reports skip the key section; a member with no feed has p null, and since null != true
        // they still get it.
        if (p?.isReport() != true) {
            Kicker("Their key")
            Txt(when (how) {
                null -> "Not checked"
                CheckedHow.EMOJI -> "Checked by comparing emoji"
                CheckedHow.IN_PERSON -> "Checked in person"
            }, 15)
            SecondaryButton("Compare emoji", onClick = { s.sheet = Sheet.Check(id) })
        }
        // Shown only when this device is an admin and the person is a member; the make-admin
        // button hides for someone who already is one.
        if (admin && member) {
            Kicker("Admin")
            if (!MeshEngine.isAdmin(g.code, id)) SecondaryButton("Make $name an admin", onClick = { MeshEngine.makeAdmin(g.code, id, done) })
            SecondaryButton("Remove $name from ${g.name}", onClick = { removing = true })
        }
    }
    // Drawn after the page so it sits on top; every outcome clears removing first.
    if (removing) ChoiceSheet(
        question = "Remove $name?",
        caption = "$name can't read what ${g.name} writes from now on.",
        stay = "Keep $name", go = "Remove", icon = R.drawable.ic_delete,
        onStay = { removing = false },
        onGo = { removing = false; MeshEngine.remove(g.code, id, done); close() },
        onDismiss = { removing = false },
    )
}

/** Comparing the emoji of a person's key, and marking them checked. */
@Composable
private fun CheckSheet(s: AppState, g: SavedGroup, messages: List<Message>, id: String, close: () -> Unit) {
    val people = remember(messages) { Person.all(messages, MeshEngine.deviceId) }
    val name = remember(s.tick, people, id) { nameOf(g, people, id) }
    // Null until the person's key has reached this device.
    val theirs = remember(s.tick, g, id) { MeshEngine.publicKeyOf(g.code, id) }
    val mine = remember(s.tick, g) { MeshEngine.myPublicKey(g.code) }
    val how = remember(s.tick, g, id) { MeshEngine.checkedHow(g.code, id) }
    val others = remember(s.tick, g) { MeshEngine.otherMembers(g.code) }
    SheetPage("Check $name", close) {
        Txt("Read the sixteen emoji with $name, out loud or side by side. They must be the same on both phones.", 15, color = Theme.dim)
        if (MeshEngine.newKeyFor(g.code, id, name)) {
            Txt("You checked someone called $name before, with another key. Compare again.", 15, FontWeight.SemiBold)
        }
        // Without their key there is nothing to compare, so the sheet stops after this warning;
        // the changed-key notice above still shows.
        if (theirs == null) {
            Txt("$name's key hasn't reached this ${Here.device} yet.", 15, FontWeight.SemiBold)
            return@SheetPage
        }
        Kicker(name)
        PersonEmoji(P256.emoji(theirs), size = 24)
        // This device's own key is optional; with none, only theirs is shown.
        mine?.let {
            Kicker("You")
            PersonEmoji(P256.emoji(it), size = 24)
        }
        // A null how means not yet checked, so the confirm button shows; any way of checking
        // offers the undo instead.
        if (how == null) {
            // The name is passed along with the id, the same pair newKeyFor takes above.
            PrimaryButton("They are the same", onClick = { MeshEngine.markChecked(g.code, id, name); close() })
            TextAction("Not now", onClick = close)
        } else {
            Txt("$name is checked.", 16, FontWeight.SemiBold, Theme.safe)
            SecondaryButton("Mark as not checked", onClick = { MeshEngine.unmarkChecked(g.code, id) })
        }
        // Counts every other member but names only the unchecked ones: 4 others with 1 checked
        // passes 4 and three names.
        Txt(SecurityWords.people(others.size,
            others.filter { !MeshEngine.isChecked(g.code, it.first) }.map { it.second }), 14, color = Theme.dim)
    }
}

/** How one of my messages got there, step by step. */
@Composable
private fun JourneySheet(a: MainActivity, s: AppState, messages: List<Message>, id: String, close: () -> Unit) {
    // Looked up by id in the given list, so a message no longer in it gives null and the sheet
    // says so.
    val m = remember(messages, id) { messages.firstOrNull { it.id == id } }
    // The engine's journey is asked for only when the message was found, and again on each tick.
    val j = remember(s.tick, m) { m?.let { MeshEngine.journey(it) } }
    SheetPage("How it got there", close) {
        if (j == null) {
            Txt("This message isn't on this ${Here.device} any more.", 15, color = Theme.dim)
            return@SheetPage
        }
        for (step in j.steps) Card(padding = 16.dp) {
            Txt(step.title, 17, FontWeight.SemiBold)
            step.detail?.let { Txt(it, 14, color = Theme.dim) }
            // Joins the step's time and its later text with a dot, skipping whichever is null; a
            // step with neither draws no line.
            listOfNotNull(step.at?.let { clock(a, it) }, step.later).takeIf { it.isNotEmpty() }
                ?.let { Txt(it.joinToString(" · "), 14, color = Theme.dim) }
        }
        Txt(Journey.SEALED, 15, FontWeight.SemiBold)
        if (j.carried) Txt(Journey.CARRIED, 14, color = Theme.dim)
    }
}

/** "If I go quiet": start a check-in clock, add to it, or stop it. */
@Composable
private fun QuietSheet(a: MainActivity, s: AppState, g: SavedGroup, close: () -> Unit) {
    // A pair of the clock entry and its state, re-read from the engine on each tick; null when
    // there is no clock.
    val own = remember(s.tick, g) { MeshEngine.quietOwn(g.code) }
    val keepers = remember(s.tick, g) { MeshEngine.quietKeepers(g.code) }
    // The chosen length in minutes, 60 until a chip is picked.
    var minutes by remember { mutableStateOf(60) }
    // Set when the engine refuses a clock, cleared when one is sent; it shows the can't-write line
    // at the bottom.
    var cant by remember { mutableStateOf(false) }
    // Nothing in reach: whatever is sent waits for a phone or a relay.
    val waiting = MeshEngine.linkedNodes().isEmpty() && (MeshEngine.nostr?.connected ?: 0) == 0
    // The deadline is given as a function of a Long that the engine supplies; said picks the toast
    // text from waiting. A false from the engine sets cant instead of showing a toast.
    fun sendClock(deadline: (Long) -> Long, said: (Boolean) -> String) {
        if (MeshEngine.sendClock(g.code, deadline, null)) {
            Toast.makeText(a, said(waiting), Toast.LENGTH_LONG).show()
            cant = false
        } else cant = true
    }
    SheetPage(QuietWords.TITLE, close) {
        Txt(QuietWords.SUBTITLE, 17, FontWeight.SemiBold)
        Txt(QuietWords.LEAD, 15, color = Theme.dim)
        Txt(QuietWords.SUB, 14, color = Theme.dim)
        val state = own?.second
        // A running or ran-out clock shows its deadline and actions; no clock or a checked-in one
        // shows the start form.
        if (own != null && state !is QuietBook.State.CheckedIn) {
            val deadline = own.first.deadline
            Txt(if (state is QuietBook.State.RanOut) QuietWords.ranOut(clock(a, deadline))
                else QuietWords.ends(clock(a, deadline)), 18, FontWeight.SemiBold)
            Txt(QuietWords.reached(keepers), 14, color = Theme.dim)
            PrimaryButton(QuietWords.SAFE, onClick = {
                MeshEngine.send(CheckIn.SAFE.text(batteryPercent(a)), group = g.code)
                Toast.makeText(a, QuietWords.safeSent(waiting), Toast.LENGTH_LONG).show()
            })
            // A clock that has run out can't be extended, only answered with safe or stopped.
            if (state !is QuietBook.State.RanOut) {
                SecondaryButton(QuietWords.ADD_MORE, onClick = { sendClock({ QuietClock.added(deadline, it) }, QuietWords::added) })
            }
            // Stopping goes through sendClock with a deadline of 0, not through a separate call.
            TextAction(QuietWords.STOP_WITHOUT, onClick = { sendClock({ 0L }, QuietWords::stopped) })
        } else {
            Kicker("For how long")
            // Five lengths from half an hour to eight hours; the one equal to minutes is
            // highlighted.
            for (m in listOf(30, 60, 120, 240, 480)) Choice(QuietWords.chip(m), m == minutes) { minutes = m }
            PrimaryButton(QuietWords.START, onClick = { sendClock({ QuietClock.deadline(minutes, it) }, QuietWords::sent) })
            Txt(QuietWords.OLDER, 14, color = Theme.dim)
        }
        if (cant) Txt(QuietWords.cantWrite(g.name, Here.device), 15, FontWeight.SemiBold)
    }
}
