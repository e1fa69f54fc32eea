/*
 * Builds the Compose screens of the mesh messenger: the group and public chat with its composer
 * and per-message rows, the people board, shared places as a list or map, the compass find sheet,
 * the photo sheets, and the on-device AI ask tab with its model list. Each screen reads AppState
 * and MeshEngine during composition, and most derived lists are remembered with AppState.tick as a
 * key, so engine data is read again whenever the tick moves. Small top-level helpers hold the
 * click, send and state-toggle paths so that the composables stay declarative. Message sends hand
 * MeshEngine.send to a new Thread and post any toast back through the main Looper. Sheets open
 * through the open(Sheet) callback that each screen receives, and AI prompts join LocalAi's
 * instructions with the text built by situation().
 */
package it.blackout.mesh

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.Locale
import kotlin.comparisons.compareBy
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A static composition local, so providing a different picker recomposes the whole subtree under
 * the provider instead of tracking readers; ChatTab reads it and prefers it to the system photo
 * picker whenever it is not null.
 */
val LocalPhotoPicker = staticCompositionLocalOf<(() -> Unit)?> { null }

/**
 * Press feedback for chat bubbles: it has the same first value and corner shape as CardPress
 * below, but no lift and no buzz, so a long press on a message gives no haptic from the press
 * itself; openMenu in MessageRow plays Buzz.Hold instead.
 */
internal val MessagePress = Press(0.98f, RoundedCornerShape(22.dp), lift = 0f, buzz = Buzz.None, dim = 0.04f)

/** Press feedback shared by tappable cards. */
internal val CardPress = Press(0.98f, RoundedCornerShape(22.dp), lift = 0.05f, dim = 0.05f)

/**
 * Serves both as the label of a suggestion card and as the question sent to the model; askTabTurns
 * compares each tapped label to this constant to route it to askTabCatchUp, and the six hours in
 * the wording match the cutoff computed there.
 */
private const val CATCH_UP = "Catch me up on the last 6 hours"

/** A conversation: its header, feed and composer. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChatTab(s: AppState, g: SavedGroup, messages: List<Message>, phones: Int, open: (Sheet) -> Unit) {
    val ctx = LocalContext.current
    // ChatTab must be composed under MainActivity, because the context is cast directly and the
    // cast throws under any other host; the activity is passed on to sendSafe and to every row.
    val a = ctx as MainActivity
    val everyone = s.everyone
    // Drafts are kept per room: a group uses its code as the key and Everyone shares one fixed
    // key, so text typed in one room never appears in another.
    val channel = if (everyone) "" else g.code
    val draft = s.drafts[channel] ?: ""

    // Only the lines that belong to this room: public ones for Everyone, the rest for a group.
    val shown = remember(messages, everyone) { messages.filter { it.public == everyone } }
    // Engine reads re-key on the tick.
    val tick = s.tick
    // Keyed on tick as well as shown, because delivery answers from the engine can change while
    // the message list stays the same; only lines sent by this device get an entry, so other lines
    // find no delivery.
    val deliveries = remember(tick, shown) {
        shown.filter { it.sender == MeshEngine.deviceId }.associate { it.id to MeshEngine.delivery(it) }
    }
    // Group events come as (timestamp, text) pairs; Everyone has none, so its feed holds only day
    // rows and messages.
    val joined = remember(tick, everyone, g) { if (everyone) emptyList() else MeshEngine.groupLines(g.code) }
    // Seconds left on the group timer, or null for Everyone; a value of 0 or below hides the timer
    // label in the header.
    val timer = remember(tick, everyone, g) { if (everyone) null else MeshEngine.timer(g.code).seconds }
    // Feed timeline: messages with day rows and group events woven in by time.
    val rows = remember(shown, joined) {
        // Sized for every message plus a few day and event rows, so a typical feed fills without
        // the list having to grow.
        val out = ArrayList<ChatRow>(shown.size + 8)
        // A shared mutable holder lets dayRow and eventsUpTo, called many times, keep one "last
        // day added" value; starting at -1 makes the first row placed get a day header.
        val day = Ref.IntRef().apply { element = -1 }
        // Every row key goes through keys.unique, because LazyColumn throws when two items share a
        // key.
        val keys = RowKeys()
        // Sorted oldest first, so eventsUpTo can always take from the front of the list.
        val sorted = joined.sortedBy { it.first }
        // Before the first message only the newest three events lead.
        val events = (if (shown.isEmpty()) sorted.takeLast(3) else sorted).toMutableList()
        shown.forEachIndexed { i, m ->
            eventsUpTo(events, out, keys, day, ctx, m.ts)
            val d = dayOf(m.ts)
            // Runs after the events, so when an event already opened this day no second header is
            // added.
            dayRow(day, out, ctx, keys, m.ts)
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
        eventsUpTo(events, out, keys, day, ctx, Long.MAX_VALUE)
        // The finished list holds day rows, events and messages interleaved in time order, and the
        // LazyColumn below renders it directly.
        out
    }
    // Remembered per room only, so it is built from the row keys present when the room opens; rows
    // added later do not rebuild it.
    val arrivals = remember(everyone, g.code) { Arrivals(rows.map { it.key }) }
    // My own latest CheckIn.
    val lastMine = remember(shown) {
        // Only private lines carry check-ins here because shown is already room-filtered; null
        // when this device has not checked in in this room.
        shown.lastOrNull { it.sender == MeshEngine.deviceId && CheckIn.of(it.text) != null }
    }
    // Read again on each tick, so a change to the finder trial shows without reopening the chat.
    val trial = remember(tick) { FinderPrefs.trial(ctx) }
    val findableAt = remember(shown, everyone, trial) {
        // Each entry joins a person's id and check-in time, for example "abc|1000"; a newer
        // check-in by the same person gives a new entry, so each check-in is judged on its own.
        if (!everyone && trial) Person.all(shown, MeshEngine.deviceId)
            .filter { findable(it, true) }
            .mapTo(HashSet()) { "${it.id}|${it.checkInTs}" }
        else emptySet()
    }
    val shownTargets = remember(shown, everyone, g) {
        // Reply parents taken from the lines on screen; quoteOf looks here first and only these
        // can be jumped to.
        if (everyone) emptyMap() else About.targets(shown, g.code)
    }
    val heldTargets = remember(tick, everyone, g) {
        // Reply parents taken from the engine's stored rows for the group, read again on every
        // tick; these cover parents that are not among the shown lines.
        if (everyone) emptyMap() else About.targets(MeshEngine.groupRows(g.code), g.code)
    }
    // Only this group's own reply draft is shown.
    val replying = s.replying?.takeIf { !everyone && it.first == g.code }
        ?.let { (_, id) -> shown.firstOrNull { it.id == id } }
    // Switching rooms drops a quote from another room.
    LaunchedEffect(everyone, g.code) { if (s.replying?.first != g.code || everyone) s.replying = null }
    // Id of the row being highlighted; rows set it through the callback passed to ChatRowView, and
    // messageRowContent draws the highlight while it matches.
    var flashed by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val focusDraft = remember { FocusRequester() }
    val list = rememberLazyListState()
    // Row count last seen. -1 means unobserved, so the first rows anchor the list.
    var counted by remember(everyone, g) { mutableIntStateOf(-1) }
    // Kept as a MutableState, not only a delegated var, so sendDraft can set it from outside
    // composition when a line is sent.
    val pinnedState = remember(everyone, g) { mutableStateOf(true) }
    var pinned by pinnedState
    // New rows scroll to the end only when the reader was already there, or the line is mine.
    LaunchedEffect(rows.size, everyone, g) {
        if (rows.isEmpty()) return@LaunchedEffect
        // Index of the last row on screen, or -1 before the first layout.
        val lastSeen = list.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
        // Example: counted is 20 and the last visible index is 19, so the reader was at the end;
        // with index 15 they were reading older lines and are not moved unless the newest line is
        // their own.
        val atEnd = counted < 0 || lastSeen >= counted - 1
        if (atEnd || shown.lastOrNull()?.sender == MeshEngine.deviceId) {
            // The large offset makes the list land at the end of the last item even when it is
            // taller than the viewport; pinned then lets the viewport collector below keep that
            // end in view.
            list.scrollToItem(rows.size - 1, 100_000)
            pinned = true
        }
        // Stored after the check, so the next run compares the new size against this one.
        counted = rows.size
    }
    // rememberUpdatedState lets the long-lived collector below read the current last index without
    // the effect restarting.
    val lastRow by rememberUpdatedState(rows.size - 1)
    LaunchedEffect(list, everyone, g) {
        // A drag while there is still room to scroll down means the reader is moving away from the
        // end, so the list stops following it.
        launch { snapshotFlow { list.isScrollInProgress && list.canScrollForward }.collect { if (it) pinned = false } }
        // Reaching the bottom by any means turns following back on.
        launch { snapshotFlow { list.canScrollForward }.collect { if (!it) pinned = true } }
        // Keep the end in view while the viewport height changes.
        snapshotFlow { list.layoutInfo.viewportSize.height }.collect {
            if (pinned && lastRow >= 0) list.scrollToItem(lastRow, 100_000)
        }
    }

    // The launcher must be registered on every composition, even when a picker from above is used,
    // because rememberLauncherForActivityResult may not be called conditionally.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        chatTabPhotoChosen(ctx, open, uri)
    }
    // A picker provided from above takes precedence over the system one.
    val above = LocalPhotoPicker.current
    val choosePhoto = {
        if (above != null) above() else {
            pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
    }
    // Saveable, so an open tray survives a configuration change.
    val tray = rememberSaveable { mutableStateOf(false) }
    var askAll by remember { mutableStateOf(false) }
    // Counts the safe check-ins sent from the tray; each increment makes rememberSafeMoment play
    // its mark again.
    val safeSent = remember { mutableIntStateOf(0) }
    // True while a tray is closing after a send; chatTabSendSafe ignores taps while it is set, so
    // one tray cannot send twice.
    val trayLeaving = remember { mutableStateOf(false) }
    // The tray exists only in a group; in Everyone the add button is not shown either.
    if (tray.value && !everyone) {
        // The tray is given no voice action, so addTrayContent leaves the voice item out.
        AddTray(
            { chatTabChoosePhoto(choosePhoto, tray) },
            null,
            safeSent.intValue,
            { chatTabSendSafe(a, s, scope, trayLeaving, safeSent, tray) },
            { chatTabHelp(s, tray) },
            { setTray(tray, false); askAll = true },
            { chatTabTimer(open, tray) },
            { setTray(tray, false) },
        )
    }
    if (askAll) {
        AskEveryone(g) { askAll = false }
    }
    // Read from the window insets each composition, so the padding below switches as the keyboard
    // opens or closes.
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
            // On narrow windows the chat draws its own title row and room switch here; wide
            // windows skip both.
            if (!Here.wide) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The reach line combines the phone count with the links at this moment,
                    // recomputed on each tick or when the count changes.
                    val reach = remember(tick, phones) {
                        val l = Links.now()
                        ChatReach.line(phones, l.relays, l.radio)
                    }
                    Box(Modifier.weight(1f)) {
                        // The timer label appears only for a positive number of seconds.
                        ScreenTitle(g.name, reach, timer?.takeIf { it > 0 }?.let { GroupTimer.label(it) })
                    }
                    if (!everyone) {
                        RoundIcon(R.drawable.ic_shield, desc = "Group security") { open(Sheet.Security) }
                    }
                }
                // Left side is the group, right side is Everyone; the callback writes AppState,
                // which swaps the room for the whole tab.
                PillSwitch(g.name, "Everyone", everyone) { chatTabEveryone(s, it) }
            }
            // Everyone gets a fixed notice; a group gets wording built from its name, the
            // high-risk setting, the device word and the timer.
            Txt(
                if (everyone) "Anyone with DarkProof can read these, nearby or online."
                else SecurityWords.chatNote(g.name, s.highRisk, Here.device, timer),
                14, color = Theme.dim,
            )
            if (!everyone) {
                // Read on every tick, so the card appears or disappears as soon as the engine's
                // group status changes.
                val note = remember(tick, g) { groupNote(g) }
                note?.let { (title, text) ->
                    Card(padding = 16.dp) { ChatTabCardText(title, text) }
                }
            }
            if (!everyone) {
                // Pending join requests are read on each tick and passed to JoinRow, which opens
                // the joins sheet when tapped.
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
            // Keyed by the row key, so a row keeps its state when rows are inserted above it.
            items(rows, key = { it.key }) { row ->
                ChatRowView(
                    row, shown, arrivals, deliveries, s, lastMine, open, everyone, shownTargets, heldTargets, g,
                    scope, list, findableAt, a, flashed, { flashed = it }, focusDraft, timer, { pinned = it },
                )
            }
            // The empty-state item uses its own fixed key, which must stay distinct from any row
            // key because both live in one LazyColumn.
            if (shown.isEmpty()) item(key = "empty") { chatTabEmpty(everyone, s, timer, g, this) }
        }
        // A removed or still-joining member can't write to the group.
        val canWrite = everyone || !remember(tick, g) {
            // Read on each tick, so the composer hides as soon as the engine reports removal or a
            // pending join.
            MeshEngine.removed(g.code) || MeshEngine.joining(g.code)
        }
        // The reply strip shows only where the user can write; its close action clears the reply
        // in AppState.
        if (canWrite && replying != null) {
            ReplyStrip(
                if (replying.sender == MeshEngine.deviceId) "yourself" else Quote.name(replying, MeshEngine.deviceId),
                Quote.line(replying),
                Modifier.padding(horizontal = 16.dp).padding(top = 6.dp),
            ) { s.replying = null }
        }
        // The reply is passed as a function, so the voice composer reads the current target when
        // it sends; after sending, the reply is cleared and the list follows the end again.
        val voice = rememberVoiceComposer(s, { if (everyone) null else replying }) {
            s.replying = null
            pinned = true
        }
        if (canWrite) {
            Row(
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // While recording, the add button is hidden, the text box is replaced by the
                // recording strip, and the send button by the mic button.
                val recording = voice.rec.on
                if (!everyone && !recording) {
                    RoundIcon(R.drawable.ic_add, 52.dp, desc = "Add something") { setTray(tray, true) }
                }
                // Built on each composition, so it captures the current draft, reply and room.
                val send = { sendDraft(draft, ctx, s, channel, everyone, replying, pinnedState) }
                if (recording) {
                    RecordingStrip(voice, Modifier.weight(1f))
                } else {
                    TextBox(
                        draft,
                        { text: String -> keepDraft(s, channel, text) },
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
                    // A blank draft dims the send button; sendDraft also ignores a blank draft, so
                    // a tap then does nothing.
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

/**
 * The checks run in order, so a group that is both removed and joining shows the removal card;
 * null means no card, and ChatTab then shows nothing above the feed.
 */
