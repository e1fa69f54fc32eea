package it.blackout.mesh

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One chat message with its options menu, hold gesture, block confirmation, hold overlay and swipe-to-reply.
@Composable
private fun MessageRow(
    m: Message,
    firstOfRun: Boolean,
    delivery: Delivery,
    myName: String,
    answered: CheckIn?,
    open: (Sheet) -> Unit,
    moderated: () -> Unit,
    x: RowExtras,
    answer: (CheckIn) -> Unit,
) {
    val ctx = LocalContext.current
    val me = m.sender == MeshEngine.deviceId
    // Check-ins, vouches and safety asks are read only from non-public messages, and places only
    // from public ones.
    val check = if (!m.public) CheckIn.of(m.text) else null
    val vouch = if (!m.public) Vouch.of(m.text) else null
    val ask = if (!m.public) AreYouSafe.of(m.text) else null
    val place = if (m.public) Place.of(m.text) else null
    val quiet = if (!m.public) (m.notice as? Notice.Clock)?.deadline else null
    val time = clock(ctx, m.ts)
    val menu = remember { mutableStateOf(false) }
    val held = remember { mutableStateOf(false) }
    val confirmBlock = remember { mutableStateOf(false) }
    val rowFocused = remember { mutableStateOf(false) }
    // Public messages open the dropdown, while every other message opens the hold overlay instead.
    val openMenu = {
        Buzz.play(6)
        if (m.public) setMenuOpen(menu, true) else setHeld(held, true)
    }
    val hold = Modifier
        .onPreviewKeyEvent { e ->
            val k = e.key
            // && binds tighter than ||, so F10 counts only with Shift, and Enter, NumPadEnter or
            // Space count only while the row itself holds focus.
            val asks = k == Key.Menu || k == Key.F10 && e.isShiftPressed ||
                isRowFocused(rowFocused) && (k == Key.Enter || k == Key.NumPadEnter || k == Key.Spacebar)
            // The menu opens on KeyDown only, but returning asks consumes the matching KeyUp as
            // well, so that release reaches nothing else.
            if (asks && e.type == KeyEventType.KeyDown) openMenu()
            asks
        }
        .onFocusEvent { onRowFocusChanged(rowFocused, it) }
        .pointerInput(m.id) {
            // A secondary (right) button press opens the menu too.
            awaitPointerEventScope {
                // This loop never exits by itself; it ends when pointerInput cancels it, which
                // happens when m.id changes or the row leaves composition.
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
    // An empty string hides Copy in both menus, so voice messages are never copyable and photos
    // copy only their caption.
    val copyable = if (m.voice != null) "" else if (m.photo != null) Photo.caption(m.text) else m.text
    val hide = {
        Moderation.hide(ctx, m.id)
        moderated()
        Toast.makeText(ctx, "Hidden on this " + Here.device, Toast.LENGTH_SHORT).show()
    }
    val options: @Composable () -> Unit = {
        messageOptions(menu, ctx, copyable, m, me, hide, moderated, confirmBlock)
    }
    // Any parsed payload or countdown makes this a card, which changes its shape, width, rim and
    // the hold overlay layout.
    val card = check != null || vouch != null || ask != null || place != null || quiet != null
    val body: @Composable (Boolean) -> Unit = { visible ->
        messageBody(card, x, quiet, m, me, time, delivery, check, vouch, ask, place, open, firstOfRun,
            openMenu, myName, answered, answer, visible)
    }
    if (isHeld(held)) {
        val close = { setHeld(held, false) }
        val items = buildList {
            if (x.canAnswer) add(HoldItem("Reply", 46) { close(); x.reply() })
            if (copyable.isNotEmpty()) add(HoldItem("Copy", 15) { close(); copyText(ctx, "Message", copyable) })
            if (me) add(HoldItem("How it got there", 47) { close(); x.journey() })
            // Blocking replaces Hide when Blocks.canBlock allows it, so a sender's message never
            // offers both.
            if (!me && Blocks.canBlock(m, MeshEngine.deviceId)) {
                add(HoldItem("Block " + m.name, 6, true) { close(); setConfirmBlock(confirmBlock, true) })
            } else if (!me) {
                add(HoldItem("Hide this message", 56) { close(); hide() })
            }
        }
        HoldOverlay(
            me && !card,
            if (x.canAnswer) { e: String -> answerFromMenu(close, x, e) } else null,
            items,
            close,
        ) {
            holdContent(me, card, body)
        }
    }
    // A null callback turns swipe off whenever the row cannot be answered.
    SwipeToReply(if (x.canAnswer) x.reply else null) {
        swipeContent(options, hold, x, firstOfRun, me, card, body, m)
    }
}

@Composable
private fun swipeContent(
    options: @Composable () -> Unit,
    hold1: Modifier, x: RowExtras,
    firstOfRun: Boolean, me: Boolean, card: Boolean,
    body: @Composable (Boolean) -> Unit, m: Message,
) {
    Column(hold1.semantics { x.motion(!m.public) })
    {
        options()
        if (firstOfRun) Spacer(Modifier.height(8.dp))
        // Passing false keeps the in-row copy from autofocusing; only the overlay copy may take
        // focus.
        body(false)
    }
}

@Composable
private fun holdContent(me: Boolean, card: Boolean, body: @Composable (Boolean) -> Unit) {
    // Own messages sit at the end edge, cards sit centred and other messages keep their start
    // alignment.
    if (me) Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) { body(true) }
    else if (card) Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { body(true) }
    else body(true)
}

private fun answerFromMenu(close: () -> Unit, x: RowExtras, text: String) {
    close()
    x.type(text)
}

@Composable
private fun messageBody(
    card: Boolean, x: RowExtras, quiet: Long?, m: Message,
    me: Boolean, time: String, delivery: Delivery,
    check: CheckIn?, vouch: Vouch?, ask: AreYouSafe?, place: Place?, open: (Sheet) -> Unit,
    firstOfRun: Boolean, openMenu: () -> Unit,
    myName: String, answered: CheckIn?, answer: (CheckIn) -> Unit, visible: Boolean,
) {
    val pal = LocalOut.current
    val caption = remember(m.text) { if (m.photo != null) Photo.caption(m.text) else m.text }
    // Autofocus needs both the row's focus flag and the overlay copy of the body.
    val autofocus = x.focus && visible
    val shapes = cardShapes(card, firstOfRun, me, open, vouch, openMenu, ask)
    val shape = shapes.shape
    val rimAccent = shapes.rimAccent
    val accent = shapes.accent
    val onAccent = shapes.onAccent
    Column(
        if (card && !me) Modifier.fillMaxWidth(0.9f) else Modifier.fillMaxWidth(0.84f),
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            Modifier.clip(shape)
                .then(if (rimAccent) Modifier.border(2.dp, accent, shape) else Modifier)
                .background(if (rimAccent) pal.card else accent)
                .padding(horizontal = 13.dp, vertical = 9.dp),
        ) {
            Column(Modifier.animateContentSize()) {
                if (m.photo != null) {
                    Photo.Bubble(m.id, m.photo, m.photoHash, onAccent)
                    if (caption.isNotEmpty()) Spacer(Modifier.height(6.dp))
                }
                if (m.voice != null) Row(verticalAlignment = Alignment.CenterVertically) {
                    Voice.Bubble(m.id, m.voice, onAccent)
                }
                when {
                    // These branches run in order, so voice suppresses all text and a countdown
                    // wins over every parsed card.
                    m.voice != null -> {}
                    quiet != null -> Countdown(Modifier, quiet, 22.dp, accent, pal.ink)
                    ask != null -> ReplyChips(Modifier.padding(top = 2.dp), ask, answered, answer)
                    check != null -> {
                        val text = check.particle.lowercase()
                        val tall = me || card
                        val who = m.name
                        val align = if (tall) TextAlign.Center else TextAlign.Start
                        val heading = when {
                            tall -> "checked in"
                            who.isNotEmpty() -> CheckIn.heading(who)
                            else -> "A friend checked in"
                        }
                        Text("$heading$text", color = onAccent, fontSize = 16.sp, lineHeight = 21.sp,
                             fontWeight = FontWeight.SemiBold, textAlign = align)
                        Spacer(Modifier.height(2.dp))
                        val msg = if (tall) "" else CheckIn.phrase(check.particle, myName)
                        Text(text = msg, color = onAccent, fontSize = 14.sp, lineHeight = 19.sp,
                             fontFamily = FontFamily.Monospace, textAlign = align)
                    }
                    vouch != null -> VouchCard(vouch, onAccent, me || card, open,
                        openMenu)
                    place != null -> PlaceCard(place, m.text, open)
                    caption.isNotEmpty() -> Linkified(caption, accent, onAccent, m.sender, autofocus, open)
                }
            }
        }
        val fate = m.fate()
        val dying = m.remaining()
        // The footer is drawn only when there is a fate or a remaining time to show.
        if (fate != null || dying != null) MessageFooter(MessageFooterSpec(fate, dying),
            visible, me, time, delivery, rimAccent)
    }
}

