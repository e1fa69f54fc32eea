package it.blackout.mesh

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
private fun chatTabLambda49_1_0_2(
    everyone: Boolean,
    s: AppState,
    timer: Int?,
    g: SavedGroup,
    itemScope: LazyItemScope) {
    // Null timer counts as zero. Outside the everyone chat, high risk or a running timer shows the
    // "now" wording.
    val leaves = !everyone && (s.highRisk || (timer ?: 0) > 0)
    Column(Modifier.fillMaxWidth().padding(top = 40.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Txt(if (leaves) "No messages here now" else "No messages yet", 20, FontWeight.Bold)
        Txt(
            if (everyone) "Messages here reach everyone, nearby or online."
            else if (leaves) "What you write reaches everyone in ${g.name} who is in reach, or later when they are."
            else "Write the first one. It reaches everyone in ${g.name} who is in reach, or later when they are.",
            15, color = Theme.dim, alignment = TextAlign.Center)
    }
}
private fun chatTabLambda49_1_0(
    rows: ArrayList<ChatRow>,
    shown: List<Message>,
    arrivals: Arrivals,
    deliveries: Map<String, List<String>>,
    s: AppState,
    lastMine: Message?,
    open: (Sheet) -> Unit,
    everyone: Boolean,
    shownTargets: Map<String, List<String>>,
    heldTargets: Map<String, List<String>>,
    g: SavedGroup,
    scope: CoroutineScope,
    pinned: MutableState<Boolean>,
    listState: LazyListState,
    findableAt: Set<String>,
    activity: MainActivity,
    flashed: MutableState<Boolean>,
    focusDraft: FocusRequester,
    timer: Int?,
    lazyColumn: LazyListScope) {
    lazyColumn.items(
        rows,
        key = { row -> row.key }) { row ->
        val i = rows.indexOf(row)
        when (row) {
            is ChatRow.Date ->
                Box(Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 2.dp), Alignment.Center) { Txt(dateLabel(row.ms), 13, color = Theme.dim) }
            is ChatRow.Unread ->
                Row(Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f).height(1.dp).background(if (dark) Color.White else Color.Black))
                    Txt("   ${row.count} unread   ", 12, color = Theme.dim)
                    Box(Modifier.weight(1f).height(1.dp).background(if (dark) Color.White else Color.Black))
                }
            is ChatRow.Message -> {
                val m = row.message
                val got = shownTargets[row.key]
                val lost = heldTargets[row.key]
                // A message of mine counts as mine only in the everyone chat. Anyone else's counts
                // when their group chat channel matches my channel in g.
                val mineHere = if (m.from == myH) everyone
                    else groupChatChannel(m.from) == g.chatChannel(myH)
                BubbleRow(
                    m = m,
                    settings = s,
                    prev = rows.getOrNull(i - 1)?.let { (it as? ChatRow.Message)?.message },
                    next = rows.getOrNull(i + 1)?.let { (it as? ChatRow.Message)?.message },
                    showDelivery = m === lastMine,
                    targets = got,
                    lostTargets = lost,
                    arrivals = arrivals,
                    status = deliveries[row.key],
                    latest = !mineHere && row.key == rows.lastOrNull { it is ChatRow.Message && rows.getOrNull(i + 1) !is ChatRow.Date }?.key,
                    lastReadBy = if (mineHere) emptyList()
                        else lastReadAt(activity, if (everyone && m.from != myH) "public" else g.chatChannel(m.from))?.second ?: emptyList(),
                    ticksOn = s.readTicks && !mineHere,
                    manyInGroup = !everyone && g.members.size > 2,
                    onOpen = { image -> open(Sheet.Photo(image)) },
                    onCoordinates = { lat, lon ->
                        val uri = "geo:$lat,$lon"
                        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri))) }
                    },
                    onOpenLink = { link ->
                        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) }
                    },
                    onLongPress = { moment -> open(Sheet.Edit(row.key, moment, flashed.let { flashed -> {
                        // Sets the flash flag, then clears it 1600 ms later on scope.
                        flashed.value = true
                        scope.launch {
                            delay(1600)
                            flashed.value = false
                        }
                    } })) },
                    onReply = { chosen ->
                        s.replying = chosen
                        focusDraft.requestFocus()
                    },
                    onReact = { target, reaction -> onReact(target, reaction) },
                    findable = row.key in findableAt)
            }
        }
    }
    // The empty-state item is added after the rows, only when shown has no messages.
    if (shown.isEmpty())
        lazyColumn.item(key = "empty") { chatTabLambda49_1_0_2(everyone, s, timer, g, this) }
}
@Suppress("LongMethod")
private fun chatTabLambda49_6_1_0(
    draft: String,
    ctx: Context,
    s: AppState,
    channel: String,
    everyone: Boolean,
    replying: Message?,
    pinned: MutableState<Boolean>) {
    // A blank or whitespace-only draft sends nothing. If meshReady is false, the draft stays
    // untouched.
    val t = draft.trim()
    if (t.isNotEmpty() && meshReady(ctx)) {
        // The draft and the reply target are cleared before the send thread starts. The composer
        // empties at once, even if sending later fails.
        s.drafts.remove(channel)
        pinned.value = true
        // A public message carries no reply target.
        val pub = everyone
        val replyTo = if (pub) null else replying
        s.replying = null
        // MeshEngine.send runs off the main thread. Its result comes back to the UI only through
        // the Toast below.
        Thread {
            val fits = MeshEngine.send(t, pub, replyTo = replyTo)
            // A false result from send raises the warning only while a LoRa link is connected.
            // Without one, nothing is shown.
            if (!fits && (MeshEngine.lora?.connected == true))
                // The Toast is posted to the main looper because it is built on the UI thread, not
                // on this worker.
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(ctx,
                        "Too long for LoRa: it will travel only over Bluetooth and Wi-Fi",
                        Toast.LENGTH_LONG).show()
                }
        }.start()
    }
}
private fun chatTabLambda49_6_2_0(
    s: AppState,
    channel: String,
    value: String) {
    // Drafts are capped at 1000 characters. Longer input is cut at that length, and shorter input
    // is kept whole.
    s.drafts[channel] = value.take(1000)
}
@Composable
private fun chatTabLambda50(
    s: AppState,
    g: SavedGroup,
    messages: List<Message>,
    phones: Int,
    open: (Sheet) -> Unit) { ChatTab(s, g, messages, phones, open) }

private fun rowExtrasLambda4_0(
    m: Message,
    e: String) {
    // The reaction is sent on its own thread so the composition never waits on MeshEngine.
    Thread { MeshEngine.react(m, e) }.start()
}
@Composable
private fun addTrayLambda0_0(
    photo: () -> Unit,
    m: Modifier) { CircleAction(23, "Photo", m, onClick = photo) }
@Composable
private fun addTrayLambda0_1_0(
    voice: () -> Unit,
    m: Modifier) { CircleAction(34, "Voice note", m, onClick = voice) }
@Composable
private fun addTrayLambda0_2(
    moment: SafeMoment,
    safe: () -> Unit,
    m: Modifier) { CircleAction(55, "I'm safe", m, Theme.safe, moment, onClick = safe) }
@Composable
private fun addTrayLambda0_3(
    help: () -> Unit,
    m: Modifier) { CircleAction(53, "I need help", m, Theme.help, onClick = help) }
@Composable
private fun addTrayLambda0_4(
    ask: () -> Unit,
    m: Modifier) { CircleAction(33, "Ask if safe", m, onClick = ask) }
@Composable
private fun addTrayLambda0_5(
    timer: () -> Unit,
    m: Modifier) { CircleAction(48, "Timer", m, onClick = timer) }