fun groupNote(g: SavedGroup): Pair<String, String>? = when {
    MeshEngine.removed(g.code) -> "You were removed from ${g.name}" to
        "You can still read what's here, but you can't write or see anything new. To come back, ask for a new invite."
    MeshEngine.inviteClosed(g.code) -> "This invite no longer works" to
        "The group has a new code. Ask someone in ${g.name} for a new invite."
    MeshEngine.rejoining(g.code) -> "Rejoining ${g.name}…" to
        "You've been away for more than a week. A phone that's in the group needs to be in reach, nearby or online."
    MeshEngine.joining(g.code) -> "Asking to join ${g.name}…" to
        "An admin of the group has to let you in, and their phone needs to be in reach, nearby or online. You can write here once they have."
    else -> null
}

/**
 * Gathers everything a row needs beyond the message, each part remembered with its own keys so
 * rows recompute only what changed; in Everyone there is never a quote, and public lines get no
 * chips and cannot be answered.
 */
@Composable
fun rowExtras(
    m: Message, s: AppState, everyone: Boolean, shown: Map<String, Message>,
    held: Map<String, Message>, flash: Boolean, open: (Sheet) -> Unit, reply: () -> Unit,
    jump: (String) -> Unit, finder: Boolean = false
): RowExtras = RowExtras(
    remember(m, shown, held) {
        // The quote lookup reruns only when the message or either target map changes, not on every
        // tick.
        if (everyone) null else quoteOf(m, shown, held, MeshEngine.deviceId)
    },
    remember(s.tick, s.moderated, m) { if (m.public) emptyList() else MeshEngine.chips(m) },
    remember(s.tick, m) { !m.public && MeshEngine.canAnswer(m) },
    flash,
    remember(m) { { e: String -> reactInBackground(m, e) } },
    reply,
    jump,
    remember(m, open) {
        { if (!m.public && m.sender == MeshEngine.deviceId) open(Sheet.Journey(m.id)) }
    },
    finder,
    // Whether a timed notice from someone else is still kept under the quiet rules.
    remember(s.tick, m) {
        // Null when the notice is missing or is not a clock notice, which makes the whole check
        // false.
        val d = (m.notice as? Notice.Clock)?.deadline
        d != null && !m.public && m.sender != MeshEngine.deviceId &&
            QuietBook.keeps(MeshEngine.quietState(m.group, m.sender), d, m.verified)
    },
    s.notificationsOff
)

@Composable
fun AskEveryone(g: SavedGroup, close: () -> Unit) {
    // The confirm dialog closes first; the question goes out only if the mesh is ready, otherwise
    // nothing is sent and no toast appears.
    val ctx = LocalContext.current
    Confirm("Ask if everyone is safe?", "Everyone in ${g.name} gets “Is everyone safe?” with one-tap answers.",
        "Ask", false, remember(close, ctx) {
            {
                close()
                if (meshReady(ctx)) {
                    // The send runs on a new Thread so the UI thread does not wait on the engine;
                    // the toast shows at once, without waiting for the send.
                    Thread { MeshEngine.send(AreYouSafe().text) }.start()
                    Toast.makeText(ctx, asked(null), Toast.LENGTH_LONG).show()
                }
            }
        }, close
    )
}

/**
 * The wording depends on whether any link is up at this moment, and on the recipient when one is
 * given; null asks on behalf of the whole group.
 */
fun asked(to: String?): String = ChatReach.asked(to, Links.now().any)

/** The line a reply quotes: its parent from the rows shown, else from the engine's held rows;
 *  null when [m] answers nothing. Only a parent among the shown rows can be jumped to. */
internal fun quoteOf(m: Message, shown: Map<String, Message>, held: Map<String, Message>, me: String): QuoteLine? {
    // A message whose about is not a reply has no quote.
    val t = (m.about as? About.Reply)?.target ?: return null
    shown[t.key]?.let { return QuoteLine(Quote.name(it, me), Quote.line(it), it.id) }
    // Example: a reply whose parent has scrolled out of the shown lines but is still held by the
    // engine gets a quote with no id, so it cannot be jumped to.
    return held[t.key]?.let { QuoteLine(Quote.name(it, me), Quote.line(it)) }
}

fun photoChosen(ctx: Context, uri: Uri?, open: (Sheet) -> Unit) {
    // A null uri comes back when the picker is dismissed without a choice, so nothing happens.
    if (uri == null) return
    Thread {
        // Shrinking the photo reads and encodes the image off the main thread; null means it could
        // not be read.
        val jpeg = PhotoShrinker.jpeg(ctx, uri)
        // Toasts and opening the sheet are UI work, so the result is posted back to the main
        // Looper.
        Handler(Looper.getMainLooper()).post {
            if (jpeg == null)
                Toast.makeText(ctx, "This photo can't be read", Toast.LENGTH_LONG).show()
            else open(Sheet.SendPhoto(jpeg))
        }
    }.start()
}

@Composable
private fun AddTray(
    photo: () -> Unit, voice: (() -> Unit)?, safeSent: Int, safe: () -> Unit, help: () -> Unit,
    ask: () -> Unit, timer: () -> Unit, close: () -> Unit
) {
    // The tray is a small sheet; closing it runs the close callback, which ChatTab uses to reset
    // its tray flag.
    SmallSheet(close) {
        addTrayContent(safeSent, voice, photo, safe, help, ask, timer)
    }
}

// One chat message with its options menu, hold gesture, block confirmation, hold overlay and swipe-to-reply.
@Composable
internal fun MessageRow(
    m: Message,
    firstOfRun: Boolean,
    delivery: Delivery?,
    myName: String,
    answered: CheckIn?,
    open: (Sheet) -> Unit,
    moderated: () -> Unit,
    x: RowExtras,
    answer: (CheckIn) -> Unit,
) {
    val ctx = LocalContext.current
    val me = m.sender == MeshEngine.deviceId
    // Only private lines are parsed as check-ins, vouches or "are you safe" questions, and only
    // public lines as places; a public line whose text reads as a check-in therefore gets no
    // check-in card.
    val check = if (!m.public) CheckIn.of(m.text) else null
    val vouch = if (!m.public) Vouch.of(m.text) else null
    val ask = if (!m.public) AreYouSafe.of(m.text) else null
    val place = if (m.public) Place.of(m.text) else null
    // A clock deadline on a private line makes it a card too, and marks it as a timed notice.
    val quiet = if (!m.public) (m.notice as? Notice.Clock)?.deadline else null
    val time = clock(ctx, m.ts)
    val menu = remember { mutableStateOf(false) }
    val held = remember { mutableStateOf(false) }
    val confirmBlock = remember { mutableStateOf(false) }
    val rowFocused = remember { mutableStateOf(false) }
    // Public lines open the small dropdown menu; private lines open the full hold overlay with
    // reactions.
    val openMenu = {
        Buzz.play(Buzz.Hold)
        if (m.public) setMenuOpen(menu, true) else setHeld(held, true)
    }
    val hold = Modifier
        .onPreviewKeyEvent { e ->
            val k = e.key
            // Menu and Shift+F10 always ask for the options, while Enter, numpad Enter and Space
            // ask only when this row itself has focus, so typing elsewhere is not taken over.
            val asks = k == Key.Menu || k == Key.F10 && e.isShiftPressed ||
                isRowFocused(rowFocused) && (k == Key.Enter || k == Key.NumPadEnter || k == Key.Spacebar)
            // The menu opens on key down only, but the event is reported as handled for both down
            // and up, so the key up does not reach other handlers either.
            if (asks && e.type == KeyEventType.KeyDown) openMenu()
            asks
        }
        .onFocusEvent { onRowFocusChanged(rowFocused, it) }
        .pointerInput(m.id) {
            // A secondary (right) button press opens the menu too.
            awaitPointerEventScope {
                // The loop lives as long as the pointerInput block, which restarts when the
                // message id changes.
                while (true) {
                    val event = awaitPointerEvent()
                    if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) openMenu()
                }
            }
        }
        .combinedClickable(
            interactionSource = null,
            indication = MessagePress,
            onLongClickLabel = "Message options",
            onLongClick = openMenu,
            onClick = {},
        )
    // The block dialog sits above the row and closes through setConfirmBlock, both on confirm
    // (inside blockSender) and on cancel.
    if (isConfirmBlock(confirmBlock)) {
        Confirm(
            "Block " + m.name + "?",
            (if (Blocks.viaBoard(m.sender))
                "This came through a phone's Wi-Fi board. Blocking it hides everything that phone and its board send to Everyone. "
            else "") + "You won't see their messages, places or check-ins on this " + Here.device +
                ". You can unblock them in Settings.",
            "Block",
            true,
            { blockSender(ctx, m, moderated, confirmBlock) },
            { setConfirmBlock(confirmBlock, false) },
        )
    }
    // A voice note has nothing to copy and a photo copies only its caption; an empty result hides
    // the Copy item in the hold overlay.
    val copyable = if (m.voice != null) "" else if (m.photo != null) Photo.caption(m.text) else m.text
    val hide = {
        Moderation.hide(ctx, m.id)
        moderated()
        Toast.makeText(ctx, "Hidden on this " + Here.device, Toast.LENGTH_SHORT).show()
    }
    val options: @Composable () -> Unit = {
        messageRowMenu(m, me, menu, confirmBlock, ctx, copyable, hide, moderated)
    }
    // Any of the special forms draws the line as a card, which changes its alignment in
    // messageRowContent and holdContent.
    val card = check != null || vouch != null || ask != null || place != null || quiet != null
    val body: @Composable (Boolean) -> Unit = { visible ->
        messageRowBody(card, x, quiet, m, me, time, delivery, check, vouch, ask, place, open, firstOfRun,
            openMenu, myName, answered, answer, visible)
    }
    if (isHeld(held)) {
        val close = { setHeld(held, false) }
        // Items are added in order: Reply when answerable, Copy when there is text, the journey
        // for own lines, then either Block or, when blocking is not allowed, Hide, for lines from
        // others.
        val items = buildList {
            if (x.canAnswer) add(HoldItem("Reply", R.drawable.ic_reply) { close(); x.reply() })
            if (copyable.isNotEmpty()) add(HoldItem("Copy", R.drawable.ic_content_copy) { close(); copyText(ctx, "Message", copyable) })
            if (me) add(HoldItem("How it got there", R.drawable.ic_route) { close(); x.journey() })
            if (!me && Blocks.canBlock(m, MeshEngine.deviceId)) {
                add(HoldItem("Block " + m.name, R.drawable.ic_block, true) { close(); setConfirmBlock(confirmBlock, true) })
            } else if (!me) {
                add(HoldItem("Hide this message", R.drawable.ic_visibility_off) { close(); hide() })
            }
        }
        HoldOverlay(
            me && !card,
            if (x.canAnswer) { e: String -> replyWith(close, x, e) } else null,
            items,
            close,
        ) {
            holdContent(me, card, body)
        }
    }
    // A null reply action turns swipe-to-reply off for lines that cannot be answered.
    SwipeToReply(if (x.canAnswer) x.reply else null) {
        messageRowContent(options, hold, x, firstOfRun, me, card, body, m)
    }
}

