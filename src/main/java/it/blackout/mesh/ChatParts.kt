/*
 * Draws the pieces of a chat row and the gestures on it. ChatRowView takes a row's arrival flag
 * once, wraps the row in Arriving, and builds a jump action: scrollToMessage brings a quoted
 * message into view, then the flash callback marks it. The flashed id and the pinned state live
 * with the caller and change only through the flash and pin callbacks. SwipeToReply and
 * HoldOverlay turn drags and holds into the reply and menu actions, while QuoteView, ReactionChips
 * and ReplyStrip hand their taps back through callbacks. QuietCard, SafeShield and Linkified draw
 * a message's special content: a quiet clock, an animated safe mark and tappable links.
 */
package it.blackout.mesh

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The parts of a chat row: the row itself, what it quotes and carries, and the menus it opens.

/**
 * One row of ChatTab's list ([ChatRowContent]), wrapped in the arriving animation when its key
 * was just taken from [arrivals]. A tap on a quote scrolls to the quoted message and flashes it
 * for 1400 ms; [flash] and [pin] set ChatTab's flashed row and pinned state. [timer] is the
 * room's disappearing time, which the row itself does not show.
 */
@Composable
fun ChatRowView(
    row: ChatRow,
    shown: List<Message>,
    arrivals: Arrivals,
    deliveries: Map<String, Delivery?>,
    s: AppState,
    lastMine: Message?,
    open: (Sheet) -> Unit,
    everyone: Boolean,
    shownTargets: Map<String, Message>,
    heldTargets: Map<String, Message>,
    g: SavedGroup,
    scope: CoroutineScope,
    list: LazyListState,
    findableAt: Set<String>,
    a: MainActivity,
    flashed: String?,
    flash: (String?) -> Unit,
    focusDraft: FocusRequester,
    timer: Int?,
    pin: (Boolean) -> Unit,
) {
    // Keyed on arrivals and row.key so take runs once per row; the first answer is kept.
    val arrived = remember(arrivals, row.key) { arrivals.take(row.key) }
    // Rebuilt only when one of these keys changes, so jump always searches the current shown list
    // and list state; its coroutine belongs to the passed scope rather than to this row's
    // composition.
    val jump = remember(shown, scope, list, flash, pin) {
        { id: String ->
            scope.launch {
                // The flash runs only when the scroll found the row; an id not in shown changes
                // nothing, not even the pin.
                if (scrollToMessage(id, shown, list, pin)) {
                    flash(id)
                    delay(1400)
                    // The row that asked may have left the screen by now, so the flash is cleared
                    // without reading it back.
                    flash(null)
                }
            }
            // launch returns a Job; ending with Unit makes the lambda a (String) -> Unit rather
            // than a (String) -> Job.
            Unit
        }
    }
    // arrived decides whether the row starts hidden and rises or shows at once.
    Arriving(arrived) {
        ChatRowContent(row, deliveries, s, lastMine, open, everyone, shownTargets, heldTargets, g, scope, jump, findableAt, a, flashed, focusDraft)
    }
}

/**
 * Scrolls [list] to the row of message [id]; false when no message in [shown] has that id. The
 * row's index is not known here: day and event rows sit between the messages, so it lies at or
 * after the message's place in [shown], and the list steps on from there a screen at a time
 * until the row keyed by [id] is in view. [pin] is cleared first, so the list stays where it lands.
 */
private suspend fun scrollToMessage(id: String, shown: List<Message>, list: LazyListState, pin: (Boolean) -> Unit): Boolean {
    // The message's place in shown is a lower bound on its row index, since the list holds at
    // least as many rows before it as shown holds messages before it.
    var i = shown.indexOfFirst { it.id == id }
    if (i < 0) return false
    pin(false)
    // Example: with the message fifth in shown (i = 4) and eight rows in view, the list jumps to
    // row 4. If the key is not among those eight rows, it jumps next to row 11, so the last and
    // perhaps cut-off row is looked at again. maxOf keeps the step at 1 or more when only one row
    // is visible, and the loop ends once i passes the row count.
    while (i < list.layoutInfo.totalItemsCount) {
        // Jumps without animation; only the final move to the found row animates.
        list.scrollToItem(i)
        val seen = list.layoutInfo.visibleItemsInfo
        // Matches on the row's key, so a message's row must be keyed by the message id for it to
        // be found.
        seen.firstOrNull { it.key == id }?.let {
            // it.index is the row's exact place, so this last move animates only the short way
            // from where the jump landed.
            list.animateScrollToItem(it.index)
            return true
        }
        // The last row in view may be cut off, so it is looked at again on the next step.
        i += maxOf(1, seen.size - 1)
    }
    // Reached when every row from the first guess to the end was looked at without finding the
    // key; the pin stays cleared.
    return false
}

