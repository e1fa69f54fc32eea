package it.blackout.mesh

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Null by default. Then choosePhoto falls back to the system image picker.
 */
val LocalPhotoPicker = staticCompositionLocalOf<(() -> Unit)?> { null }

internal val MessagePress = Press(0.98f, RoundedCornerShape(22.dp), 0f, 0f, 0, dim = 0.04f)

internal val CardPress = Press(0.98f, RoundedCornerShape(22.dp), 0f, 0.05f, dim = 0.05f)

private const val CATCH_UP = "Catch me up on the last 6 hours"

/** A conversation: its header, feed and composer. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChatTab(s: AppState, g: SavedGroup, messages: List<Message>, phones: Int, open: (Sheet) -> Unit) {
    val ctx = LocalContext.current
    // The host must be MainActivity. Any other context throws ClassCastException here.
    val a = ctx as MainActivity
    val everyone = s.everyone
    val channel = if (everyone) "" else g.code
    // Drafts are kept per channel, so each room keeps its own unsent text.
    val draft = s.drafts[channel] ?: ""

    // Only the lines that belong to this room: public ones for Everyone, the rest for a group.
    val shown = remember(messages, everyone) { messages.filter { it.public == everyone } }
    // Engine reads re-key on the tick.
    val tick = s.tick
    val deliveries = remember(tick, shown) {
        shown.filter { it.sender == MeshEngine.deviceId }.associate { it.id to MeshEngine.delivery(it) }
    }
    val joined = remember(tick, everyone, g) { if (everyone) emptyList() else MeshEngine.groupLines(g.code) }
    val timer = remember(tick, everyone, g) { if (everyone) null else MeshEngine.timer(g.code).seconds }
    // Feed timeline: messages with day rows and group events woven in by time.
    val rows = remember(shown, joined) {
        val out = ArrayList<ChatRow>(shown.size + 8)
        // Starting at -1 gives the first entry a day row, provided dayOf never yields -1.
        var day = -1
        // LazyColumn rejects duplicate keys, so every row key, including day and event keys, goes
        // through keys.unique.
        val keys = RowKeys()
        val sorted = joined.sortedBy { it.first }
        // Before the first message only the newest three events lead.
        val events = (if (shown.isEmpty()) sorted.takeLast(3) else sorted).toMutableList()
        fun dayRow(ts: Long) {
            val d = dayOf(ts)
            if (d != day) {
                day = d
                out.add(ChatRow.Day(keys.unique("day-$d"), ts.atRecency(ctx)))
            }
        }
        fun eventsUpTo(limit: Long) {
            // Events are sorted oldest first. One stamped at or before a message's time goes above
            // it, so a tie places the event first.
            while (events.isNotEmpty() && events.first().first <= limit) {
                val (at, event) = events.removeAt(0)
                dayRow(at)
                out.add(ChatRow.Event(keys.unique("event-${event.key()}"), event.line(ctx), at))
            }
        }
        shown.forEachIndexed { i, m ->
            eventsUpTo(m.ts)
            val d = dayOf(m.ts)
            dayRow(m.ts)
            // A line starts a fresh run after an event, another sender, a CheckIn or a new day.
            out.add(ChatRow.Msg(
                m,
                i == 0 || out.lastOrNull() is ChatRow.Event ||
                    shown[i - 1].sender != m.sender ||
                    CheckIn.of(shown[i - 1].text) != null || dayOf(shown[i - 1].ts) != d,
                keys.unique(m.id),
            ))
        }
        // Events after the newest message stay below it.
        eventsUpTo(Long.MAX_VALUE)
        out
    }
    // Keyed on the room only. It is built once from the rows present on entry, and later rows
    // don't rebuild it.
    val arrivals = remember(everyone, g.code) { Arrivals(rows.map { it.key }) }
    // My own latest CheckIn.
    val lastMine = remember(shown) {
        shown.lastOrNull { it.sender == MeshEngine.deviceId && CheckIn.of(it.text) != null }
    }
    val trial = remember(tick) { FinderPrefs.trial(ctx) }
    val findableAt = remember(shown, everyone, trial) {
        // Only computed in a group while the finder trial is on.
        if (!everyone && trial) Person.all(shown, MeshEngine.deviceId)
            .filter { findable(it, true) }
            .mapTo(HashSet()) { "${it.id}|${it.checkInTs}" }
        else emptySet()
    }
    val shownTargets = remember(shown, everyone, g) {
        if (everyone) emptyMap() else About.targets(shown, g.code)
    }
    val heldTargets = remember(tick, everyone, g) {
        // These come from the engine's held rows for the group, not just the rows shown here.
        if (everyone) emptyMap() else About.targets(MeshEngine.groupRows(g.code), g.code)
    }
    // Only this group's own reply draft is shown.
    val replying = s.replying?.takeIf { !everyone && it.first == g.code }
        ?.let { (_, id) -> shown.firstOrNull { it.id == id } }
    // Switching rooms drops a quote from another room.
    LaunchedEffect(everyone, g.code) { if (s.replying?.first != g.code || everyone) s.replying = null }
    var flashed by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val focusDraft = remember { FocusRequester() }
    val list = rememberLazyListState()
    // Row count last seen. -1 means unobserved, so the first rows anchor the list.
    var counted by remember(everyone, g) { mutableIntStateOf(-1) }
    var pinned by remember(everyone, g) { mutableStateOf(true) }
    // New rows scroll to the end only when the reader was already there, or the line is mine.
    LaunchedEffect(rows.size, everyone, g) {
        // With no rows, counted keeps its old value.
        if (rows.isEmpty()) return@LaunchedEffect
        val lastSeen = list.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
        // Counted holds the row count from the previous run. If the last visible index was counted
        // - 1, the reader saw the old end. For example, with 10 rows and index 9 visible, new rows
        // scroll into view; with index 5 visible they don't.
        val atEnd = counted < 0 || lastSeen >= counted - 1
        if (atEnd || shown.lastOrNull()?.sender == MeshEngine.deviceId) {
            // The large offset scrolls past the top of a tall last row. The list stops at its end,
            // so the bottom of that row shows.
            list.scrollToItem(rows.size - 1, 100_000)
            pinned = true
        }
        counted = rows.size
    }
    // The viewport collector below outlives recompositions. This gives it the current last index
    // without restarting it.
    val lastRow by rememberUpdatedState(rows.size - 1)
    LaunchedEffect(list, everyone, g) {
        // A drag or fling while more content lies below unpins, so height changes stop pulling the
        // reader down.
        launch { snapshotFlow { list.isScrollInProgress && list.canScrollForward }.collect { if (it) pinned = false } }
        // Reaching the end by any means pins again.
        launch { snapshotFlow { list.canScrollForward }.collect { if (!it) pinned = true } }
        // Keep the end in view while the viewport height changes.
        snapshotFlow { list.layoutInfo.viewportSize.height }.collect {
            if (pinned && lastRow >= 0) list.scrollToItem(lastRow, 100_000)
        }
    }

    // A cancelled pick returns null and opens nothing.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) open(Sheet.Photo(uri))
    }
    // A picker provided from above takes precedence over the system one.
    val above = LocalPhotoPicker.current
    val choosePhoto = {
        if (above != null) above() else {
            pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
    }
    var tray by rememberSaveable { mutableStateOf(false) }
    var askAll by remember { mutableStateOf(false) }
    var safeSent by remember { mutableIntStateOf(0) }
    var trayLeaving by remember { mutableStateOf(false) }
    // The add tray only exists in groups. Everyone has no add button.
    if (tray && !everyone) {
        AddTray(
            { tray = false; choosePhoto() },
            null,
            safeSent,
            {
                // This marks the tray as leaving while the check-in is sent. The tray closes only
                // after sendCheckIn returns, and the count passed to AddTray goes up by one.
                trayLeaving = true
                scope.launch {
                    a.sendCheckIn(s)
                    safeSent++
                    tray = false
                    trayLeaving = false
                }
            },
            { tray = false; s.askCatchUp() },
            { tray = false; askAll = true },
            { tray = false; open(Sheet.Files) },
            { tray = false },
        )
    }
    if (askAll) {
        AskEveryone(g) { askAll = false }
    }
    val typing = WindowInsets.isImeVisible
    Column(
        Modifier.fillMaxSize().navigationBarsPadding().imePadding()
            // The composer sits above the tab bar unless the keyboard is open.
            .padding(bottom = if (!typing && Here.tabBar) 84.dp else 0.dp)
    ) {
        Column(
            Modifier.padding(horizontal = 20.dp).padding(top = if (Here.wide) 2.dp else 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Wide windows skip this header and the room switch.
            if (!Here.wide) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val reach = remember(tick, phones) {
                        val l = Links.now()
                        ChatReach.line(phones, l.relays, l.radio)
                    }
                    Box(Modifier.weight(1f)) {
                        // A timer is shown only when it is above zero. Everyone has no timer.
                        ScreenTitle(g.name, reach, timer?.takeIf { it > 0 }?.let { GroupTimer.label(it) })
                    }
                    if (!everyone) {
                        RoundIcon(52, desc = "Group security") { open(Sheet.Security) }
                    }
                }
                PillSwitch(g.name, "Everyone", everyone) { s.everyone = it }
            }
            Txt(
                if (everyone) "Anyone with DarkProof can read these, nearby or online."
                else SecurityWords.chatNote(g.name, s.highRisk, Here.device, timer),
                14, color = Theme.dim,
            )
            if (!everyone) {
                val note = remember(tick, g) { groupNote(g) }
                note?.let { (title, text) ->
                    Card(padding = 16.dp) {
                        Txt(title, 16)
                        Txt(text, 14, color = Theme.dim)
                    }
                }
            }
            if (!everyone) {
                val requests = remember(tick, g) { MeshEngine.joinRequests(g.code) }
                JoinRow(requests) { open(Sheet.Joins) }
            }
        }
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = list,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            items(rows, key = { it.key }) { row ->
                ChatRowView(
                    row, shown, arrivals, deliveries, s, lastMine, open, everyone, shownTargets, heldTargets, g,
                    scope, list, findableAt, a, flashed, { flashed = it }, focusDraft, timer, { pinned = it },
                )
            }
        }
        // A removed or still-joining member can't write to the group.
        val canWrite = everyone || !remember(tick, g) {
            MeshEngine.removed(g.code) || MeshEngine.joining(g.code)
        }
        if (canWrite && replying != null) {
            ReplyStrip(
                if (replying.sender == MeshEngine.deviceId) "yourself" else Quote.name(replying, MeshEngine.deviceId),
                Quote.line(replying),
                Modifier.padding(horizontal = 16.dp).padding(top = 6.dp),
            ) { s.replying = null }
        }
        // Voice notes never quote in Everyone.
        val voice = rememberVoiceComposer(s, { if (everyone) null else replying }) {
            s.replying = null
            // After a voice note is sent, the list follows the end again.
            pinned = true
        }
        if (canWrite) {
            Row(
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                val recording = voice.rec.on
                if (!everyone && !recording) {
                    RoundIcon(1, 52.dp, desc = "Add something") { tray = true }
                }
                val send = {
                    if (draft.isNotBlank()) {
                        MeshEngine.send(ctx, channel, draft.trim(), everyone, replying)
                        s.drafts = s.drafts - channel
                        s.replying = null
                        // The user's own line should land in view even if they had scrolled up.
                        pinned = true
                    }
                }
                if (recording) {
                    RecordingStrip(voice, Modifier.weight(1f))
                } else {
                    TextBox(
                        draft,
                        { text -> s.drafts = s.drafts + (channel to text) },
                        if (everyone) "Message everyone" else "Message ${g.name}",
                        false,
                        KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                        Modifier.weight(1f).focusRequester(focusDraft),
                        RoundedCornerShape(26.dp),
                        // A wide window sends from the keyboard too.
                        if (Here.wide) send else null,
                    )
                }
                if (!recording) {
                    RoundIcon(
                        3, 52.dp,
                        if (draft.isBlank()) Theme.dim else Color.Black,
                        if (draft.isBlank()) Theme.tile else Color.White,
                        "Send", send,
                    )
                } else {
                    MicButton(voice)
                }
            }
        }
    }
}