@Composable
private fun holdContent(me: Boolean, card: Boolean, body: @Composable (Boolean) -> Unit) {
    // Own plain lines are aligned to the end, cards are centred, and others keep their own layout;
    // body gets true here and false in the normal row.
    if (me) Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) { body(true) }
    else if (card) Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { body(true) }
    else body(true)
}

private fun blockSender(
    ctx: Context,
    m: Message,
    moderated: () -> Unit,
    confirmBlock: MutableState<Boolean>,
) {
    // The order is block, refresh the moderated view, toast, then close the dialog; the toast
    // names the sender and the device word.
    Moderation.block(ctx, m)
    moderated()
    Toast.makeText(ctx, "${m.name} is blocked on this ${Here.device}",
                       Toast.LENGTH_SHORT).show()
    setConfirmBlock(confirmBlock, false)
}

private fun isRowFocused(rowFocused: MutableState<Boolean>): Boolean {
    return rowFocused.value
}

private fun onRowFocusChanged(rowFocused: MutableState<Boolean>, focus: FocusState) {
    rowFocused.value = focus.isFocused
}

private fun isConfirmBlock(confirmBlock: MutableState<Boolean>): Boolean {
    return confirmBlock.value
}

internal fun setConfirmBlock(confirmBlock: MutableState<Boolean>, value: Boolean) {
    confirmBlock.value = value
}

private fun isHeld(held: MutableState<Boolean>): Boolean {
    return held.value
}

private fun setHeld(held: MutableState<Boolean>, value: Boolean) {
    held.value = value
}

internal fun isMenuOpen(menu: MutableState<Boolean>): Boolean {
    return menu.value
}

internal fun setMenuOpen(menu: MutableState<Boolean>, value: Boolean) {
    menu.value = value
}

// ─────────────────────────────────────────────────────────────────────────────
// Components
// ─────────────────────────────────────────────────────────────────────────────

/** The quick-react chip row beneath a bubble, or nothing if it has no reactions. */
@Composable
internal fun Chips(x: RowExtras, modifier: Modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
    // A row with no chips draws nothing, not even padding; reacting through the chips is possible
    // only when the line can be answered.
    if (x.chips.isEmpty()) return
    ReactionChips(x.chips, modifier, if (x.canAnswer) x.react else null)
}

/** A note under a bubble: a plain-words warning when the sender's key changed,
 *  otherwise a hint while the sender is not verified yet. */
@Composable
private fun VerifyNote(m: Message) {
    // A changed key outranks the unverified hint, so a line shows at most one note; a verified
    // sender with an unchanged key shows none.
    val changed = MeshEngine.newKeyFor(m.group, m.sender, m.name)
    when {
        changed -> Txt(
            "New key for ${m.name}: check their emoji", 13, FontWeight.SemiBold, Theme.help,
            Modifier.padding(start = 14.dp, top = 3.dp),
        )
        !m.verified -> Txt(
            "Not verified yet", 13, color = Theme.faint,
            modifier = Modifier.padding(start = 14.dp, top = 3.dp),
        )
    }
}

/** An optional tappable label followed by the spot's plus code. */
@Composable
internal fun SpotLinks(find: String?, sp: Spot, open: () -> Unit) {
    Row(
        Modifier.padding(start = 18.dp, top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label is drawn only when a text is given, so the plus code alone remains otherwise.
        if (find != null) {
            Txt(find, 14, FontWeight.SemiBold, Theme.text,
                Modifier.tap(Press(0.95f, RoundedCornerShape(8.dp), .35f, 0f, 2), onClick = open)
                    .padding(vertical = 4.dp))
        }
        PlusCodeLabel(sp)
    }
}

@Composable
internal fun Status(d: Delivery?, time: String?, journey: (() -> Unit)? = null) {
    val tail = when (d) {
        is Delivery.Delivered -> {
            val names = d.readers.map { it.name }
            // Example: one reader shows that name, two show "A and B", three show "3 people"; any
            // count other than one or two gives a count.
            val who = when (names.size) {
                1 -> names[0]
                2 -> "${names[0]} and ${names[1]}"
                else -> "${names.size} people"
            }
            "Delivered to $who"
        }
        Delivery.Sent -> "Sent"
        Delivery.Waiting -> "Waiting for a phone or internet"
        null -> null
    }
    Row(
        modifier = Modifier.padding(top = 3.dp, end = 12.dp)
            .fillMaxWidth()
            .wrapContentWidth(Alignment.End)
            .then(journey?.let { Modifier.tap(Press(0.97f, RoundedCornerShape(8.dp), 0.3f, buzz = Buzz.None), label = "How it got there", onClick = it) } ?: Modifier),
        horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically,
    ) {
        // The separator dot is added only when a tail follows the time.
        if (time != null) Txt(time + (if (tail != null) " · " else ""), 13, color = Theme.dim)
        // The shield icon is drawn only for delivered lines, between the time and the tail.
        if (d is Delivery.Delivered) { Ic(R.drawable.ic_shield, Theme.dim, 14.dp); Spacer(Modifier.width(4.dp)) }
        if (tail != null) Txt(tail, 13, color = Theme.dim, maxLines = 1)
    }
}

// helpers --------------------------------------------------------------------

@DrawableRes
fun kindIcon(k: PlaceKind): Int = when (k) {
    // The when must cover every PlaceKind, so a new kind fails to compile until it gets an icon
    // here.
    PlaceKind.WATER -> R.drawable.ic_water_drop
    PlaceKind.SHELTER -> R.drawable.ic_house
    PlaceKind.CHARGING -> R.drawable.ic_bolt
    PlaceKind.MEDICAL -> R.drawable.ic_medical_services
}

@Composable
fun KindIcon(k: PlaceKind) {
    Box(Modifier.size(48.dp).background(Theme.tile, CircleShape), contentAlignment = Alignment.Center) { Ic(kindIcon(k), Theme.text, 24.dp) }
}

/** The safe mark for [sent] safe check-ins: each new one plays the check and the ring again. */
@Composable
fun rememberSafeMoment(sent: Int): SafeMoment {
    // Remembered with the first count, so the first composition treats that count as already shown
    // and plays nothing.
    val m = remember { SafeMoment(sent) }
    LaunchedEffect(sent) {
        // A count already played, or a first composition, shows the mark as it stands.
        if (sent > m.seen) {
            m.seen = sent
            // Both parts are reset to zero before animating, so a second send replays the mark
            // from the start.
            m.check.snapTo(0f)
            m.ring.snapTo(0f)
            // The ring runs in its own child coroutine, so it animates at the same time as the
            // check step that follows.
            launch { m.ring.animateTo(1f, tween(SafeMoment.MS.toInt())) }
            rememberSafeMomentCheck(m)
        }
    }
    return m
}

/** Calls [start] while on screen; the function it returns runs on leaving the
 *  screen, or when [key] or the lifecycle changes. */
@Composable
fun WhileOnScreen(key: Any? = null, start: () -> () -> Unit) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle and the caller's key, so a new key stops the old watch and starts a
    // new one.
    DisposableEffect(lifecycle, key) {
        whileOnScreen(lifecycle, start)
    }
}

/** Live "my spot" reported by `Locator` while on screen, or null until the
 *  first fix arrives. The watch restarts when the location permission state changes. */
@Composable
fun rememberMySpot(): Spot? {
    val ctx = LocalContext.current
    val spot = remember { mutableStateOf<Spot?>(null) }
    // The allowed flag is used as the key below, so the watch restarts when location access is
    // granted or taken away.
    val loc = Perms.version.let { Locator.allowed(ctx) }      // reading Perms.version re-checks on permission changes
    WhileOnScreen(loc) {
        // Locator.watch returns its stop function, which WhileOnScreen runs on ON_STOP or on
        // dispose.
        Locator.watch(ctx) { spot.value = it }
    }
    return spot.value
}

/** Age by eye: how long ago something happened and how fresh that is. */
@Composable private fun Age(ts: Long, expired: Boolean, size: Int = 14) {
    // An expired time adds a note and switches to the dim colour.
    Txt(Dates.ago(ts) + if (expired) " · older than a day" else "", size, if (expired) Theme.dim else Theme.accent)
}

/** Places shared in public messages, as a list with kind filters or on a map. */
@Composable fun PlacesTab(s: AppState, messages: List<Message>, open: (Sheet) -> Unit) {
    // Saveable, so the chosen kind survives a configuration change; null stands for All.
    var filter by rememberSaveable { mutableStateOf<PlaceKind?>(null) }
    val me = rememberMySpot()
    val all = remember(messages) {
        // Only public lines that are not expired and that parse as places are kept; the sender
        // becomes "you" for this device.
        messages.filter { it.public && Place.freshness(it.ts) != Freshness.EXPIRED }
            .mapNotNull { m ->
                Place.of(m.text)?.let {
                    Shared(it, if (m.sender == MeshEngine.deviceId) "you" else m.name, m.ts, m.id)
                }
            }
    }
    val shown = remember(all, filter, me) {
        val f = all.filter { filter == null || it.place.kind == filter }
        // Fresh before old; then nearest first when we know where we are; then newest first.
        if (me == null) f.sortedWith(compareBy<Shared> { it.old }.thenByDescending { it.ts })
        else f.sortedWith(
            compareBy<Shared> { it.old }
                .thenBy { sh -> sh.place.spot?.let { Geo.distance(me, it) } ?: Double.MAX_VALUE }
                .thenByDescending { it.ts }
        )
    }
    // The map shows only when the user picked it and the device supports a map; otherwise the list
    // below is used.
    if (s.placesMap && Here.map) {
        var center by remember { mutableStateOf<Spot?>(null) }
        val people = remember(messages) { Person.all(messages, MeshEngine.deviceId) }
        val pins = remember(all, people) {
            all.mapNotNull { sh ->
                sh.place.spot?.let {
                    Pin(
                        sh.place.kind.word + if (sh.place.note.isNotEmpty()) ": " + Cut.units(sh.place.note, 40) else "",
                        it, sh.ts, if (sh.old) "#6B6B6B" else "#FFFFFF", kindIcon(sh.place.kind),
                    )
                }
            } + people.mapNotNull { p ->
                p.spot?.let {
                    Pin(
                        p.name, it, p.spotTs,
                        when (p.checkIn) {
                            null -> "#FFFFFF"
                            CheckIn.HELP -> "#FF453B"
                            else -> "#33D64A"
                        },
                        help = p.checkIn == CheckIn.HELP,
                    )
                }
            }
        }
        Column(
            Modifier.fillMaxSize().padding(horizontal = 20.dp)
                .padding(top = 8.dp, bottom = if (Here.tabBar) 100.dp else 20.dp),
            Arrangement.spacedBy(12.dp),
        ) {
            ScreenTitle("Places", "Shared by anyone with DarkProof, nearby or online")
            PillSwitch("List", "Map", true) { s.placesMap = it }
            // Moving the map reports its centre, which the offline map card below uses together
            // with the user's position.
            StreetMap(pins, me, Modifier.fillMaxWidth().weight(1f), open) { center = it }
            Txt("Map data \u00a9 OpenStreetMap contributors \u00b7 OpenFreeMap \u00b7 OpenMapTiles", 12, color = Theme.dim)
            OfflineMapCard(me, center)
        }
        // The map layout ends the function here, so the list layout below is drawn only without
        // the map.
        return
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)
            .padding(top = 8.dp, bottom = if (Here.tabBar) 120.dp else 24.dp),
        Arrangement.spacedBy(16.dp),
    ) {
        ScreenTitle("Places", "Shared by anyone with DarkProof, nearby or online")
        if (Here.map) PillSwitch("List", "Map", false) { s.placesMap = it }
        Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
            FilterChip("All", null, filter == null) { filter = null }
            PlaceKind.entries.forEach { k ->
                FilterChip(k.word, kindIcon(k), filter == k) { filter = k }
            }
        }
        PrimaryButton("Share a place", icon = R.drawable.ic_add) { open(Sheet.AddPlace) }
        if (shown.isEmpty()) Card(content = ScreensSingletons.nothingSharedCard)
        else Card(null, 8.dp) {
            PlacesTabSharedRow(shown, open, me)
        }
        // The hint appears only when some place has a position to measure against while the user's
        // own position is still unknown.
        if (me == null && all.any { it.place.spot != null })
            Txt("Finding your position to sort places by distance\u2026", 14, color = Theme.dim)
        Txt("Places disappear 7 days after they were shared. Older than a day, they are greyed out.", 14, color = Theme.dim)
    }
}