/**
 * Draws [content], rising and fading into place when it has just [arrived]; anything else shows
 * at once.
 */
@Composable
fun Arriving(arrived: Boolean, content: @Composable () -> Unit) {
    // Starts at 0 for a new arrival, so the content is transparent and 16 dp low; at 1 it is
    // already in place, and the effect below changes nothing visible.
    val shown = remember { Animatable(if (arrived) 0f else 1f) }
    // Keyed on Unit, so it runs once when the row enters composition; a later change of arrived
    // does not restart it.
    LaunchedEffect(Unit) { shown.animateTo(1f, Motion.rise()) }
    Box(
        Modifier.graphicsLayer {
            // The rise overshoots a little; the fade stops at fully shown.
            alpha = shown.value.coerceIn(0f, 1f)
            // The offset shrinks as shown nears 1: at 0.5 the content sits 8 dp below its place,
            // and past 1 during the overshoot it rises slightly above it.
            translationY = (1f - shown.value) * 16.dp.toPx()
        }
    ) { content() }
}

/**
 * What the draft answers, above the composer: "Replying to [name]" over the quoted [line], and a
 * close that drops the reply.
 */
@Composable
fun ReplyStrip(name: String, line: String, modifier: Modifier = Modifier, close: () -> Unit) {
    // The caller's modifier comes first, so any outer padding the caller sets lies outside the
    // card's background.
    Row(
        modifier.fillMaxWidth().background(Theme.card, RoundedCornerShape(18.dp))
            .padding(start = 14.dp, top = 6.dp, bottom = 6.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 36 dp accent bar, the height of the close target, marks the quoted text.
        Box(Modifier.width(3.dp).height(36.dp).background(Theme.accent, RoundedCornerShape(2.dp)))
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text whatever width the bar and the close button leave, so a long
        // line is cut at one line instead of pushing the close button off.
        Column(Modifier.weight(1f)) {
            Txt("Replying to $name", 13, FontWeight.SemiBold, Theme.dim, maxLines = 1)
            // With an empty line only the heading is drawn.
            if (line.isNotEmpty()) Txt(line, 15, maxLines = 1)
        }
        // Transparent fill, so only the dim icon shows on the card.
        RoundIcon(R.drawable.ic_close, 36.dp, Theme.dim, Color.Transparent, "Cancel the reply", close)
    }
}

/** Feedback of a small round target: a reaction chip or emoji. */
private val ChipPress = Press(0.92f, CircleShape)

/**
 * The reactions on a message, each emoji with how many chose it; yours stands out. A tap sends
 * that emoji through [react], which takes yours back when it is already yours. Without [react]
 * the chips only show.
 */
@Composable
fun ReactionChips(chips: List<Reactions.Chip>, modifier: Modifier = Modifier, react: ((String) -> Unit)?) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // A chip can be tapped only when react is set; the tap modifier comes before the
        // background and the padding, so the whole padded pill takes the press and its scale.
        chips.forEach { c ->
            Row(
                Modifier
                    .then(
                        if (react != null) Modifier.tap(ChipPress, label = if (c.mine) "Take back ${c.text}" else "React ${c.text}") { react(c.text) }
                        else Modifier
                    )
                    .background(if (c.mine) Theme.panel else Theme.tile, CircleShape)
                    .then(if (c.mine) Modifier.border(1.dp, Theme.accent, CircleShape) else Modifier)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Your own chip gets the panel fill, an accent border and a full-strength count;
                // the others use the tile fill and a dim count.
                Txt(c.text, 14, maxLines = 1)
                Txt("${c.count}", 13, FontWeight.SemiBold, if (c.mine) Theme.text else Theme.dim, maxLines = 1)
            }
        }
    }
}

/**
 * The message a reply quotes: a bar, the quoted name and its first line. [sameSide] draws it
 * inside a bubble of mine, dark on light. [click] shows the quoted message; [longPress] opens
 * the menu of the message that quotes it. With neither it only shows.
 */
