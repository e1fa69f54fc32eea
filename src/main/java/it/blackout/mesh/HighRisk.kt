package it.blackout.mesh

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextAlign
import android.widget.Toast
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.semantics.Role
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.systemBars

// High-risk mode: a per-phone setting, off by default.
object HighRisk {
    private fun prefs(c: Context) = c.getSharedPreferences("mesh", Context.MODE_PRIVATE)

    /**
     * A missing key reads false, so the mode starts off.
     */
    fun on(c: Context): Boolean = prefs(c).getBoolean("highRisk", false)
    /**
     * apply() writes to disk in the background, but on() sees the new value at once.
     */
    fun set(c: Context, on: Boolean) { prefs(c).edit().putBoolean("highRisk", on).apply() }

    // The settings line describing what the mode leaves out.
    fun saysLess(finder: Boolean): String = if (finder)
        "No Find by Bluetooth, and receipts don't say how a message arrived."
    else
        "Receipts don't say how a message arrived."

    /** HIGH-RISK MODE. The wipe-on-relock flag is kept in its own preferences file. */
    private const val P = "hirisk"

    fun isOn(c: Context) = on(c)

    /** Emergency wipe on re-lock in high-risk mode. Enabled by default. */
    fun wipeOnRelock(c: Context) = p(c).getBoolean("wipeOnRelock", true)
    fun setWipeOnRelock(c: Context, v: Boolean) { p(c).edit().putBoolean("wipeOnRelock", v).apply() }

    private fun p(c: Context) = c.getSharedPreferences(P, Context.MODE_PRIVATE)
}

/** Turns high-risk mode on or off; turning it on locks the app if the lock is set and trims the mesh. */
fun switchHighRisk(a: MainActivity, s: AppState, on: Boolean) {
    // apply() writes the flag asynchronously, so the disk write may finish after the state below
    // changes.
    HighRisk.set(a, on)
    s.highRisk = on
    // Only turning the mode on locks, and only when Here.lock is set; turning it off never
    // unlocks.
    if (on && Here.lock) {
        a.setAppLock(true)
    }
    if (on) {
        MeshEngine.keepLess()
    }
    // Runs whether the mode turns on or off, unlike keepLess above.
    MeshEngine.quietPass()
    s.tick = s.tick + 1
}

@Composable
fun HighRiskSheet(s: AppState, a: MainActivity, close: () -> Unit) {
    val why = remember { mutableStateOf<String?>(null) }
    SmallSheet(close) {
        HighRiskSheetContent(s, a, close, why)
    }
}

/** Switches high-risk mode to [on] and closes the sheet. */
private fun done(a: MainActivity, s: AppState, close: () -> Unit, on: Boolean) {
    switchHighRisk(a, s, on)
    close()
}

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
    if (!MeshEngine.isLeaving() && !Telling.waiting && !Telling.erasing) {
        // Groups that can't be told are left at once without a note, and cantHandOver is not
        // called here.
        if (!MeshEngine.canTell(g.code)) { leaveGroup(a, s, g, null, null, finished); return }
        if (handOver.isEmpty()) leaveTellingSend(g, a, s, finished)
        else MeshEngine.handOver(g.code, handOver) { ok ->
            leaveTellingResult(cantHandOver, g, a, s, finished, ok) } }
}

fun leaveGroup(a: MainActivity, s: AppState, g: SavedGroup, note: String? = null,
               noteLeft: Boolean? = null, finished: () -> Unit) {
    // finished runs before the leave starts, not when it completes; noteLeft reaches only
    // leaveGroupDone.
    finished(); MeshEngine.leave(a, g.code, note) { leaveGroupDone(s, g, a, noteLeft, it) } }

/** Sends the leave note of [g], waits for it to leave this device, then leaves the group. */
private fun leaveTellingSend(g: SavedGroup, a: MainActivity, s: AppState, finished: () -> Unit) {
    val id = MeshEngine.sendLeaveNote(g.code)
    Telling.wait(listOfNotNull(id)) { gone -> onLeaveNoteSent(a, s, g, id, finished, gone) }
}