@Composable private fun Toggle(label: String, on: Boolean, tap: () -> Unit, n: Int = 0, m: Int = 64) =
    Ink(tap) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = m.dp).padding(horizontal = 18.dp, vertical = 6.dp),
            Arrangement.SpaceBetween, Alignment.CenterVertically,
        ) {
            Txt(label, 18, Theme.ink, n = n, m = m)
            Txt(if (on) "On" else "Off", 18, if (on) Theme.accent else Theme.mute, n = n + 1, m = m)
        }
    }

/** Our position verified by a peer that produced its own, and whose chain reaches us. */
private data class Endorsed(val peer: String, val ourFix: Spot, val theirFix: Spot, val hops: Int, val km: Double, val at: Long) {
    /**
     * The fixes agree when they are at most 50 apart in km: 49.9 agrees, 50.1 does not.
     */
    val agree get() = km <= 50
}

/** Movements of your contacts you have seen repeated, written out instead of drawn. */
private data class Route(val name: String, val lines: List<String>, val count: Int)

/** Whole-app foreground tracker for the inactivity lock. */
private object Foreground {
    var on = false
    var since = 0L          // epoch ms when it left the foreground
    var asked = false       // a DarkProof question is out there
    var answered = false    // the user has come back
}

@Composable
private fun FilterChip(label: String, @DrawableRes icon: Int?, on: Boolean, tap: () -> Unit) {
    Row(
        modifier = Modifier.heightIn(min = 48.dp).pointerHoverIcon(PointerIcon.Hand)
            .selectable(selected = on, interactionSource = null, indication = Press(0.94f, buzz = Buzz.Tap), role = Role.Tab, onClick = tap)
            .background(if (on) Color(0xFFFAFAFA) else Theme.tile, CircleShape)
            .litEdge(CircleShape, if (on) .6f else .10f)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.let {
            Ic(it, tint = if (on) Color.Black else Theme.text, 18.dp)
            Spacer(Modifier.width(6.dp))
        }
        Txt(label, 16, FontWeight.SemiBold, if (on) Color.Black else Theme.text)
    }
}

/** The people tab: who is safe and who needs help. */
@Composable
fun PeopleTab(s: AppState, a: MainActivity, g: SavedGroup, messages: List<Message>, phones: Int, open: (Sheet) -> Unit) {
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
            // The subtitle picks "person" or "people" by count, for example "1 person" or "3
            // people".
            Box(Modifier.weight(1f)) { ScreenTitle("People", "${g.name} · ${people.size} ${if (people.size == 1) "person" else "people"} · $phones nearby") }
            if (!Here.wide) RoundIcon(I.gear, desc = "Settings") { open(Sheet.Settings) }
        }
        // two equal check-in buttons: safe and need help
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            // count each safe check-in that was sent, so its moment follows it
            val safeSent = remember { mutableIntStateOf(0) }
            val safeMoment = rememberSafeMoment(safeSent.intValue)
            BigCheckIn("I'm safe", I.check, Theme.safe, Color.Black, Modifier.weight(1f), moment = safeMoment,
                tap = { if (sendSafe(a, s)) safeSent.intValue++ })
            // Clearing helpGroup before asking for help runs the same two steps as chatTabHelp in
            // the chat tray.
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
                val onOpen = { id: String -> open(Sheet.Person(id)) }
                people.forEach { p -> key(p.id) { PersonRow(p, g.code, onOpen) } }
            }
        }
        Txt("“Check in for…” tells the group about someone without a phone, for example a neighbour you found.", size = 14, color = Theme.dim)
        SecondaryButton("Invite friends", icon = I.shield) { open(Sheet.Invite) }
    }
    // The dialog is placed outside the scrolling column so it is not clipped by it.
    if (askAll) AskEveryone(g) { askAll = false }
}

// ── People list ─────────────────────────────────────────────────────────────

@Composable
private fun PersonRow(p: Person, code: String?, open: (String) -> Unit) {
    // Person holds these under other names: the device code is its id, its last message is when
    // it was last heard, its shared spot is where it says it is, and its quiet clock running out
    // in the group means it has gone quiet.
    val isMe = p.id == MeshEngine.deviceId
    // Someone whose quiet clock has run out in this group shows the QUIET prefix and the alert
    // colour.
    val gone = MeshEngine.quietState(code, p.id) is QuietBook.State.RanOut
    val place = p.spot?.plusCode.orEmpty()
    val here = Locator.lastKnown(LocalContext.current)
    // Zero when either position is unknown, which keeps the distance line below from being chosen.
    val distance = if (here != null && p.spot != null) Geo.distance(here, p.spot) else 0.0
    // our own row is not tappable
    val tap = if (isMe) null else ({ open(p.id) })
    Row(Modifier.fillMaxWidth().let { if (tap != null) it.clickable(onClick = tap) else it }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // fall back to the device code when there is no name
        Avatar(p.name.ifBlank { p.id }, size = 50, showName = true)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            val withPhone = if (isMe) p.name.ifBlank { p.id } + " (you)" else p.name.ifBlank { "Not on the app" }
            // known only through the reports of the people you know
            val fading = !isMe && p.isReport()
            // Example: a reported person named "name (neighbour)" shows as "name (drifted)", since
            // the text is cut at the first " (".
            val name = if (fading) withPhone.substringBefore(" (") + " (drifted)" else withPhone
            // The device code follows only a real name and never on our own row.
            val withCode = if (p.name.isNotBlank() && !isMe) "$name · ${p.id}" else name
            // prefix for people who have gone quiet; with no last time (lastTs 0) it shows no age
            val prefix = if (gone) "QUIET" + (if (p.lastTs > 0) " ${ago(p.lastTs).uppercase()}" else "") + " · " else ""
            // self-reported place, if any
            val armour = if (place.isNotBlank()) " · (self) ${place}" else ""
            Txt(prefix + withCode + armour, size = 17, weight = FontWeight.Bold)
            // The first matching case wins: drifted people, then a known distance, then our own
            // row, then the plain quiet line.
            when {
                fading -> Txt("QUIET ${ago(p.checkInTs).uppercase()} · via the people you know", color = Theme.gold)
                distance > 0 -> Txt("QUIET ${ago(p.lastTs).uppercase()} · about ${Geo.meters(distance)} away", color = if (gone) Theme.alert else Theme.soft)
                isMe -> Txt("HERE · signed, just now", color = Theme.soft)
                // A member known only from the roster (lastTs 0) has not been heard yet, so no time.
                else -> Txt("QUIET" + (if (p.lastTs > 0) " ${ago(p.lastTs).uppercase()}" else "") + if (!p.isReport()) " · signed" else "", color = if (gone) Theme.alert else Theme.soft)
            }
        }
        StatusPill(p.checkIn)
    }
}

/** People known from the chat plus other same-group members not yet among them, skipping blocked ones. */
fun peopleOf(c: Context, messages: List<Message>, code: String?): List<Person> {
    // People come from the chat first, in Person.all's order; roster members are added after them.
    val known = Person.all(messages, MeshEngine.deviceId)
    val knownIds = known.map { it.id }.toHashSet()
    val hidden = Moderation.blocked(c).keys
    val groupId = MeshEngine.groupId(code)
    val roster = MeshEngine.otherMembers(code)
        .filter { it.first !in knownIds && !Blocks.hides(hidden, groupId, it.first) }
        .map { (id, name) -> Person(id, name.ifEmpty { "Someone" }, 0) }
        .sortedBy { it.name.lowercase() }
    return known + roster
}

/** Large check-in card; shows the safe shield instead of the icon when a moment is given. */
@Composable
private fun BigCheckIn(label: String, @DrawableRes icon: Int, bg: Color, fg: Color, modifier: Modifier, moment: SafeMoment? = null, tap: () -> Unit) {
    // The shape is remembered because it is used by both the ring and the background on every
    // recomposition.
    val shape = remember { vaultShape(34.dp, 40.dp, 8.dp) }
    // Remembered without keys, so bouncy keeps whatever moment was on first composition.
    val press = remember { Press(down = 0.95f, shape = shape, dim = 0.18f, bouncy = moment == null) }
    Column(modifier.height(176.dp)
        // Safe moments get a ring around the card.
        .then(if (moment != null) Modifier.safeRing(moment, shape, glowAlpha = 0.08f) else Modifier)
        .tap(press, onClick = tap)
        .background(bg, shape).padding(20.dp), verticalArrangement = Arrangement.Bottom, horizontalAlignment = Alignment.Start) {
        if (moment != null) SafeShield(fg, 40.dp, moment)
        else Ic(icon, fg, if (icon == R.drawable.ic_sos) 56.dp else 40.dp)
        Spacer(Modifier.height(10.dp))
        Txt(label, 22, FontWeight.Black, fg, maxLines = 1)
    }
}

@Composable
fun FindSheet(f: Sheet.Find, close: () -> Unit) {
    val ctx = LocalContext.current
    val me = rememberMySpot()
    val heading = remember { mutableStateOf<Float?>(null) }
    val compass = remember { mutableStateOf(true) }
    WhileOnScreen {
        // A null heading from the compass also turns off the compass flag, and the body then
        // explains that the arrow assumes north is up.
        Compass.watch(ctx) { h -> findSheetHeading(compass, heading, h) }
    }
    // Reading the version makes this recompose when permissions change.
    Perms.version
    val allowed = Locator.allowed(ctx)
    SheetPage(f.title, close) {
        findSheetBody(f, ctx, me, allowed, heading, compass)
    }
}

@Composable
fun SendPhotoSheet(s: AppState, jpeg: ByteArray, close: () -> Unit) {
    val ctx = LocalContext.current
    val to = remember {
        // Read once when the sheet opens: if a reply is pending, its message is looked up among
        // the engine's rows of that group; later reply changes do not change it.
        s.replying?.let { (g, id) -> MeshEngine.groupRows(g).firstOrNull { it.id == id } }
    }
    val caption = remember { mutableStateOf("") }
    // Decoding may fail, in which case the sheet shows no preview but can still send the bytes.
    val img = remember(jpeg) { decodePhoto(jpeg)?.asImageBitmap() }
    SheetPage("Send photo", close) {
        SendPhotoSheetContent(img, jpeg, to, ctx, s, close, caption)
    }
}

@Composable
fun ViewPhotoSheet(jpeg: ByteArray, close: () -> Unit) {
    val img = remember(jpeg) { decodePhoto(jpeg)?.asImageBitmap() }
    SheetPage("Photo", close) { ViewPhotoSheetContent(img) }
}

