/*
 * Draws one chat message row: its long-press dropdown menu and its body. The menu state and the
 * block-confirmation flag are MutableState values owned by the caller. The menu writes them, and
 * other code reacts to confirmBlock. The body picks exactly one layout by testing quiet, check,
 * vouch, ask and place in that order, and falls back to a chat bubble when all are null. The
 * preview flag keeps the layout but drops chips, delivery status, spot links and tap or long-press
 * actions.
 */
package it.blackout.mesh

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Dropdown menu of a message row; the block entry takes precedence over the hide entry.
@Composable
internal fun messageRowMenu(m: Message, me: Boolean, menu: MutableState<Boolean>,
    confirmBlock: MutableState<Boolean>, ctx: Context, copyable: String, hide: () -> Unit,
    moderated: () -> Unit): Unit {
  // The menu is open while isMenuOpen reports the shared flag as set. Dismissing by tapping
  // outside clears that flag, so the caller sees the menu as closed.
  DropdownMenu(expanded = isMenuOpen(menu), onDismissRequest = {
    setMenuOpen(menu, false)
  }, containerColor = Theme.card) {
    // The copy entry shows only when the caller passes a non-empty copyable string, so rows with
    // nothing to copy get no copy entry.
    if (copyable.isNotEmpty()) DropdownMenuItem(text = ScreensSingletons.copyTextLabel, onClick = {
      messageRowCopy(ctx, copyable, menu)
    })
    when {
      // The click blocks nothing itself: it passes false with menu and true with
      // confirmBlock, so a confirmation follows.
      Blocks.canBlock(m, MeshEngine.deviceId) -> DropdownMenuItem(text = @Composable()  {
          messageRowBlockLabel(m)
      }, onClick = {
        setMenuOpen(menu, false)
        setConfirmBlock(confirmBlock, true)
      })
      // This branch is reached only when Blocks.canBlock is false for this device. An own message
      // that can't be blocked then gets neither a block nor a hide entry.
      !me -> DropdownMenuItem(text = ScreensSingletons.hideMessageLabel, onClick = {
        messageRowHide(hide, menu)
      })
    }
    // The report entry is independent of the block/hide choice, so another person's public message
    // can offer both block and report.
    if(!me && m.public) {
        DropdownMenuItem(text = ScreensSingletons.reportMessageLabel, onClick = {
          messageRowReport(ctx, m, moderated, menu)
        })
    }
  }
}

/**
 * Body of one message row: a card for quiet alerts, check-ins, vouches, questions and
 * shared places, otherwise a plain chat bubble. In preview no chips, status or actions show.
 */