@Composable
fun QuoteView(
    q: QuoteLine,
    modifier: Modifier = Modifier,
    sameSide: Boolean = false,
    click: (() -> Unit)? = null,
    longPress: (() -> Unit)? = null,
) {
    // Fixed black tones, not theme colors, because the bubble behind is light whatever the theme.
    val ink = if (sameSide) Color.Black else Theme.text
    val dim = if (sameSide) Color.Black.copy(alpha = 0.55f) else Theme.dim
    // combinedClickable needs an onClick that is not null, so with only longPress given a tap is
    // taken but does nothing; indication is null, so no ripple is drawn.
    Row(
        modifier
            .then(
                if (click != null || longPress != null) Modifier.combinedClickable(
                    interactionSource = null,
                    indication = null,
                    onClickLabel = "Show the quoted message",
                    onLongClickLabel = "Message options",
                    onLongClick = longPress,
                    onClick = click ?: {},
                ) else Modifier
            )
            .height(IntrinsicSize.Min),
    ) {
        // fillMaxHeight works because the Row is measured at IntrinsicSize.Min height, so the bar
        // stretches to the height of the name and up to two lines of text.
        Box(Modifier.width(3.dp).fillMaxHeight().background(dim, RoundedCornerShape(2.dp)))
        Spacer(Modifier.width(10.dp))
        Column {
            // A quote with no name shows only its text, and one with empty text shows only its
            // name.
            q.name?.let { Txt(it, 14, FontWeight.SemiBold, ink, maxLines = 1) }
            if (q.text.isNotEmpty()) Txt(q.text, 14, color = dim, maxLines = 2)
        }
    }
}

/** How far a row must be dragged before letting go replies. */
private val SWIPE_AT = 64.dp

/**
 * Lets a row be dragged toward its end to reply ([awaitSwipe]): past [SWIPE_AT] it arms, the
 * reply icon behind it lights, and letting go runs [reply]. Without [reply], or in a build with
 * no swipe ([Here.swipe]), the row is drawn as it is.
 */
@Composable
fun SwipeToReply(reply: (() -> Unit)?, content: @Composable () -> Unit) {
    // Returns before any remember call, so a row with no reply carries no drag state.
    if (reply == null || !Here.swipe) {
        content()
        return
    }
    val scope = rememberCoroutineScope()
    // moved is the drag distance in pixels, positive toward the end, and armed lights the icon;
    // both are handed to awaitSwipe and read by the drawing below.
    val moved = remember { mutableFloatStateOf(0f) }
    val armed = remember { mutableStateOf(false) }
    // Kept for awaitSwipe along with scope; the drawing here never reads it.
    val back = remember { mutableStateOf<Job?>(null) }
    // pointerInput below restarts only when at or toEnd change, so it reaches reply through this
    // state and gets the latest lambda, not the one from the first composition.
    val answer = rememberUpdatedState(reply)
    // The threshold in pixels for this screen's density; for example, 64 dp is 192 px at density
    // 3.
    val at = with(LocalDensity.current) { SWIPE_AT.toPx() }
    // In right-to-left layouts the end edge is on the left, so this sign flips the drawn direction
    // while moved stays positive.
    val toEnd = if (LocalLayoutDirection.current == LayoutDirection.Ltr) 1f else -1f
    Box(Modifier.pointerInput(at, toEnd) { awaitSwipe(scope, toEnd, back, at, moved, armed, answer) }) {
        // The icon waits at the start edge and comes into view as the row moves off it.
        Ic(
            R.drawable.ic_reply, if (armed.value) Theme.text else Theme.dim, 22.dp,
            Modifier.align(Alignment.CenterStart).graphicsLayer { alpha = (moved.floatValue / at).coerceIn(0f, 1f) },
        )
        // Read inside graphicsLayer, moved only redraws the layer as it changes; halfway to the
        // threshold the row is 32 dp along and the icon is at alpha 0.5.
        Box(Modifier.graphicsLayer { translationX = moved.floatValue * toEnd }) { content() }
    }
}

/** Lays a popup over the whole window. */
private object OverWindow : PopupPositionProvider {
    /**
     * Ignores the anchor and the popup's size and always places it at the window's top-left
     * corner, so content of full size covers the whole window.
     */
    override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize) =
        IntOffset.Zero
}