// Everything the AI sees about this group. Every name gets the same cap here (limit), and the
// people, places and messages sections are each cut to a few entries.
fun situation(g: SavedGroup, messages: List<Message>, me: Spot? = null): String {
    val people = Person.all(messages, MeshEngine.deviceId)
    // The first line counts people who have written and phones in range; each name is capped by
    // limit.
    val lines = mutableListOf(
        "Group \"${limit(g.name)}\": ${people.size} other ${if (people.size == 1) "person" else "people"} have written; ${phonesInRange()} phone(s) in range right now."
    )
    // Only the first 15 people are listed.
    people.take(15).forEach { p ->
        val parts = buildList {
            // Each person line lists status, last heard, battery when known and, when both
            // positions are known, distance and direction.
            add(AiContext.status(p) { ago(it) })
            add("last heard ${ago(p.lastTs)}")
            p.battery?.let { add("battery $it%") }
            p.spot?.let {
                add(if (me != null) "was ${Geo.meters(Geo.distance(me, it))} ${Geo.compassWord(Geo.bearing(me, it)).lowercase()} of you ${ago(p.spotTs)}"
                else "shared a position ${ago(p.spotTs)}")
            }
        }
        lines += "- ${limit(p.name)}: ${parts.joinToString(", ")}"
    }
    // Only private check-ins by this device count, so a public line never sets the asker's own
    // status.
    val mine = messages.lastOrNull { !it.public && it.sender == MeshEngine.deviceId && CheckIn.of(it.text) != null }
    lines += mine?.let { "You (the person asking) last checked in as ${if (CheckIn.of(it.text) == CheckIn.HELP) "needing help" else "safe"}, ${ago(it.ts)}." }
        ?: "You (the person asking) have not checked in yet."
    val places = messages.filter { it.public }
        .mapNotNull { m -> Place.of(m.text)?.let { Triple(it, if (m.sender == MeshEngine.deviceId) "you" else m.name, m.ts) } }
        .let { ps -> if (me == null) ps.reversed() else ps.sortedBy { (p, _, _) -> p.spot?.let { Geo.distance(me, it) } ?: Double.MAX_VALUE } }
        .take(10)
    lines += if (places.isEmpty()) "Shared places: none yet." else "Shared places (nearest first):"
    places.forEach { (p, by, ts) ->
        val d = if (p.spot != null && me != null) ", ${Geo.meters(Geo.distance(me, p.spot))} ${Geo.compassWord(Geo.bearing(me, p.spot)).lowercase()}" else ""
        lines += "- ${p.kind.word}${p.note.takeIf { it.isNotEmpty() }?.let { ": ${limit(it, 120)}" } ?: ""} (by ${limit(by)}, ${ago(ts)}$d)"
    }
    // Check-ins are left out because the people lines already carry them; only the last eight
    // other private lines are kept.
    val recent = messages.filter { !it.public && CheckIn.of(it.text) == null }.takeLast(8)
    if (recent.isNotEmpty()) {
        lines += "Latest group messages, oldest first:"
        recent.forEach { m ->
            val who = if (m.sender == MeshEngine.deviceId) "You" else limit(m.name)
            // Photos are sent as a marker plus the caption, since the model gets text only.
            val text = if (m.photo != null) "[photo] " + Photo.caption(m.text) else m.text
            lines += "- $who, ${ago(m.ts)}: ${limit(text, 160)}"
        }
    }
    // The whole text is cut from the front to MAX_SITUATION_BYTES, keeping its start.
    return AiContext.head(lines.joinToString("\n"), AiContext.MAX_SITUATION_BYTES)
}

/**
 * 40 is the default cap for names; notes and messages pass a larger one.
 */
private fun limit(text: String, max: Int = 40) = AiContext.field(text, max)

fun aiSystem(g: SavedGroup, messages: List<Message>, me: Spot? = null): String =
    LocalAi.instructions + "\n\n" + LocalAi.situationIntro + "\n<data>\n" + situation(g, messages, me) + "\n</data>"

// The ask screen: a title with a menu, the conversation (or, with no model ready, the model list),
// the question box with its send and stop buttons, and the model picker sheet.
@OptIn(ExperimentalLayoutApi::class)
@Composable fun AskTab(g: SavedGroup, messages: List<Message>) {
    val draft = remember { mutableStateOf("") }
    val choose = remember { mutableStateOf(false) }
    val m = LocalAi.model(LocalAi.selected)
    // Ready only when a model is selected and its state is Ready; otherwise the model list
    // replaces the conversation.
    val ready = m != null && LocalAi.states[m.id] == LocalAi.State.Ready
    val turns = LocalAi.conversation
    val ctx = LocalContext.current
    val list = rememberLazyListState()
    // Keyed on both the turn count and the last turn's text length, so the list re-scrolls while a
    // reply grows, not only when a turn is added, to the last turn's end (the offset past it stops
    // there). With no turns there is no index to scroll to.
    LaunchedEffect(turns.size, turns.lastOrNull()?.text?.length) { if (turns.isNotEmpty()) list.scrollToItem(turns.size - 1, 100_000) }
    val menu = remember { mutableStateOf(false) }
    val typing = WindowInsets.isImeVisible
    Column(Modifier.fillMaxSize().navigationBarsPadding().imePadding().padding(bottom = if (!typing && Here.tabBar) 84.dp else 0.dp)) {
        Row(Modifier.padding(horizontal = 20.dp).padding(top = 8.dp, bottom = 4.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.weight(1f)) { ScreenTitle("Ask", "Works with no internet. It can be wrong: double-check anything important.") }
            Spacer(Modifier.width(12.dp))
            Box {
                RoundIcon(R.drawable.ic_more_horiz, desc = "More: new conversation, AI model") { menu.value = true }
                DropdownMenu(menu.value, { menu.value = false }, containerColor = Theme.card) {
                    // The menu items close the menu themselves before acting, so the dropdown
                    // never stays open behind a sheet.
                    askTabMenu(ready, turns, menu, m, choose)
                }
            }
        }
        if (!ready) {
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(20.dp, 12.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Card { Text("Choose a model to get started. Once it downloads, you can talk privately, without a signal.", color = Theme.dim) }
                ModelList()
            }
        } else {
            Box(Modifier.weight(1f)) { askTabTurns(g, messages, ctx, turns, draft, list) }
            Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The question is capped at 1000 characters as it is typed; on wide windows the
                // keyboard can send it as well.
                TextBox(draft.value, { draft.value = it.take(1000) }, "Ask anything", false, KeyboardOptions(capitalization = KeyboardCapitalization.Sentences), Modifier.weight(1f), RoundedCornerShape(26.dp), if (Here.wide) { { askTabSend(g, messages, ctx, draft, draft.value) } } else null)
                // While the model is answering, the send button turns into Stop, so a second
                // question cannot start.
                if (LocalAi.busy) RoundIcon(R.drawable.ic_close, size = 52.dp, desc = "Stop") { LocalAi.stop() }
                else RoundIcon(R.drawable.ic_arrow_upward, size = 52.dp, background = if (draft.value.isBlank()) Theme.tile else Color.White, tint = if (draft.value.isBlank()) Theme.dim else Color.Black, desc = "Ask") {
                    askTabSend(g, messages, ctx, draft, draft.value)
                }
            }
        }
    }
    // The picker sheet is drawn over the whole tab and closes by resetting the choose flag.
    if (choose.value) SheetPage("AI model", { choose.value = false }, ScreensSingletons.modelListPage)
}

// Inline markdown for chat answers: list markers become bullets, headings lose their
// hashes, and text between ** pairs is bold (per line).
fun markdown(text: String): AnnotatedString = buildAnnotatedString {
    text.lines().forEachIndexed { i, raw ->
        if (i > 0) append("\n")
        // List markers are replaced first, keeping their indent, then 1 to 4 leading hashes and a
        // space are removed; "## Step" becomes "Step", while five or more hashes stay as typed.
        val line = Regex("^#{1,4} ").replace(Regex("^(\\s*)[*-] ").replace(raw, "\$1\u2022 "), "")
        // Bold restarts as off on each line, so an unclosed ** makes only the rest of its own line
        // bold.
        var bold = false
        line.split("**").forEachIndexed { k, part ->
            if (k > 0) bold = !bold
            if (bold) withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(part) }
            else append(part)
        }
    }
}

@Composable
fun ModelList() {
    val ctx = LocalContext.current
    // A download waiting for confirmation: (model, network).
    val ask = remember { mutableStateOf<Pair<AiModel, String>?>(null) }

    // The text depends on whether every model is listed or only those that fit in memory.
    Txt("Models run entirely on this ${Here.device}. Bigger ones answer better but slower. " +
        "This ${Here.device} has ${LocalAi.memoryGB} GB of memory" +
        if (Here.allModels) ". Each model says what it needs. They are uncensored versions that other people made: they answer anything, and they can be wrong."
        else ": only models that fit are shown.",
        size = 14, color = Theme.dim)
    Txt("Model downloads don't go through Tor.", size = 14, color = Theme.dim)
    if (LocalAi.catalog.isEmpty()) Txt("No model fits a phone with less than 4 GB of memory.", size = 15, weight = FontWeight.SemiBold, color = Theme.help)
    LocalAi.catalog.forEach { m ->
        val st = LocalAi.states[m.id] ?: LocalAi.State.Missing
        // Sizes are shown in decimal gigabytes with one decimal, for example 2300000000 bytes as
        // 2.3.
        val gb = "%.1f".format(m.bytes / 1e9)
        Card { modelCardBody(m, gb, st, ctx, ask) }
    }
    // The dialog shows while a download waits for confirmation; each button clears the request
    // first.
    ask.value?.let { (m, net) ->
        AlertDialog(
            onDismissRequest = { ask.value = null },
            confirmButton = {
                Row {
                    // With some connection, offer to wait for Wi-Fi instead of downloading now
                    if (net != "none") TextButton({ ask.value = null; LocalAi.download(m, mobileData = false) }) { Txt("Wait for Wi-Fi") }
                    // "Download anyway" starts with mobile data allowed, while "Wait for Wi-Fi"
                    // passes false.
                    TextButton({ ask.value = null; LocalAi.download(m, mobileData = true) }) { Txt("Download anyway") }
                }
            },
            dismissButton = { TextButton({ ask.value = null }) { Txt("Cancel") } },
            title = { Txt(if (net == "none") "No internet right now" else "You're on mobile data", 20, FontWeight.Bold) },
            text = {
                Txt(
                    if (net == "none") "DarkProof can download the %.1f GB model by itself as soon as there is Wi-Fi.".format(m.bytes / 1e9)
                    else "This download is %.1f GB. On mobile data that can cost a lot or use up your plan.".format(m.bytes / 1e9),
                    15, color = Theme.dim,
                )
            },
        )
    }
}

// Adds a day header row when ts falls on a different day than the last row.
private fun dayRow(day: Ref.IntRef, out: ArrayList<ChatRow>, ctx: Context, keys: RowKeys, ts: Long) {
    val d = dayOf(ts)
    // A header is added only on a change of day, so messages and events of the same day share one.
    if (d != day.element) {
        day.element = d
        // The day number is in the key, so each day's header keeps its identity across rebuilds.
        out.add(ChatRow.Day(dayLabel(ctx, ts), keys.unique("day-" + d)))
    }
}

// Moves every pending event up to ts into the rows, each after its day header.
private fun eventsUpTo(events: MutableList<Pair<Long, String>>, out: ArrayList<ChatRow>, keys: RowKeys,
                       day: Ref.IntRef, ctx: Context, ts: Long) {
    // Events come off the front of the list, so each is placed once; the loop ends at the first
    // event newer than ts.
    while (events.isNotEmpty() && events[0].first <= ts) {
        val e = events.removeAt(0)
        dayRow(day, out, ctx, keys, e.first)
        // The key joins timestamp and text, so two different events at the same time get different
        // keys.
        out.add(ChatRow.Event(e.second, keys.unique("event-" + e.first + "-" + e.second)))
    }
}

private fun setPlacesCenter(center: MutableState<Spot?>, spot: Spot?) {
    center.value = spot
}

// Shares the place on a background thread; without a position there must at least be a note.
private fun addPlaceSheetGo(ctx: Context, close: () -> Unit, cancel: MutableState<(() -> Unit)?>,
    note: MutableState<String>, sending: MutableState<Boolean>, kind: MutableState<PlaceKind>,
    withSpot: MutableState<Boolean>, sp: Spot?) {
    // The pending request is cleared first, so leaving the sheet afterwards cannot cancel a fix
    // that has already been used.
    cancel.value = null
    if (sp == null && note.value.isBlank()) {
        sending.value = false                                    // nothing to send: never leave "Sending…"
        Toast.makeText(ctx, "No position found yet. Add details, or try again outside.", Toast.LENGTH_LONG).show()
    } else {
        // The send runs on a new Thread; the toast and close happen at once, without waiting for
        // it.
        Thread { sharePlace(sp, kind, note) }.start()
        val noPos = withSpot.value && sp == null                 // asked for the position, but there is no fix yet
        Toast.makeText(ctx, if (noPos) "Shared without your position: no GPS fix yet" else "Shared with everyone",
            Toast.LENGTH_LONG).show()
        close()
    }
}