@Composable
internal fun messageRowBody(
    card: Boolean,
    x: RowExtras,
    quiet: Long?,
    m: Message,
    me: Boolean,
    time: String,
    delivery: Delivery?,
    check: CheckIn?,
    vouch: Vouch?,
    ask: AreYouSafe?,
    place: Place?,
    open: (Sheet) -> Unit,
    firstOfRun: Boolean,
    openMenu: () -> Unit,
    myName: String,
    answered: CheckIn?,
    answer: (CheckIn) -> Unit,
    preview: Boolean
) {
    // With a card, the quote sits outside it; the bubble branch instead draws the quote inside the
    // bubble. The quote's tap jumps only when q.row is non-null, and preview disables both tap and
    // long-press.
    if (card) {
        // Cards show the quoted line above them rather than inside.
        x.quote?.let { q ->
            QuoteView(
                q, Modifier.padding(bottom = 4.dp).background(Theme.card, RoundedCornerShape(14.dp)).padding(horizontal = 12.dp, vertical = 8.dp),
                click = if (preview) null else remember(q, x) { { val row = q.row; if (row != null) x.jump(row) } },
                longPress = if (preview) null else openMenu
            )
        }
    }
    when {
        // Quiet alerts win over every other kind. An own alert passes a null name. Others use
        // MeshEngine.quietName for the group and sender, falling back to m.name when that returns
        // null.
        quiet != null -> {
            QuietCard(m, quiet, if (me) null else MeshEngine.quietName(m.group, m.sender) ?: m.name, time, me || x.keepsClock, x.alertsOff)
            if (!preview) { Chips(x); if (me) Status(delivery, null, x.journey) }
        }
        check != null -> {
            // CheckIn.HELP gets the help colour and any other value the safe colour, drawn at 12%
            // alpha behind the row.
            val bg = if (check == CheckIn.HELP) Theme.help else Theme.safe
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(bg.copy(alpha = 0.12f)).padding(horizontal = 18.dp, vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Ic(if (check == CheckIn.HELP) R.drawable.ic_sos else R.drawable.ic_verified_user, bg, 26.dp)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Txt(if (me) if (check == CheckIn.HELP) "You need help" else "You're safe" else if (check == CheckIn.HELP) "${m.name} needs help" else "${m.name} is safe", 18, FontWeight.SemiBold, maxLines = 2)
                    // Needs and head count, joined into one line.
                    val needs = CheckIn.needs(m.text).sortedBy { it.label }.map { it.label }
                    // Needs are sorted by label and a head count is added only above one. For
                    // example, needs labelled B and A with 3 people give "A · B · 3 people". A
                    // count of 1 is dropped, and an empty result shows no line.
                    val people = CheckIn.people(m.text)?.takeIf { it > 1 }?.let { "$it people" }
                    val line = (needs + listOfNotNull(people)).joinToString(" · ")
                    if (line.isNotEmpty()) Txt(line, 15)
                }
                // The battery label and its trailing spacer appear only when a battery value can
                // be read from the text.
                CheckIn.battery(m.text)?.let { BatteryLabel(it); Spacer(Modifier.width(12.dp)) }
                Txt(time, 15, color = Theme.dim)
            }
            if (!preview) {
                val spot = CheckIn.spot(m.text)
                // An own check-in's links get a null label. Tapping opens a Find sheet with the
                // sender's name, the spot and the message timestamp.
                spot?.let { sp -> SpotLinks(if (me) null else "Find ${m.name}", sp, remember(open, m, sp) { { open(Sheet.Find(m.name, sp, m.ts)) } }) }
                // Bluetooth finding is offered only on others' check-ins and only when x.finder is
                // set. It opens a Finder sheet keyed by the sender, not the name.
                if (!me && x.finder) Row(Modifier.padding(start = 18.dp, top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    Txt(
                        "Find by Bluetooth", 14, FontWeight.SemiBold, Theme.text,
                        Modifier
                            .tap(Press(0.95f, RoundedCornerShape(8.dp), dim = 0.35f, buzz = Buzz.Tap), onClick = remember(open, m) { { open(Sheet.Finder(m.sender)) } })
                            .padding(vertical = 4.dp)
                    )
                }
                Chips(x); if (me) Status(delivery, null, x.journey)
            }
        }
        vouch != null -> {
            // Unlike the check-in card, the background stays Theme.card and the status colour
            // tints the icon and title instead.
            val bg = if (vouch.status == CheckIn.HELP) Theme.help else Theme.safe
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(Theme.card).padding(horizontal = 18.dp, vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Ic(R.drawable.ic_group, bg, 26.dp)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Txt("${vouch.subject} ${if (vouch.status == CheckIn.HELP) "needs help" else "is safe"}", 18, FontWeight.SemiBold, bg, maxLines = 2)
                    // Vouches follow the same joining rule as check-ins, but take needs and people
                    // from the vouch itself rather than parsing m.text.
                    val line = (vouch.needs.sortedBy { it.label }.map { it.label } + listOfNotNull(vouch.people?.takeIf { it > 1 }?.let { "$it people" })).joinToString(" · ")
                    if (line.isNotEmpty()) Txt(line, 15)
                    // Who passed this report on.
                    Txt("Reported by ${if (me) "you" else m.name}", 14, color = Theme.dim)
                }
                Txt(time, 15, color = Theme.dim)
            }
            if (!preview) {
                // The Find label always names the vouch's subject, even when this device sent the
                // vouch, and the sheet uses the message timestamp.
                vouch.spot?.let { SpotLinks("Find ${vouch.subject}", it, remember(open, vouch, it, m) { { open(Sheet.Find(vouch.subject, it, m.ts)) } }) }
                Chips(x); if (me) Status(delivery, null, x.journey)
            }
        }
        ask != null -> {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(Theme.card).padding(horizontal = 18.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Ic(R.drawable.ic_message_circle_question, Theme.text, 26.dp)
                    Spacer(Modifier.width(14.dp))
                    // A leading "❓ " is stripped from the text if present; otherwise the text is
                    // shown whole.
                    Txt("${if (me) "You" else m.name} asked: ${m.text.removePrefix("❓ ")}", 17, FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    Txt(time, 15, color = Theme.dim)
                }
                when {
                    // Shows the last answer given, or the two choices if none yet.
                    preview -> {}
                    // The answer or the choices show only for others' questions that ask.isFor
                    // accepts for myName. Own questions show neither.
                    !me && ask.isFor(myName) && answered != null -> Txt("You answered: ${if (answered == CheckIn.HELP) "I need help" else "I'm safe"}", 15, color = Theme.dim)
                    !me && ask.isFor(myName) -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Each choice calls answer with SAFE or HELP. The lambdas are remembered
                        // per answer callback, so they are rebuilt only when the caller passes a
                        // new one.
                        CapsuleChoice("I'm safe", Theme.safe, Color.Black, Modifier.weight(1f), remember(answer) { { answer(CheckIn.SAFE) } })
                        CapsuleChoice("I need help", Theme.help, Color.White, Modifier.weight(1f), remember(answer) { { answer(CheckIn.HELP) } })
                    }
                }
            }
            if (!preview) { Chips(x); if (me) Status(delivery, null, x.journey) }
        }
        // A place card is tappable only when it has a spot and is not in preview. It opens a Find
        // sheet titled with the kind's word. This branch draws no chips or delivery status.
        place != null -> Row(
            Modifier.fillMaxWidth()
                .tap(CardPress, enabled = place.spot != null && !preview, role = null, onClick = remember(place, open, m) { { val spot = place.spot; if (spot != null) open(Sheet.Find(place.kind.word, spot, m.ts)) } })
                .background(Theme.card, RoundedCornerShape(24.dp)).padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            KindIcon(place.kind)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                // The kind's word is lowercased into the sentence, while the Find sheet receives
                // it unchanged.
                Txt("${if (me) "You" else m.name} shared ${place.kind.word.lowercase()}", 16, FontWeight.SemiBold)
                if (place.note.isNotEmpty()) Txt(place.note, 15, color = Theme.dim)
                place.spot?.let { PlusCodeLabel(it, 13) }
            }
            Txt(time, 14, color = Theme.dim)
        }
        else -> {
            // The sender's name heads the bubble only for others' messages, and only at the start
            // of a run or in preview.
            if (!me && (firstOfRun || preview)) Txt(m.name, 14, FontWeight.SemiBold, Theme.dim, modifier = Modifier.padding(start = 14.dp, bottom = 4.dp))
            // Own bubbles are white with black text; others use the theme's tile and text colours.
            val bg = if (me) Color.White else Theme.tile
            val fg = if (me) Color.Black else Theme.text
            Column(Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(22.dp)).background(bg)) {
                x.quote?.let { q ->
                    QuoteView(
                        q, Modifier.padding(start = 16.dp, top = 11.dp, end = 16.dp),
                        sameSide = me,
                        click = if (preview) null else remember(q, x) { { val row = q.row; if (row != null) x.jump(row) } },
                        longPress = if (preview) null else openMenu
                    )
                }
                m.photo?.let { jpeg ->
                    val img = remember(m.id) { decodePhoto(jpeg)?.asImageBitmap() } ?: return@let
                    Image(
                        img, "Photo",
                        Modifier
                            .padding(top = if (x.quote != null) 8.dp else 0.dp)
                            .fillMaxWidth()
                            .aspectRatio(Photo.shape(img.width, img.height))
                            .tap(Press(0.98f, RectangleShape, dim = 0.15f, buzz = Buzz.None), enabled = !preview, role = null, onClick = remember(open, jpeg) { { open(Sheet.ViewPhoto(jpeg)) } }),
                        contentScale = ContentScale.Crop
                    )
                }
                // A playable voice note replaces the text area completely, so no caption or
                // fallback text is drawn.
                if (Voice.playable(m)) VoiceNoteRow(m, me, preview, openMenu)
                else {
                    // Under a photo the text is its caption.
                    val shown = if (m.photo != null) Photo.caption(m.text) else m.text
                    // With no text to show, a quote-only bubble gets an 11 dp spacer so the quote
                    // doesn't touch the bubble's bottom edge.
                    if (shown.isNotEmpty())
                        Linkified(shown, fg, Modifier.padding(horizontal = 16.dp, vertical = 11.dp))
                    else if (x.quote != null && m.photo == null) Spacer(Modifier.height(11.dp))
                    // A voice note that came without its audio.
                    if (m.voice == null && !m.public && m.text == "🎤 Voice note")
                        CantPlayNote(me)
                }
            }
            // The chips are pulled up onto the bubble's lower edge.
            if (!preview) {
                // Here the journey is passed only for own private messages, while the card
                // branches pass it regardless of public.
                val d = if (me && !m.public) x.journey else null
                Chips(x, Modifier.padding(horizontal = 8.dp).offset(y = (-4).dp))
                // The bubble passes its time into Status because, unlike the cards, it has no time
                // of its own. Others' bubbles show the time as plain dim text instead.
                if (me) Status(delivery, time, d) else Txt(time, 13, color = Theme.dim, modifier = Modifier.padding(start = 14.dp, top = 3.dp))
            }
        }
    }
}
