package it.blackout.mesh

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun setPlacesCenter(center: MutableState<Spot?>, spot: Spot?) {
    center.value = spot
}

// Shares the place on a background thread; without a position there must at least be a note.
private fun addPlaceSheetGo(ctx: Context, close: () -> Unit, cancel: MutableState<(() -> Unit)?>,
    note: MutableState<String>, sending: MutableState<Boolean>, kind: MutableState<PlaceKind>,
    withSpot: MutableState<Boolean>, sp: Spot?) {
    // The pending cancel action is cleared on both paths, whether or not anything is sent.
    cancel.value = null
    if (sp == null && note.value.isBlank()) {
        sending.value = false                                    // nothing to send: never leave "Sending…"
        Toast.makeText(ctx, "No position found yet. Add details, or try again outside.", Toast.LENGTH_LONG).show()
    } else {
        // The toast and close() do not wait for this thread, so "Shared with everyone" appears
        // before sharePlace has finished.
        Thread { sharePlace(sp, kind, note) }.start()
        // Without a position but with a note, the place is still shared; the warning only shows if
        // the position was asked for.
        val noPos = withSpot.value && sp == null                 // asked for the position, but there is no fix yet
        Toast.makeText(ctx, if (noPos) "Shared without your position: no GPS fix yet" else "Shared with everyone",
            Toast.LENGTH_LONG).show()
        close()
    }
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

private fun setWithSpot(withSpot: MutableState<Boolean>, z: Boolean) {
    withSpot.value = z
}

private fun getSending(sending: MutableState<Boolean>): Boolean {
    return sending.value
}

private fun setSending(sending: MutableState<Boolean>, z: Boolean) {
    sending.value = z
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

private fun setPeopleSafeSent(safeSent: MutableIntState, i: Int) {
    safeSent.intValue = i
}

private fun getAskAll(askAll: MutableState<Boolean>): Boolean {
    return askAll.value
}

private fun setAskAll(askAll: MutableState<Boolean>, z: Boolean) {
    askAll.value = z
}

private fun getHeading(heading: MutableState<Float?>): Float? {
    return heading.value
}

private fun setHeading(heading: MutableState<Float?>, f: Float?) {
    heading.value = f
}

private fun getCompass(compass: MutableState<Boolean>): Boolean {
    return compass.value
}

private fun setCompass(compass: MutableState<Boolean>, z: Boolean) {
    compass.value = z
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

private fun setChoose(choose: MutableState<Boolean>, z: Boolean) {
    choose.value = z
}

// Asks the local model, grounded in the group's situation, and clears the input.
private fun askTabSend(g: SavedGroup, messages: List<Message>, ctx: Context, draft: MutableState<String>, q: String) {
    // A blank question, or one made while the model is busy, keeps the draft text.
    if (q.isNotBlank() && !LocalAi.busy) {
        LocalAi.ask(q.trim(), aiSystem(g, messages, Locator.lastKnown(ctx)))
        setDraft(draft, "")
    }
}

private fun askTabCatchUp(messages: List<Message>, ctx: Context, g: SavedGroup) {
    // While the model is busy this does nothing and shows no message.
    if (!LocalAi.busy) {
        // Six hours in milliseconds: 6 × 3,600,000 = 21,600,000, so a message stamped exactly at
        // the cutoff is still included.
        val cutoff = System.currentTimeMillis() - 6 * 3_600_000L
        // Non-public messages of the last 6 hours, at most the latest 40.
        val window = messages.filter { !it.public && it.ts >= cutoff }.takeLast(40)
        if (window.isEmpty()) {
            Toast.makeText(ctx, "Nothing from ${g.name} in the last 6 hours", Toast.LENGTH_LONG).show()
        } else {
            // The window stays oldest first, so the end of the transcript holds the newest lines.
            val transcript = window.joinToString("\n") { catchUpLine(ctx, it) }
            // The situation is capped at 1000 and the transcript at 1500 before they go into the
            // prompt.
            LocalAi.ask("Catch me up on the last 6 hours",
                "${LocalAi.instructions}\n\n${LocalAi.situationIntro}\n<data>\n" +
                AiContext.head(situation(g, messages, Locator.lastKnown(ctx)), 1000) +
                "\nAll group messages of the last 6 hours, oldest first:\n" +
                AiContext.tail(transcript, 1500) +
                "\n</data>\nSay who is safe, who is asking for help and what is missing. Do not make anything up.")
        }
    }
}

private fun getMenu(menu: MutableState<Boolean>): Boolean {
    return menu.value
}

private fun setMenu(menu: MutableState<Boolean>, z: Boolean) {
    menu.value = z
}

private fun getAsk(ask: MutableState<Pair<AiModel, String>?>): Pair<AiModel, String>? {
    return ask.value
}

private fun setAsk(ask: MutableState<Pair<AiModel, String>?>, pair: Pair<AiModel, String>?) {
    ask.value = pair
}

private fun modelListStart(ctx: Context, ask: MutableState<Pair<AiModel, String>?>, m: AiModel) {
    // A space problem is shown and stops here, before the network is checked.
    LocalAi.spaceProblem(m)?.let { Toast.makeText(ctx, it, Toast.LENGTH_LONG).show(); return }
    val net = LocalAi.network(ctx)
    // On a free network the download starts at once; otherwise the user is asked first.
    if (net == "free") LocalAi.download(m) else setAsk(ask, m to net)
}

private fun chatTabPhotoChosen(ctx: Context, open: (Sheet) -> Unit, uri: Uri?) {
    photoChosen(ctx, uri, open)
}

private fun chatTabChoosePhoto(choosePhoto: () -> Unit, tray: MutableState<Boolean>) {
    setTray(tray, false)
    choosePhoto()
}

private fun chatTabMicHint(ctx: Context, tray: MutableState<Boolean>) {
    setTray(tray, false)
    Toast.makeText(ctx, "Hold the mic to record, 10 seconds at most", Toast.LENGTH_LONG).show()
}

// Sends "safe" once per tray; with animations on, the tray leaves before it closes.
private fun chatTabSendSafe(a: MainActivity, s: AppState, scope: CoroutineScope, trayLeaving: MutableState<Boolean>,
    safeSent: MutableIntState, tray: MutableState<Boolean>) {
    // While the tray is leaving, taps are ignored, so one tray never sends "safe" twice.
    if (!getTrayLeaving(trayLeaving)) {
        val sent = sendSafe(a, s)
        if (sent) {
            // The counter only grows when sendSafe reports success.
            setChatSafeSent(safeSent, getChatSafeSent(safeSent) + 1)
        }
        // A failed send, or calm motion, closes the tray at once with no leaving phase.
        if (sent && !Motion.calm) {
            setTrayLeaving(trayLeaving, true)
            // The leaving flag stays true until this coroutine runs, which blocks repeat sends in
            // between.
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
    // The help group is reset before the request is raised, so a previous group never carries
    // over.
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