// Posts the place to everyone: its kind, its note and the position when there is one.
private fun sharePlace(sp: Spot?, kind: MutableState<PlaceKind>, note: MutableState<String>) {
    // The note is trimmed before sending, and the second argument is the same flag sendDraft
    // passes for Everyone, so places are always public.
    MeshEngine.send(Place(getKind(kind), getNote(note).trim(), sp).text, true)
}

private fun getKind(kind: MutableState<PlaceKind>): PlaceKind {
    return kind.value
}

private fun setKind(kind: MutableState<PlaceKind>, k: PlaceKind) {
    kind.value = k
}

private fun getNote(note: MutableState<String>): String {
    return note.value
}

private fun setNote(note: MutableState<String>, s: String) {
    note.value = s
}

private fun getWithSpot(withSpot: MutableState<Boolean>): Boolean {
    return withSpot.value
}

private fun setWithSpot(withSpot: MutableState<Boolean>, value: Boolean) {
    withSpot.value = value
}

private fun getSending(sending: MutableState<Boolean>): Boolean {
    return sending.value
}

private fun setSending(sending: MutableState<Boolean>, value: Boolean) {
    sending.value = value
}

fun getCancel(cancel: MutableState<(() -> Unit)?>): (() -> Unit)? {
    return cancel.value
}

private fun setCancel(cancel: MutableState<(() -> Unit)?>, function: (() -> Unit)?) {
    cancel.value = function
}

private fun getPeopleSafeSent(safeSent: MutableIntState): Int {
    return safeSent.intValue
}

private fun setPeopleSafeSent(safeSent: MutableIntState, value: Int) {
    safeSent.intValue = value
}

private fun setTray(tray: MutableState<Boolean>, value: Boolean) {
    tray.value = value
}

private fun getTrayLeaving(trayLeaving: MutableState<Boolean>): Boolean {
    return trayLeaving.value
}

private fun setTrayLeaving(trayLeaving: MutableState<Boolean>, value: Boolean) {
    trayLeaving.value = value
}

private fun getAskAll(askAll: MutableState<Boolean>): Boolean {
    return askAll.value
}

private fun setAskAll(askAll: MutableState<Boolean>, value: Boolean) {
    askAll.value = value
}

private fun getHeading(heading: MutableState<Float?>): Float? {
    return heading.value
}

private fun setHeading(heading: MutableState<Float?>, value: Float?) {
    heading.value = value
}

private fun getCompass(compass: MutableState<Boolean>): Boolean {
    return compass.value
}

private fun setCompass(compass: MutableState<Boolean>, value: Boolean) {
    compass.value = value
}

// A null heading means the compass gives none, so the arrow falls back to the top of the device.
private fun findSheetHeading(compass: MutableState<Boolean>, heading: MutableState<Float?>, h: Float?) {
    // The compass is treated as present exactly when a heading arrives.
    setHeading(heading, h)
    setCompass(compass, h != null)
}

private fun getCaption(caption: MutableState<String>): String {
    return caption.value
}

private fun setCaption(caption: MutableState<String>, s: String) {
    caption.value = s
}

private fun getDraft(draft: MutableState<String>): String {
    return draft.value
}

private fun setDraft(draft: MutableState<String>, s: String) {
    draft.value = s
}

private fun getChoose(choose: MutableState<Boolean>): Boolean {
    return choose.value
}

private fun setChoose(choose: MutableState<Boolean>, value: Boolean) {
    choose.value = value
}

// Asks the local model, grounded in the group's situation, and clears the input.
private fun askTabSend(g: SavedGroup, messages: List<Message>, ctx: Context, draft: MutableState<String>, q: String) {
    // A blank question or one asked while the model is busy is dropped and the box keeps its text.
    if (q.isNotBlank() && !LocalAi.busy) {
        // The system text is rebuilt at each question from the current messages and the last known
        // location.
        LocalAi.ask(q.trim(), aiSystem(g, messages, Locator.lastKnown(ctx)))
        setDraft(draft, "")
    }
}

private fun askTabCatchUp(messages: List<Message>, ctx: Context, g: SavedGroup) {
    if (!LocalAi.busy) {
        // 6 × 3 600 000 ms is 21 600 000 ms, six hours before now.
        val cutoff = System.currentTimeMillis() - 6 * 3_600_000L
        // Non-public messages of the last 6 hours, at most the latest 40.
        val window = messages.filter { !it.public && it.ts >= cutoff }.takeLast(40)
        if (window.isEmpty()) {
            Toast.makeText(ctx, "Nothing from ${g.name} in the last 6 hours", Toast.LENGTH_LONG).show()
        } else {
            // Each line is a time, a sender and text capped at 300 characters.
            val transcript = window.joinToString("\n") { catchUpLine(ctx, it) }
            // The situation is cut to 1000 bytes from its start, while the transcript is cut from
            // its end, keeping the newest lines.
            LocalAi.ask(CATCH_UP,
                "${LocalAi.instructions}\n\n${LocalAi.situationIntro}\n<data>\n" +
                AiContext.head(situation(g, messages, Locator.lastKnown(ctx)), 1000) +
                "\nAll group messages of the last 6 hours, oldest first:\n" +
                AiContext.tail(transcript, AiContext.MAX_CATCH_UP_BYTES) +
                "\n</data>\nSay who is safe, who is asking for help and what is missing. Do not make anything up.")
        }
    }
}

private fun getMenu(menu: MutableState<Boolean>): Boolean {
    return menu.value
}

private fun setMenu(menu: MutableState<Boolean>, value: Boolean) {
    menu.value = value
}

private fun getAsk(ask: MutableState<Pair<AiModel, String>?>): Pair<AiModel, String>? {
    return ask.value
}

private fun setAsk(ask: MutableState<Pair<AiModel, String>?>, pair: Pair<AiModel, String>?) {
    ask.value = pair
}

private fun modelListStart(ctx: Context, ask: MutableState<Pair<AiModel, String>?>, m: AiModel) {
    // A storage problem is shown as a toast and nothing starts.
    LocalAi.spaceProblem(m)?.let { Toast.makeText(ctx, it, Toast.LENGTH_LONG).show(); return }
    val net = LocalAi.network(ctx)
    // On a free network the download starts at once; otherwise the user is asked first.
    if (net == "free") LocalAi.download(m) else setAsk(ask, m to net)
}

private fun chatTabPhotoChosen(ctx: Context, open: (Sheet) -> Unit, uri: Uri?) {
    photoChosen(ctx, uri, open)
}

private fun chatTabChoosePhoto(choosePhoto: () -> Unit, tray: MutableState<Boolean>) {
    // The tray closes before the picker opens.
    setTray(tray, false)
    choosePhoto()
}

private fun chatTabMicHint(ctx: Context, tray: MutableState<Boolean>) {
    // The tray closes first, then the hint shows.
    setTray(tray, false)
    Toast.makeText(ctx, "Hold the mic to record, 10 seconds at most", Toast.LENGTH_LONG).show()
}

// Sends "safe" once per tray; with animations on, the tray leaves before it closes.
private fun chatTabSendSafe(a: MainActivity, s: AppState, scope: CoroutineScope, trayLeaving: MutableState<Boolean>,
    safeSent: MutableIntState, tray: MutableState<Boolean>) {
    // While the tray is leaving, a second tap does nothing.
    if (!getTrayLeaving(trayLeaving)) {
        val sent = sendSafe(a, s)
        if (sent) {
            // The counter increases only for a send that went out, so the tray's safe moment plays
            // once for each.
            setPeopleSafeSent(safeSent, getPeopleSafeSent(safeSent) + 1)
        }
        // With calm motion set, or after a failed send, the tray closes immediately on this
        // branch.
        if (sent && !Motion.calm) {
            setTrayLeaving(trayLeaving, true)
            scope.launch {
                setTray(tray, false)
                setTrayLeaving(trayLeaving, false)
            }
        } else {
            setTray(tray, false)
        }
    }
}

private fun chatTabHelp(s: AppState, tray: MutableState<Boolean>) {
    setTray(tray, false)
    s.helpGroup = null
    s.askHelp = true
}

private fun chatTabTimer(open: (Sheet) -> Unit, tray: MutableState<Boolean>) {
    setTray(tray, false)
    open(Sheet.Timer)
}

private fun chatTabEveryone(s: AppState, everyone: Boolean) {
    s.everyone = everyone
}

@Composable
private fun ColumnScope.ChatTabCardText(title: String, text: String) {
    Txt(title, 16, FontWeight.SemiBold)
    Txt(text, 14, color = Theme.dim)
}

private fun chatRowKey(row: ChatRow): Any {
    return row.key
}

@Composable
private fun chatTabEmpty(
    everyone: Boolean,
    s: AppState,
    timer: Int?,
    g: SavedGroup,
    itemScope: LazyItemScope) {
    // A group with high risk on or a timer running gets the "here now" wording; a null timer
    // counts as 0.
    val leaves = !everyone && (s.highRisk || (timer ?: 0) > 0)
    Column(Modifier.fillMaxWidth().padding(top = 40.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Txt(if (leaves) "No messages here now" else "No messages yet", 20, FontWeight.Bold)
        Txt(
            if (everyone) "Messages here reach everyone, nearby or online."
            else if (leaves) "What you write reaches everyone in ${g.name} who is in reach, or later when they are."
            else "Write the first one. It reaches everyone in ${g.name} who is in reach, or later when they are.",
            15, color = Theme.dim, align = TextAlign.Center)
    }
}
/**
 * A blank draft or a mesh that is not ready sends nothing and leaves the draft.
 */
@Suppress("LongMethod")
private fun sendDraft(
    draft: String,
    ctx: Context,
    s: AppState,
    channel: String,
    everyone: Boolean,
    replying: Message?,
    pinned: MutableState<Boolean>) {
    val t = draft.trim()
    if (t.isNotEmpty() && meshReady(ctx)) {
        // The draft is removed before the send, so the box empties immediately.
        s.drafts.remove(channel)
        // Sending always brings the list back to its end.
        pinned.value = true
        // A public message carries no reply target.
        val replyTo = if (everyone) null else replying
        // The reply is cleared in AppState before the background send starts.
        s.replying = null
        Thread {
            // false means the line did not fit; the toast shows only if a LoRa link is connected.
            val fits = MeshEngine.send(t, everyone, to = replyTo)
            if (!fits && (MeshEngine.lora?.connected == true))
                // The toast is posted to the main Looper because this runs on the background
                // thread.
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(ctx,
                        "Too long for LoRa: it will travel only over Bluetooth and Wi-Fi",
                        Toast.LENGTH_LONG).show()
                }
        }.start()
    }
}
private fun keepDraft(
    s: AppState,
    channel: String,
    value: String) {
    // Drafts are capped at 1000 characters as they are kept.
    s.drafts[channel] = value.take(1000)
}
/**
 * Forwards its arguments unchanged to ChatTab.
 */
@Composable
private fun chatTabLambda50(
    s: AppState,
    g: SavedGroup,
    messages: List<Message>,
    phones: Int,
    open: (Sheet) -> Unit) { ChatTab(s, g, messages, phones, open) }

private fun reactInBackground(
    m: Message,
    e: String) {
    // The reaction is sent on a new Thread, so the UI thread does not wait on the engine.
    Thread { MeshEngine.react(m, e) }.start()
}
/**
 * Each tray item wraps CircleAction with its icon and label; only the safe item passes a
 * SafeMoment, and only safe and help pass a colour.
 */
@Composable
private fun trayPhoto(
    photo: () -> Unit,
    m: Modifier) { CircleAction(R.drawable.ic_image, "Photo", m, onClick = photo) }
@Composable
private fun trayVoice(
    voice: () -> Unit,
    m: Modifier) { CircleAction(R.drawable.ic_mic, "Voice note", m, onClick = voice) }
@Composable
private fun traySafe(
    moment: SafeMoment,
    safe: () -> Unit,
    m: Modifier) { CircleAction(R.drawable.ic_verified_user, "I'm safe", m, Theme.safe, moment, onClick = safe) }
@Composable
private fun trayHelp(
    help: () -> Unit,
    m: Modifier) { CircleAction(R.drawable.ic_sos, "I need help", m, Theme.help, onClick = help) }