@Composable
fun LeaveSheet(s: AppState, a: MainActivity, g: SavedGroup, close: () -> Unit) {
    // Null means no step picked yet, so the start step comes from onlyAdmin.
    val step = remember { mutableStateOf<String?>(null) }
    val picked = remember { mutableStateOf(setOf<String>()) }
    val sent = remember { mutableStateOf(false) }
    // Both checks are worked out again whenever the state ticks or the group changes.
    val tick = s.tick
    val onlyAdmin = remember(tick, g) { MeshEngine.onlyAdmin(g.code) }
    val canTell = remember(tick, g) { MeshEngine.canTell(g.code) }
    val left = Telling.left
    val d = Here.device
    // Once sent and Telling.left is set, only the left sheet shows. Its dismiss does nothing, so
    // it cannot be swiped away, and the return skips every other sheet.
    if (sent.value && left != null) {
        SmallSheet(onDismiss = {}) {
            leaveSheetContent(g, left)
        }
        return
    }
    // With no step chosen yet, the only admin starts at "choose". Everyone else gets "ask", which
    // matches no branch and falls to else.
    val cur = step.value ?: if (onlyAdmin) "choose" else "ask"
    when (cur) {
        "choose" -> SmallSheet(onDismiss = { closeUnlessSent(close, sent) }) {
            chooseSheetContent(g, s, picked, step)
        }
        "cantHandOver" -> ChoiceSheet(
        title = LeaveWords.sheetTitle(g.name),
        text = LeaveWords.cantHandOver(d),
        cancel = "Cancel", confirm = "Leave without telling", countdown = 30, danger = true,
        onDismiss = close,
        onCancel = close,
        onConfirm = { leaveGroup(a, s, g, null, null, LeaveSheetFinish(close, s)) },
    )
        else -> ChoiceSheet(
        title = LeaveWords.sheetTitle(g.name),
        text = LeaveWords.sheetText(d),
        cancel = "Stay", confirm = LeaveWords.leaveButton(g.name), countdown = 30, danger = true,
        onDismiss = { closeUnlessSent(close, sent) },
        onCancel = { closeUnlessSent(close, sent) },
        onConfirm = { chooseAction(a, s, g, sent, picked, step, close) },
    ) { cantTellContent(canTell, g, d) }
    }
}

fun onlyAdmin(code: String): Boolean = MeshEngine.onlyAdmin(code)

@Composable
private fun ColumnScope.HighRiskSheetContent(state: AppState, activity: MainActivity, close: () -> Unit, why: MutableState<String?>) {
    if (state.highRisk) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                Modifier.size(64.dp).background(Theme.safe.copy(alpha = 0.16f), CircleShape),
                contentAlignment = Alignment.Center
            ) { Ic(R.drawable.ic_shield, Theme.safe, 30.dp) }
            Txt("High-risk mode is on", 21, FontWeight.Black, align = TextAlign.Center)
            // Without the lock this device only keeps less.
            Txt(
                if (Here.lock) "This phone locks every time, shows less and keeps less."
                else "This ${Here.device} keeps less. It can't lock DarkProof yet.",
                15, color = Theme.dim, align = TextAlign.Center)
        }
        why.value?.let { Txt(it, 15, FontWeight.SemiBold) }   // why it stayed on
        // Switching off needs the phone's unlock. A failed unlock only sets why, so the mode and
        // the sheet stay as they are.
        SecondaryButton("Switch it off", onClick = { AppLock.ask(activity, "Switch off high-risk mode", { why.value = "High-risk mode stays on: the phone's unlock didn't go through." }) { done(activity, state, close, false) } })
        TextAction("Keep it on", onClick = close)
    } else {
        Txt("Switch on high-risk mode?", 22, FontWeight.Black, lineHeight = 27)
        Txt("For when this ${Here.device} could be taken or searched.", 15, color = Theme.dim)
        // Locking and hiding alert text are only promised where DarkProof can lock.
        if (Here.lock) {
            Point(R.drawable.ic_lock, "Locks every time.", "Your fingerprint, face or screen lock whenever you open DarkProof.")
            Point(R.drawable.ic_visibility_off, "Shows less.", "No names or message text in alerts or the app switcher.")
        }
        Point(R.drawable.ic_schedule, "Keeps less.", "Messages in your groups leave this ${Here.device} 1 day after they arrive.")
        // remember reads the trial once while the sheet stays composed, not on every
        // recomposition.
        val trial = remember { FinderPrefs.trial(activity) }
        Point(R.drawable.ic_route, "Says less.", HighRisk.saysLess(FinderPrefs.offered(trial)))
        if (!Here.lock) Txt("On a ${Here.device} DarkProof has no lock and shows no alerts yet, so here it only keeps less.", 14, color = Theme.dim)
        why.value?.let { Txt(it, 15, FontWeight.SemiBold) }   // why it stayed off
        // The screen-lock check comes before AppLock.ask, so the unlock is asked for only after
        // AppLock.available returns true.
        PrimaryButton("Yes, switch it on", onClick = {
            // Without the lock it switches on straight away; without a screen lock
            // it says why it stays off.
            if (!Here.lock) done(activity, state, close, true)
            else if (!AppLock.available(activity)) why.value = "High-risk mode stays off. Set a screen lock on this phone first: without one there is nothing to lock DarkProof with."
            else AppLock.ask(activity, "Switch on high-risk mode", {
                // This failure callback never calls done, so the mode stays off.
                why.value = "High-risk mode stays off: the phone's unlock didn't go through."
            }) { done(activity, state, close, true) }
        })
        TextAction("Not now", onClick = close)
    }
}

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