/**
 * The hold menu of a message: the window dims and a copy of the message ([content]) stands over
 * it, fading in ([fadeInHoldOverlay]), with the emoji to react with above it when [react] is
 * given and [items] below it. [mine] lines them up at the end edge. A tap on the dimmed part, or
 * Escape, runs [close]; each item closes the menu itself.
 */
@Composable
fun HoldOverlay(
    mine: Boolean,
    react: ((String) -> Unit)?,
    items: List<HoldItem>,
    close: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Opacity of the whole overlay, starting at 0, so nothing shows until fadeInHoldOverlay moves
    // it.
    val shown = remember { Animatable(0f) }
    // Runs once, when the menu opens.
    LaunchedEffect(Unit) { fadeInHoldOverlay(shown) }
    // The popup's dismiss request and the tap detector below, whose pointerInput never restarts,
    // both call through this, so they reach the current close.
    val dismiss by rememberUpdatedState(close)
    // A focusable popup takes key input, so Escape and back reach onDismissRequest.
    Popup(OverWindow, onDismissRequest = { dismiss() }, properties = PopupProperties(focusable = true)) {
        // The layer's alpha fades the 75% black dim and the menu together.
        Box(
            Modifier.fillMaxSize().graphicsLayer { alpha = shown.value }
                .background(Color.Black.copy(alpha = 0.75f))
                .pointerInput(Unit) { detectTapGestures { dismiss() } }
                .padding(20.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Capped at 560 dp wide, so on a large screen the reactions, the copy and the items
            // stay together near the center.
            Column(
                // Taps on the menu itself stay with it.
                Modifier.widthIn(max = 560.dp).fillMaxWidth().pointerInput(Unit) { detectTapGestures { } },
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
            ) {
                // With react null the emoji row is left out, leaving only the copy and the items.
                if (react != null) Row(Modifier.background(Theme.card, CircleShape).padding(6.dp)) {
                    ReactionList.offered.forEach { e ->
                        Box(Modifier.size(44.dp).tap(ChipPress, label = "React $e") { react(e) }, contentAlignment = Alignment.Center) {
                            Txt(e, 22, maxLines = 1)
                        }
                    }
                }
                content()
                // The items sit in a card at most 300 dp wide; the Column's alignment puts it at
                // the end edge for mine.
                Column(Modifier.widthIn(max = 300.dp).background(Theme.card, RoundedCornerShape(18.dp)).padding(vertical = 6.dp)) {
                    items.forEach { item ->
                        val ink = if (item.danger) Theme.help else Theme.text
                        // Items marked danger take Theme.help for both label and icon, and the
                        // press covers the full width of the row.
                        Row(
                            Modifier.fillMaxWidth().tap(rowPress, label = item.label, onClick = item.act)
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // weight pushes the icon to the row's end, and the label is cut at one
                            // line.
                            Txt(item.label, 16, color = ink, maxLines = 1, modifier = Modifier.weight(1f))
                            Spacer(Modifier.width(12.dp))
                            Ic(item.icon, ink, 20.dp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The card of an "if I go quiet" clock ([Notice.Clock]) in the chat: who started it, or stopped
 * it when [deadline] is 0, and the clock's line ([QuietWords.cardLine]); [name] is null for a
 * clock of mine. [keeping] (mine, or one this phone keeps) also shows when the clock ends, or
 * that it ran out. [alertsOff] tells that alerts are off on this phone. [time] is when the
 * message came.
 */
@Composable
fun QuietCard(m: Message, deadline: Long, name: String?, time: String, keeping: Boolean, alertsOff: Boolean) {
    val ctx = LocalContext.current
    // The formatted deadline feeds both the card line and the status line below.
    val ends = clock(ctx, deadline)
    Row(
        Modifier.fillMaxWidth().background(Theme.card, RoundedCornerShape(24.dp)).padding(horizontal = 18.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Ic(R.drawable.ic_schedule, Theme.text, 26.dp)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // A deadline of 0 marks a stop, which needs only the stopped line; the time still
            // shows at the right.
            if (deadline == 0L) Txt(QuietWords.stoppedLine(name), 17, FontWeight.SemiBold, maxLines = 2)
            else {
                Txt(QuietWords.started(name), 17, FontWeight.SemiBold, maxLines = 2)
                // cardLine may give null, and then no second line is drawn.
                QuietWords.cardLine(name, ends, keeping, true, alertsOff, Here.device)?.let { Txt(it, 15, color = Theme.dim) }
                // Only clocks that are mine or kept here get the status line.
                if (keeping) {
                    // Compared with the current time at composition, so the line turns from
                    // running to over only when the card is composed again.
                    val over = System.currentTimeMillis() >= deadline
                    Txt(
                        when {
                            // Example: before the deadline it reads running; past it, a clock of
                            // mine (name null) reads ranOutShort and someone else's reads overdue,
                            // in Theme.help.
                            !over -> QuietWords.running(ends)
                            name == null -> QuietWords.ranOutShort(ends)
                            else -> QuietWords.overdue(ends)
                        },
                        14, FontWeight.SemiBold, if (over) Theme.help else Theme.text,
                    )
                }
            }
        }
        Spacer(Modifier.width(10.dp))
        Txt(time, 15, color = Theme.dim)
    }
}

/**
 * The safe mark of a check-in: a shield whose check draws itself in as [moment]'s check
 * animation runs, from 0 to 1. The ring around the card is [safeRing]'s.
 */
@Composable
fun SafeShield(color: Color, size: Dp, moment: SafeMoment) {
    // A canvas has no semantics of its own, so the whole drawing gets one label.
    Canvas(Modifier.size(size).semantics { contentDescription = "Safe" }) {
        val w = this.size.width
        val h = this.size.height
        // The stroke is 8% of the width, so it scales with size: 3.2 px on a 40 px canvas.
        val line = Stroke(w * 0.08f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // Points are fractions of the canvas: the outline runs from the top point (0.5, 0.06) down
        // the right side, curves to the bottom tip (0.5, 0.96), mirrors up the left, and close()
        // joins it back to the top.
        val shield = Path().apply {
            moveTo(w * 0.5f, h * 0.06f)
            lineTo(w * 0.88f, h * 0.2f)
            lineTo(w * 0.88f, h * 0.48f)
            cubicTo(w * 0.88f, h * 0.72f, w * 0.7f, h * 0.88f, w * 0.5f, h * 0.96f)
            cubicTo(w * 0.3f, h * 0.88f, w * 0.12f, h * 0.72f, w * 0.12f, h * 0.48f)
            lineTo(w * 0.12f, h * 0.2f)
            close()
        }
        drawPath(shield, color, style = line)
        // A check of two strokes: down to (0.45, 0.63), then up to (0.69, 0.38).
        val check = Path().apply {
            moveTo(w * 0.32f, h * 0.5f)
            lineTo(w * 0.45f, h * 0.63f)
            lineTo(w * 0.69f, h * 0.38f)
        }
        // Filled on each draw with only the part of the check drawn so far.
        val drawn = Path()
        PathMeasure().apply {
            setPath(check, false)
            // Reading check.value inside the draw redraws as it animates; getSegment copies the
            // first fraction of the check's length, half of it at 0.5 and the whole check at 1,
            // and the coercion keeps the request within the path.
            getSegment(0f, length * moment.check.value.coerceIn(0f, 1f), drawn, true)
        }
        drawPath(drawn, color, style = line)
    }
}

/** A link in a message: a scheme, `://`, and what follows up to the next space. */
private val LINK = Regex("""[A-Za-z][A-Za-z0-9+.-]*://\S+""")

/**
 * A message's text with its links underlined; a tap on one hands it to the system to open, which
 * opens web links and refuses the rest.
 */
@Composable
internal fun Linkified(text: String, color: Color, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Rebuilt only when text changes; each link keeps the context read at that time.
    val shown = remember(text) {
        buildAnnotatedString {
            append(text)
            // findAll gives matches that do not overlap, from left to right; range.last is
            // inclusive, so each span ends at last + 1.
            for (link in LINK.findAll(text)) addLink(
                LinkAnnotation.Clickable(link.value, TextLinkStyles(SpanStyle(textDecoration = TextDecoration.Underline))) {
                    // runCatching swallows the failure when no app opens the scheme, so the tap
                    // does nothing instead of crashing.
                    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.value))) }
                },
                link.range.first, link.range.last + 1,
            )
        }
    }
    // The links add only an underline, so they keep the message's color at the fixed 17 sp.
    Text(shown, modifier, color = color, fontSize = 17.sp)
}