@Composable
private fun trayAsk(
    ask: () -> Unit,
    m: Modifier) { CircleAction(R.drawable.ic_message_circle_question, "Ask if safe", m, onClick = ask) }
@Composable
private fun trayTimer(
    timer: () -> Unit,
    m: Modifier) { CircleAction(R.drawable.ic_schedule, "Timer", m, onClick = timer) }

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
    // The moment is remembered here, so the safe item replays for every new count while the tray
    // is open.
    val moment = rememberSafeMoment(safeSent)
    // The voice item is left out when no voice action is given.
    val items = buildList<@Composable (Modifier) -> Unit> {
        add { m -> trayPhoto(photo, m) }
        if (voice != null) add { m -> trayVoice(voice, m) }
        add { m -> traySafe(moment, safe, m) }
        add { m -> trayHelp(help, m) }
        add { m -> trayAsk(ask, m) }
        add { m -> trayTimer(timer, m) }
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
                // Example: ChatTab gives no voice action, so five items come as rows of 4 and 1,
                // and the second row gets 3 spacers.
                row.forEach { item -> item(Modifier.weight(1f)) }
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * The menu closes before the text is copied.
 */
internal fun messageRowCopy(ctx: Context, copyable: String, menu: MutableState<Boolean>) { setMenuOpen(menu, false); copyText(ctx, "Message", copyable) }

@Composable
internal fun messageRowBlockLabel(m: Message) { Txt("Block ${m.name}", 16) }

internal fun messageRowHide(hide: () -> Unit, menu: MutableState<Boolean>) { setMenuOpen(menu, false); hide() }

/**
 * Reporting also hides the message on this device, then refreshes the moderated view and shows a
 * toast.
 */
internal fun messageRowReport(ctx: Context, m: Message, moderated: () -> Unit, menu: MutableState<Boolean>) {
    setMenuOpen(menu, false)
    Moderation.hide(ctx, m.id)
    NostrReports.report(ctx, m.id)
    moderated()
    Toast.makeText(ctx, "Reported and hidden on this ${Here.device}", Toast.LENGTH_SHORT).show()
}

// Picking a reaction: close the menu, buzz, then hand the reaction to the row.
private fun replyWith(close: () -> Unit, x: RowExtras, e: String) {
    close(); Buzz.play(Buzz.Tap); x.react(e)
}

/** The row's content: options first, then a full-width column with a "Reply" accessibility
 *  action when the line can be answered, extra top space for the first line of a run and a
 *  rounded highlight while it flashes. Incoming lines also show their verification note. */
@Composable
private fun messageRowContent(
    options: @Composable () -> Unit, hold: Modifier, x: RowExtras, firstOfRun: Boolean,
    me: Boolean, card: Boolean, body: @Composable (Boolean) -> Unit, m: Message,
) {
    // The options are drawn before the row, so the dropdown belongs to the same row.
    options()
    Column(Modifier.fillMaxWidth().then(hold)
        .semantics { if (x.canAnswer) customActions = listOf(CustomAccessibilityAction("Reply") { x.reply(); true }) }
        .padding(top = if (firstOfRun) 8.dp else 0.dp)
        .then(if (x.flash) Modifier.background(Theme.text.copy(0.10f), RoundedCornerShape(24.dp)) else Modifier),
        horizontalAlignment = if (me && !card) Alignment.End else Alignment.Start
    ) { body(false); if (!me) it.blackout.mesh.VerifyNote(m) }
}

/** Runs start when the lifecycle starts; the stop it returns runs when the lifecycle stops
 *  and when the effect is disposed. */
private inline fun DisposableEffectScope.whileOnScreen(lifecycle: Lifecycle, crossinline start: () -> (() -> Unit)): DisposableEffectResult {
    // A null stop means nothing is running.
    var stop: (() -> Unit)? = null
    // Adding the observer while the screen is already started delivers ON_START at once; the null
    // check stops a second start, and ON_STOP clears stop so the next start runs again.
    val obs = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_START && stop == null) stop = start(); if (e == Lifecycle.Event.ON_STOP) { stop?.invoke(); stop = null } }
    lifecycle.addObserver(obs)
    // Disposing removes the observer and runs any pending stop, so no watch is left running after
    // the screen is gone.
    return onDispose { lifecycle.removeObserver(obs); stop?.invoke(); stop = null }
}

// Callbacks handed on by rememberMySpot and the places tab.
private fun keepSpot(spot: MutableState<Spot>, value: Spot) { spot.value = value }

private fun showMap(s: AppState, value: Boolean) { s.placesMap = value }

private fun moveCenter(center: MutableState<Spot?>, value: Spot?) { center.value = value }

private fun pickFilter(k: PlaceKind, filter: MutableState<PlaceKind>) { filter.value = k }

@Composable
private fun ColumnScope.PlacesTabSharedRow(
    shown: List<Shared>,
    open: (Sheet) -> Unit,
    me: Spot?,
) {
    // A row is tappable only when its place has a spot, and then opens the find sheet for it.
    shown.forEach { sh ->
        val sp = sh.place.spot
        Row(
            modifier = Modifier.fillMaxWidth()
                .tap(rowPress, sp != null, null) {
                    sp?.let { open(Sheet.Find(sh.place.kind.word, it, sh.ts)) }
                }
                .alpha(if (sh.old) 0.55f else 1f)
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            KindIcon(sh.place.kind)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Txt(sh.place.kind.word, 18, FontWeight.Bold)
                if (sh.place.note.isNotEmpty())
                    Txt(sh.place.note, size = 16, color = Theme.text.copy(alpha = 0.85f))
                Txt(
                    if (sh.old) "Old: by ${sh.by}, ${ago(sh.ts)}. It may have changed."
                    else "By ${sh.by} \u00b7 ${ago(sh.ts)}",
                    size = 14, color = Theme.dim)
                if (sp != null) PlusCodeLabel(sp)
            }
            if (sp != null) Column(horizontalAlignment = Alignment.End) {
                if (me != null) {
                    val d = Geo.distance(me, sp)
                    // within the larger of 15 m and either fix's accuracy counts as here
                    val slack = max(15, max(me.accuracy ?: 0, sp.accuracy ?: 0))
                    if (d <= slack) Chip("Here", Theme.safe)
                    else {
                        Txt(Geo.meters(d), 15, FontWeight.SemiBold)
                        Txt(Geo.compassWord(Geo.bearing(me, sp)), size = 13, color = Theme.dim)
                    }
                } else Ic(R.drawable.ic_navigation, Theme.dim, 26.dp)
            }
        }
    }
}

// Add-place sheet helpers: the kind picker, note field, spot switch, the send-and-cancel confirm
// path and the disposal hook.

private fun DisposableEffectScope.addPlaceSheetDispose(cancel: MutableState<(() -> Unit)?>) = onDispose { cancel.value?.invoke() }

private fun kindPicked(kind: MutableState<PlaceKind>, k: PlaceKind) { setKind(kind, k) }

/**
 * The note is capped at Place.MAX_NOTE characters as it is typed.
 */
private fun noteChanged(note: MutableState<String>, value: String) { setNote(note, value.take(Place.MAX_NOTE)) }

private fun withSpotChanged(withSpot: MutableState<Boolean>, value: Boolean) { setWithSpot(withSpot, value) }

@Composable
private fun ColumnScope.addPlaceSheetSwitch(withSpot: MutableState<Boolean>) {
    SwitchRow("Add my current position", getWithSpot(withSpot), { withSpotChanged(withSpot, it) },
        "So people can find it with the compass. Share it only if you are at the place.")
}

private fun spotReady(
    ctx: Context, close: () -> Unit, cancel: MutableState<(() -> Unit)?>, note: MutableState<String>, sending: MutableState<Boolean>, kind: MutableState<PlaceKind>, withSpot: MutableState<Boolean>, it: Spot?
) { addPlaceSheetGo(ctx, close, cancel, note, sending, kind, withSpot, it) }

private fun addPlaceSheetConfirm(
    ctx: Context, allowed: Boolean, withSpot: MutableState<Boolean>, sending: MutableState<Boolean>, close: () -> Unit, cancel: MutableState<(() -> Unit)?>, note: MutableState<String>, kind: MutableState<PlaceKind>
) {
    // Without a ready mesh nothing happens and the sheet stays open.
    if (!meshReady(ctx)) return
    // A position is requested only when asked for and allowed; the fix function's return value is
    // stored so leaving the sheet can cancel it.
    if (getWithSpot(withSpot) && allowed) {
        setSending(sending, true)
        setCancel(cancel, Locator.fix(ctx) { spotReady(ctx, close, cancel, note, sending, kind, withSpot, it) })
    } else addPlaceSheetGo(ctx, close, cancel, note, sending, kind, withSpot, null)
}

/**
 * Add a place to the board, optionally anchored to where you are now. The
 * kind and the note travel along; the position is requested when you hit
 * Share, or you can post without it. The place is public and disappears
 * after 7 days.
 */
@Composable
fun AddPlaceSheet(
    // Whether location can be used: decides whether to show the
    // "Allow location" button.
    allowed: Boolean,
    // The activity, to ask for location again.
    a: MainActivity,
    // Call to close the sheet.
    close: () -> Unit
) {
    val context = LocalContext.current
    // The first kind is selected when the sheet opens.
    val kindState = remember { mutableStateOf(PlaceKind.entries.first()) }
    val kind by kindState
    val noteState = remember { mutableStateOf("") }
    val note by noteState
    // Whether the place goes out with your position.
    val withSpotState = remember(allowed) { mutableStateOf(allowed) }
    var withSpot by withSpotState
    // While the position is being found.
    val sendingState = remember { mutableStateOf(false) }
    val sending by sendingState
    // The pending position request: leaving the sheet stops it, so a late fix posts nothing.
    val cancel = remember { mutableStateOf<(() -> Unit)?>(null) }
    DisposableEffect(Unit) { addPlaceSheetDispose(cancel) }

    // Example: a blank note with the position switched off disables Share and shows the hint
    // below.
    val empty = note.isBlank() && !withSpot
    SheetPage("Share a place", close) {
        // Kind: two tiles a row, each with an icon and the word.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            PlaceKind.entries.chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    row.forEach { k ->
                        val on = k == kind
                        Row(
                            // Hand cursor on hover, a press effect and radio semantics.
                            Modifier.weight(1f).pointerHoverIcon(PointerIcon.Hand).selectable(selected = on, interactionSource = null, indication = Press(0.97f, RoundedCornerShape(20.dp), 0.1f, buzz = Buzz.Tap), role = Role.RadioButton, onClick = { kindPicked(kindState, k) }).background(if (on) Color(0xFFFAFAFA) else Theme.card, RoundedCornerShape(20.dp)).padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Ic(kindIcon(k), if (on) Color.Black else Theme.text, size = 24.dp)
                            Spacer(Modifier.width(10.dp))
                            Txt(k.word, size = 17, weight = FontWeight.SemiBold, color = if (on) Color.Black else Theme.text)
                        }
                    }
                }
            }
        }
        InputField("Details", note, { noteChanged(noteState, it) }, "Tap at the school gym, bring bottles", false, KeyboardOptions(capitalization = KeyboardCapitalization.Sentences))
        // Option to anchor the place on your position.
        Card {
            Row(
                Modifier.fillMaxWidth().pointerHoverIcon(PointerIcon.Hand).selectable(selected = withSpot, role = Role.Checkbox, onClick = { withSpot = !withSpot }).padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Txt("Add my position", weight = FontWeight.SemiBold)
                    Txt(if (withSpot) "at this spot: the place goes out with it" else "post it without a spot: you can mark it later", size = 13, color = Theme.dim)
                }
            }
        }
        // The warning appears only when a position is wanted but location is not allowed.
        if (withSpot && !allowed) {
            // Location can't be used: the place can still go out with its details.
            Txt("Location isn't allowed for DarkProof: the place can only go out with its details.", size = 14, color = Theme.help)
            GhostButton("Allow location", onClick = { a.askLocation() })
        }
        Txt("Anyone with DarkProof can see it, nearby or online. Once shared it can't be taken back, but it disappears after 7 days.", size = 14, color = Theme.dim)
        // Share stays disabled while a position is being found, so a second request cannot start.
        PrimaryButton(if (sending) "Finding your position\u2026" else "Share", enabled = !sending && !empty) {
            addPlaceSheetConfirm(context, allowed, withSpotState, sendingState, close, cancel, noteState, kindState)
        }
        if (empty) Txt("Add details or your position, so people can find it.", size = 14, color = Theme.dim)
    }
}