/**
 * Erases everything on this device. With [tell] on, each group is sent a leave note first and the
 * wipe waits for the notes to leave; otherwise it starts at once and no group is told.
 */
private fun erase(a: MainActivity, erasing: MutableState<Boolean>, tell: MutableState<Boolean>) {
    erasing.value = true
    // Marked first, so an erase cut short is finished on the next start.
    Wipe.markFirst(a)
    // From here plain waits are refused; a leave still waiting for its note is dropped.
    Telling.takeOver()
    val groups = Groups.all(a)
    val d = Here.device
    if (!tell.value) {
        eraseTellingDone(emptyList(), a, groups, d, emptySet())
        return
    }
    val sent = groups.mapNotNull { g -> MeshEngine.sendLeaveNote(g.code)?.let { g.code to it } }
    Telling.wait(sent.map { it.second }, erase = true) { gone -> eraseTellingDone(sent, a, groups, d, gone) }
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
    val set = picked.value
    picked.value = if (checked) set + id else set - id
}

/** The dismiss of the leave sheet: closes it unless the leave has been sent. */
private fun closeUnlessSent(close: () -> Unit, sent: MutableState<Boolean>) {
    if (!sent.value) close()
}

/** Closes the leave sheet, then bumps s.tick so views keyed on it refresh. */
internal fun leaveSheetFinished(close: () -> Unit, s: AppState) {
    close(); s.tick++
}

/** The "choose" step of the leave sheet: the members the only admin can hand the group over to. */
@Composable
private fun ColumnScope.chooseSheetContent(g: SavedGroup, s: AppState, picked: MutableState<Set<String>>,
                                           step: MutableState<String?>) {
    Txt(LeaveWords.chooseTitle(g.name), 21, FontWeight.Black, lineHeight = 26)
    Txt("Admins can let people in and remove people.", 15, color = Theme.dim)
    // Keyed on s.tick, so bumping the tick reloads the member list.
    val members = remember(s.tick, g) { MeshEngine.otherMembers(g.code) }

    RowCard {
        members.forEach { (id, name) ->
            val on = id in picked.value
            Row(
                Modifier.fillMaxWidth().heightIn(min = 52.dp)
                    .toggleable(on, role = Role.Checkbox) { leaveSheetToggle(id, picked, it) }
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Txt(name.ifEmpty { "Someone" }, 17, modifier = Modifier.weight(1f), maxLines = 1)
                if (on) Ic(R.drawable.ic_check_circle, Theme.text, 24.dp)
                else Box(Modifier.size(22.dp).border(2.dp, Theme.faint, CircleShape))
            }
        }
    }
    // Disabled until at least one member is ticked. It goes on to the confirm sheet.
    PrimaryButton("Continue", enabled = picked.value.isNotEmpty(), onClick = { step.value = "ask" })
    SecondaryButton(
        "Leave without choosing", color = Theme.help,
        onClick = { picked.value = emptySet(); step.value = "ask" },
    )
    Txt("Nobody will be able to let people in or remove anyone.", 14, color = Theme.dim, modifier = Modifier.fillMaxWidth(), align = TextAlign.Center)
}