@Composable
private fun messageOptions(
    menu: MutableState<Boolean>,
    ctx: Context,
    copyable: String,
    m: Message,
    me: Boolean,
    hide: () -> Unit,
    moderated: () -> Unit,
    confirmBlock: MutableState<Boolean>,
) {
    DropdownMenu(isMenuOpen(menu), onDismissRequest = { setMenuOpen(menu, false) }) {
        if (copyable.isNotEmpty()) {
            DropdownMenuItem(
                text = { Text("Copy", fontFamily = FontFamily.Monospace) },
                onClick = { setMenuOpen(menu, false); copyText(ctx, "Message", copyable) },
            )
        }
        if (me) {
            DropdownMenuItem(
                text = { Text("How it got there", fontFamily = FontFamily.Monospace) },
                onClick = { setMenuOpen(menu, false); SenderPath.show(ctx, m) },
            )
        }
        // Unlike the hold overlay, this else branch also covers the viewer's own messages, giving
        // them Hide.
        if (!me && Blocks.canBlock(m, MeshEngine.deviceId)) {
            DropdownMenuItem(
                text = { Text("Block ${m.name}", fontFamily = FontFamily.Monospace, color = ErrRed) },
                onClick = { setMenuOpen(menu, false); setConfirmBlock(confirmBlock, true) },
            )
        } else DropdownMenuItem(
            text = { Text("Hide this message", fontFamily = FontFamily.Monospace) },
            onClick = { setMenuOpen(menu, false); hide() },
        )
    }
}