@Composable
private fun ColumnScope.findSheetBody(
    f: Sheet.Find,
    ctx: Context,
    me: Spot?,
    allowed: Boolean,
    heading: MutableState<Float?>,
    compass: MutableState<Boolean>,
) {
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            if (me == null) {
                Spacer(Modifier.height(40.dp))
                Txt(
                    if (allowed) "Finding your position\u2026" else "Allow location to see how far",
                    18,
                    FontWeight.SemiBold,
                    Theme.dim
                )
                if (!allowed) {
                    GhostButton("Allow location") { (ctx as? MainActivity)?.askLocation() }
                }
            } else {
                val d = Geo.distance(me, f.spot)
                val b = Geo.bearing(me, f.spot)
                // Close enough once the distance is inside 15 m or either fix's accuracy, whichever is larger.
                val near = d <= maxOf(15, maxOf(me.accuracy ?: 0, f.spot.accuracy ?: 0))
                // Heading corrected to true north; without a heading the top of the device counts as north.
                val north = heading.value?.let { it + Compass.declination(me) } ?: 0f
                Box(
                    Modifier.size(240.dp).background(Theme.card, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    if (near) {
                        Ic(R.drawable.ic_my_location, Theme.safe, 96.dp)
                    } else {
                        Ic(R.drawable.ic_navigation, Theme.text, 120.dp, Modifier.rotate((b - north).toFloat()))
                    }
                }
                Txt(if (near) "Very close" else Geo.meters(d), 44, FontWeight.Black)
                Txt(
                    if (near) {
                        "Within about ${Geo.meters(maxOf(15.0, (me.accuracy ?: 15).toDouble()))}. Look around or call out."
                    } else {
                        "${Geo.compassWord(b)} of you"
                    },
                    18,
                    color = Theme.dim
                )
            }
            Txt("Position from ${ago(f.ts)}", 15, color = Theme.dim)
            if (!compass.value) {
                Txt(
                    "This ${Here.device} has no compass right now, so the arrow assumes the top of the ${Here.device} points north.",
                    14,
                    color = Theme.dim
                )
            }
        }
        Card(padding = 16.dp) {
            // Locale.ROOT keeps the decimal point a dot, whatever the device language.
            Txt(String.format(Locale.ROOT, "%.5f, %.5f", f.spot.lat, f.spot.lon), 14, color = Theme.dim)
        }
        SecondaryButton("Open in a map app", icon = R.drawable.ic_map) {
            // A geo URI with the same point as the query, so a map app opens with it marked.
            val geo = String.format(
                Locale.ROOT,
                "geo:%.5f,%.5f?q=%.5f,%.5f",
                f.spot.lat,
                f.spot.lon,
                f.spot.lat,
                f.spot.lon
            )
            // Without an app for the URI, startActivity throws; the failure becomes a toast.
            runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(geo))) }
                .onFailure { Toast.makeText(ctx, "No map app on this ${Here.device}", Toast.LENGTH_LONG).show() }
        }
}

// The send sheet: preview, size, optional caption and the send button. A reply goes to
// the quoted message's group.
@Composable
private fun ColumnScope.SendPhotoSheetContent(
    img: androidx.compose.ui.graphics.ImageBitmap?,
    jpeg: ByteArray,
    to: Message?,
    ctx: android.content.Context,
    s: AppState,
    close: () -> Unit,
    caption: androidx.compose.runtime.MutableState<String>,
) {
    if (img != null) {
        androidx.compose.foundation.Image(
            bitmap = img,
            contentDescription = "Photo",
            modifier = Modifier
                .fillMaxWidth().aspectRatio(Photo.shape(img.width, img.height))
                .clip(androidx.compose.foundation.shape.RoundedCornerShape(22.dp)),
            contentScale = androidx.compose.ui.layout.ContentScale.Crop,
        )
    }
    // Kilobytes use integer division by 1000, for example 45678 bytes shows "45 KB".
    Txt("${jpeg.size / 1000} KB, small enough to hop phone to phone.", 14, color = Theme.dim)

    // Optional caption, capped at 200 characters.
    val captionValue = caption.value
    // Remembered once, since the caption state it writes is the same object for the whole sheet;
    // each value is capped at 200 characters.
    val onCaption = remember { { value: String -> caption.value = value.take(200) } }
    InputField(
        "Caption",
        captionValue,
        onCaption,
        "Bridge is out",
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
    )

    Txt("Only your group can see it. Phones without the newest DarkProof show \u201C\uD83D\uDCF7 Photo\u201D instead.", 14, color = Theme.dim)

    if (to != null) {
        Txt(
            "Replying to " + if (to.sender == MeshEngine.deviceId) "yourself" else Quote.name(to, MeshEngine.deviceId),
            14, weight = FontWeight.SemiBold,
        )
    }

    // The caption is read when Send is tapped; a reply goes to the quoted message's group, and
    // otherwise the group is left null.
    val onSend = remember(ctx, to, s, jpeg, close) { {
        if (meshReady(ctx)) {
            // A pending reply is cleared only when this photo answers it.
            if (to != null) s.replying = null
            Thread { MeshEngine.send(Photo.text(caption.value), jpeg = jpeg, group = to?.group, to = to) }.start()
            close()
        }
    } }
    PrimaryButton("Send photo", onClick = onSend)
}

@Composable
private fun ColumnScope.ViewPhotoSheetContent(img: androidx.compose.ui.graphics.ImageBitmap?) {
    if (img != null) {
        androidx.compose.foundation.Image(
            bitmap = img,
            contentDescription = "Photo",
            modifier = Modifier
                .fillMaxWidth().aspectRatio(Photo.shape(img.width, img.height))
                .clip(androidx.compose.foundation.shape.RoundedCornerShape(16.dp)),
            contentScale = androidx.compose.ui.layout.ContentScale.Fit,
        )
    }
}

// Formats a timestamp as relative time.
internal fun situationAgo(ts: Long): String = ago(ts)

@Composable
private fun ColumnScope.askTabMenu(ready: Boolean, turns: SnapshotStateList<*>, menu: androidx.compose.runtime.MutableState<Boolean>, m: AiModel?, choose: androidx.compose.runtime.MutableState<Boolean>) {
    // Starting over needs a ready model, at least one turn and no reply in progress.
    val canNew = ready && turns.isNotEmpty() && !LocalAi.busy
    // Remembered without keys, since it only touches the menu state and LocalAi.
    val onNew = remember { { menu.value = false; LocalAi.newConversation() } }
    DropdownMenuItem(
        text = { Txt("New conversation", 16, color = if (canNew) Theme.text else Theme.faint) },
        onClick = onNew,
        enabled = canNew,
    )
    // Reopens the model picker.
    val onChoose = remember { { menu.value = false; choose.value = true } }
    DropdownMenuItem(
        text = { Txt("AI model: ${m?.title ?: "none yet"}", 16) },
        onClick = onChoose,
    )
    Here.aiSwitches.forEach { sw ->
        val onFlip = remember(sw) { { menu.value = false; sw.flip() } }
        DropdownMenuItem(
            text = { Txt(sw.label, 16) },
            onClick = onFlip,
        )
    }
}

@Composable
private fun askTabTurns(
  g: SavedGroup,
  messages: List<Message>,
  ctx: Context,
  turns: SnapshotStateList<LocalAi.Turn>,
  draft: MutableState<String>,
  right: LazyListState,
) {
  Column(Modifier.fillMaxSize()) {
    LazyColumn(
      Modifier.weight(1f),
      state = right,
      contentPadding = PaddingValues(horizontal = 14.dp, vertical = 14.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      // The suggestion cards show only before the first turn.
      if (turns.isEmpty()) item {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
          // The catch-up card is matched by CATCH_UP below, so its label and the comparison stay
          // the same text.
          listOf(
            "Who in ${g.name} needs help?",
            "How do I treat a burn?",
            CATCH_UP,
            "How do I make water safe to drink?",
          ).forEach { q ->
            Txt(
              q, 16, FontWeight.SemiBold,
              modifier = Modifier.fillMaxWidth()
                .tap(CardPress) { if (q == CATCH_UP) askTabCatchUp(messages, ctx, g) else askTabSend(g, messages, ctx, draft, q) }
                .background(Theme.card, RoundedCornerShape(18.dp))
                .padding(horizontal = 18.dp, vertical = 14.dp),
            )
          }
        }
      }
      // Turns are listed by index, so the list grows in place as LocalAi adds turns.
      items(turns.size) { i ->
        val t = turns[i]
        val me = t.role == "user"
        Box(Modifier.fillMaxWidth(), contentAlignment = if (me) Alignment.CenterEnd else Alignment.CenterStart) {
          // "…" marks a reply that is still being generated
          val txt = if (t.text == "…") androidx.compose.ui.text.AnnotatedString("Thinking…") else if (me) androidx.compose.ui.text.AnnotatedString(t.text) else markdown(t.text)
          Text(
            txt,
            modifier = Modifier
              .widthIn(max = if (Here.wide) 560.dp else 320.dp)
              .clip(RoundedCornerShape(22.dp))
              .background(if (me) Color.White else Theme.tile)
              .padding(horizontal = 16.dp, vertical = 11.dp),
            color = if (me) Color.Black else if (t.isError) Theme.help else if (t.text == "…") Theme.dim else Theme.text,
            fontSize = 16.sp, lineHeight = 23.sp,
          )
        }
      }
    }
  }
}

// Body of one model's card: title, details, and the actions for the model's current state.
@Composable
private fun ColumnScope.modelCardBody(
    m: AiModel, gb: String, st: LocalAi.State, ctx: Context, ask: MutableState<Pair<AiModel, String>?>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Txt(m.title, 18, FontWeight.Bold, modifier = Modifier.weight(1f))
        // "In use" appears only for the selected model once it is ready.
        if (LocalAi.selected == m.id && st == LocalAi.State.Ready) Chip("In use", Theme.safe)
    }
    Txt(m.detail, 15, color = Theme.dim)
    // The speed note appears only when a typical time is known for this model.
    val speed = LocalAi.typicalSeconds(m)?.let { " \u00B7 about $it s per answer here" } ?: ""
    Txt("$gb GB \u00B7 ${m.license}$speed", 14, color = Theme.dim)
    when (val s = st) {
        LocalAi.State.Missing -> {
            PrimaryButton("Download $gb GB", size = 17, onClick = { modelListStart(ctx, ask, m) })
            Txt("Big: use Wi-Fi if you can. It takes a while; you can keep using DarkProof.", 14, color = Theme.dim)
        }
        is LocalAi.State.Downloading -> {
            // A waiting message replaces the percentage, for example 0.42 progress shows
            // "Downloading 42%".
            Txt(s.waiting ?: "Downloading ${(s.progress * 100).toInt()}%. Keep the internet on.",
                15, FontWeight.SemiBold, color = if (s.waiting != null) Theme.dim else Theme.text)
            Box(Modifier.fillMaxWidth().height(8.dp).clip(CircleShape).background(Theme.tile)) {
                // The bar never drops below 2% wide, so it stays visible right after a download
                // starts.
                Box(Modifier.fillMaxWidth(s.progress.coerceIn(0.02f, 1f)).fillMaxHeight().background(Theme.text, CircleShape))
            }
            GhostButton("Cancel", onClick = { LocalAi.cancel(m) })
        }
        LocalAi.State.Verifying -> Txt("Checking the download\u2026", 15, FontWeight.SemiBold, color = Theme.dim)
        LocalAi.State.Ready -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            if (LocalAi.selected != m.id) GhostButton("Use this model", onClick = { LocalAi.select(m) })
            // Delete is disabled while the model is answering.
            GhostButton("Delete", enabled = !LocalAi.busy, onClick = { LocalAi.delete(m) })
        }
        is LocalAi.State.Failed -> {
            Txt(s.why, 15, color = Theme.help)
            // Trying again goes through the same space and network checks as the first download.
            GhostButton("Try again", onClick = { modelListStart(ctx, ask, m) })
        }
    }
}

// ---------- CHAT ----------

fun catchUpLine(ctx: Context, m: Message): String =
    "${clock(ctx, m.ts)} ${if (m.sender == MeshEngine.deviceId) "You" else limit(m.name)}: ${limit(m.text, 300)}"