/** The confirm of the leave sheet: leaves, handing the group over to the picked members first. */
private fun chooseAction(a: MainActivity, s: AppState, g: SavedGroup, sent: MutableState<Boolean>,
                         picked: MutableState<Set<String>>, step: MutableState<String?>, close: () -> Unit) {
    // Send only once; a failed hand-over unlocks sending again.
    if (!sent.value) {
        sent.value = true
        // The finish closes the sheet first, then bumps s.tick so views keyed on it
        // refresh.
        leaveTelling(
            a, s, g, picked.value.toList(),
            cantHandOver = { sent.value = false; step.value = "cantHandOver" },
            finished = LeaveSheetFinish(close, s),
        )
    }
}

/** A group that can't be told gets a warning on the confirm sheet instead of the normal wording. */
@Composable
private fun ColumnScope.cantTellContent(canTell: Boolean, g: SavedGroup, d: String) {
    if (!canTell) {
        Txt(
            LeaveWords.cantTell(g.name, d), 15, FontWeight.SemiBold,
            modifier = Modifier.fillMaxWidth(), align = TextAlign.Center,
        )
    }
}

/** The erase screen: hold to erase everything, telling the groups first while the switch is on.
 *  A keyboard can't hold, so it asks once more instead. */
@Composable
fun EraseScreen(a: MainActivity, close: () -> Unit) {
    val erasing = remember { mutableStateOf(false) }
    val tell = remember { mutableStateOf(true) }
    val sure = remember { mutableStateOf(false) }
    val what = "Your groups, messages and keys leave this ${Here.device} for good."
    EraseScreenBody(WindowInsets.systemBars.asPaddingValues(), Telling.left, what, erasing, tell, close, a, sure)
    if (sure.value) ChoiceSheet(
        question = "Erase everything?", caption = what, stay = "Keep it", go = "Erase everything", icon = R.drawable.ic_delete,
        onStay = { sure.value = false }, onGo = { sure.value = false; erase(a, erasing, tell) },
    )
}