private fun blockSender(
    ctx: Context,
    m: Message,
    moderated: () -> Unit,
    confirmBlock: MutableState<Boolean>,
) {
    Blocks.block(ctx, m.sender)
    moderated()
    Toast.makeText(ctx, "${m.name} is blocked on this ${Here.device}",
                       Toast.LENGTH_SHORT).show()
    // The dialog closes only after the block, the refresh and the toast have all run.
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

private fun setConfirmBlock(confirmBlock: MutableState<Boolean>, value: Boolean) {
    confirmBlock.value = value
}

private fun isHeld(held: MutableState<Boolean>): Boolean {
    return held.value
}

private fun setHeld(held: MutableState<Boolean>, value: Boolean) {
    held.value = value
}

private fun isMenuOpen(menu: MutableState<Boolean>): Boolean {
    return menu.value
}

private fun setMenuOpen(menu: MutableState<Boolean>, value: Boolean) {
    menu.value = value
}

@Immutable
private data class CardShapes(
    val shape: RoundedCornerShape,
    val rimAccent: Boolean,
    val accent: Color,
    val onAccent: Color,
)

@Composable
private fun cardShapes(
    card: Boolean,
    firstOfRun: Boolean,
    me: Boolean,
    open: (Sheet) -> Unit,
    vouch: Vouch?,
    openMenu: () -> Unit,
    ask: AreYouSafe?,
): CardShapes {
    val pal = LocalOut.current
    /**
     * Cards use 16 dp on every corner. Bubbles round their top corners only on the first of a run,
     * and the 4 dp tail sits bottom-end for own messages and bottom-start for others. For example,
     * the first bubble from someone else gets 16, 16, 4, 16.
     */
    val shape = if (card) RoundedCornerShape(16.dp) else RoundedCornerShape(
        topStart = if (firstOfRun) 16.dp else 4.dp, topEnd = if (firstOfRun) 16.dp else 4.dp,
        bottomStart = if (me) 16.dp else 4.dp, bottomEnd = if (me) 4.dp else 16.dp)
    /**
     * Only cards from others are drawn with a 2 dp accent rim over pal.card; everything else is
     * filled with the accent colour.
     */
    val rimAccent = card && !me
    /**
     * Own messages are always gold, even for a danger or green vouch, because me is tested first.
     */
    val accent = when {
        me -> pal.gold
        vouch?.kind == VouchKind.DANGER -> ErrRed
        vouch?.kind == VouchKind.GREEN -> AckGreen
        vouch != null -> pal.ink
        ask != null -> pal.ink
        else -> pal.card
    }
    /**
     * Text goes black on light fills and white on dark ones. White has luminance 1.0 and gets
     * black, while black has 0.0 and gets white.
     */
    val onAccent = if (accent.luminance() > 0.5f) Color.Black else Color.White
    return CardShapes(shape, rimAccent, accent, onAccent)
}

private val MessagePress = Press(initial = false)