// Content of the erase screen: the scrolling explanation, and the erase / cancel buttons below it.
@Composable
private fun EraseScreenBody(
    bars: PaddingValues,
    left: Int?,
    what: String,
    erasing: MutableState<Boolean>,
    tell: MutableState<Boolean>,
    close: () -> Unit,
    a: MainActivity,
    sure: MutableState<Boolean>,
) {
    // The bar insets are applied before the fixed padding, so the 24/20 dp margins are measured
    // from inside the system bars.
    Column(
        Modifier
            .fillMaxSize()
            .background(Theme.bg)
            .padding(bars)
            .padding(horizontal = 24.dp, vertical = 20.dp)
    ) {
        // weight(1f) lets the scrolling text take only the space left over, which keeps the
        // buttons pinned below it however long the text is.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The countdown shows only while erasing with a count of groups left. A null count
            // falls through to the plain "Erasing…" view, so it also covers erasing without
            // telling groups.
            if (erasing.value && left != null) {
                // Groups are still being told before this phone is wiped.
                Txt("Telling your groups\u2026", 28, FontWeight.Black, lineHeight = 34, align = TextAlign.Center)
                Txt(
                    "Waiting for a phone or relay to take the note.",
                    16,
                    color = Theme.dim,
                    modifier = Modifier.widthIn(max = 340.dp),
                    align = TextAlign.Center,
                )
                // The content description repeats the number so screen readers announce the count
                // itself.
                Txt(
                    left.toString(),
                    40,
                    FontWeight.Black,
                    modifier = Modifier.semantics { contentDescription = left.toString() },
                    align = TextAlign.Center,
                )
            } else {
                Box(
                    Modifier
                        .size(104.dp)
                        .background(Theme.help.copy(alpha = 0.18f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Ic(R.drawable.ic_delete, Theme.help, 46.dp)
                }
                Spacer(Modifier.height(6.dp))
                Txt(
                    if (erasing.value) "Erasing\u2026" else "Erase everything",
                    28,
                    FontWeight.Black,
                    lineHeight = 34,
                    align = TextAlign.Center,
                )
                Txt(
                    what,
                    16,
                    color = Theme.dim,
                    modifier = Modifier.widthIn(max = 340.dp),
                    align = TextAlign.Center,
                )
                // The switch is hidden while erasing because its value is handed to erase() when
                // the hold completes, and changing it later would have no effect.
                if (!erasing.value) {
                    Box(
                        Modifier
                            .widthIn(max = 400.dp)
                            .fillMaxWidth()
                            .background(Theme.card, RoundedCornerShape(16.dp))
                            .padding(horizontal = 14.dp, vertical = 8.dp)
                    ) {
                        SwitchRow(
                            "Tell my groups first",
                            tell.value,
                            { tell.value = it },
                            LeaveWords.tellFirstSub(Here.device),
                        )
                    }
                }
                if (Wipe.notAll) NotAllErased()
            }
        }
        // This uses the same condition as the countdown, so "Erase now" appears only while groups
        // are still being told.
        if (erasing.value && left != null) {
            DangerButton(
                "Erase now",
                Modifier
                    .widthIn(max = 520.dp)
                    .fillMaxWidth()
                    .align(Alignment.CenterHorizontally),
            ) { Telling.now() }
        }
        // Cancel and hold-to-erase disappear once erasing starts, so neither can be triggered
        // again while it runs.
        if (!erasing.value) {
            Row(
                Modifier
                    .widthIn(max = 520.dp)
                    .align(Alignment.CenterHorizontally),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                SecondaryButton("Cancel", Modifier.weight(1f)) { close() }
                // erase() receives the tell state, so the switch above decides whether groups are
                // told before the wipe.
                HoldButton(
                    "Hold to erase",
                    Modifier.weight(1f),
                    "Erase everything",
                    { Toast.makeText(a, "Keep holding to erase", Toast.LENGTH_SHORT).show() },
                    { sure.value = true },
                    { erase(a, erasing, tell) },
                )
            }
        }
    }
}

/** Body of the empty-state screen: icon, title, notes and a continue button pinned below. */
@Composable
internal fun EmptyScreenContent(
    bars: PaddingValues,
    done: () -> Unit,
    notAll: Boolean,
    lines: List<String>,
) {
    // The background comes before padding(bars), so the theme colour also fills the area under the
    // system bars while the content stays inside them.
    Column(
        Modifier.fillMaxSize().background(Theme.bg).padding(bars).padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) gives this column all height except the button's, so the button stays pinned
        // below and long notes scroll rather than push it off screen.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(Modifier.size(104.dp).background(Theme.tile, CircleShape), contentAlignment = Alignment.Center) {
                Ic(if (notAll) R.drawable.ic_delete else R.drawable.ic_check, Theme.text, 46.dp)
            }
            // spacedBy also applies around this spacer, so the icon and title end up 12 + 6 + 12 =
            // 30dp apart.
            Spacer(Modifier.height(6.dp))
            Txt(
                if (notAll) "Not everything could be erased" else LeaveWords.empty(Here.device),
                28, FontWeight.Black, align = TextAlign.Center, lineHeight = 34,
            )
            if (notAll) {
                Txt(
                    LeaveWords.notAllLine(Here.device), 16, FontWeight.SemiBold,
                    modifier = Modifier.widthIn(max = 360.dp), align = TextAlign.Center,
                )
            }
            for (l in lines) Txt(l, 16, color = Theme.dim, modifier = Modifier.widthIn(max = 360.dp), align = TextAlign.Center)
        }
        // widthIn comes before fillMaxWidth, so the button spans the width up to 520dp and is
        // centred beyond that.
        PrimaryButton("Continue", Modifier.widthIn(max = 520.dp).fillMaxWidth().align(Alignment.CenterHorizontally), onClick = done)
    }
}
