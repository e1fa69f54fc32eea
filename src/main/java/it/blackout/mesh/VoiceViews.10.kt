package it.blackout.mesh

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Applies the above-layout to a [Placeable]. */
private inline fun aboveLayout(p: Placeable, gapPx: Dp, scope: Placeable.PlacementScope) {
    // Offsets are relative to the zero-size slot, so the child's centre lines up with the anchor's
    // origin. For example, width 100px, height 40px and a gap of 8px give place(-50, -48).
    scope.place(p, -p.width / 2, -p.height - scope.run { gapPx.roundToPx() })
}

// Sits centred above the anchor. It reports a zero size, so it doesn't push the input bar aside.
/** Places the composable above the anchor and centres it horizontally. */
internal fun Modifier.above(gap: Dp): Modifier = layout { m, _ ->
    val p = m.measure(Constraints())                  // its natural size, unaffected by the bar
    layout(0, 0) { aboveLayout(p, gap, this) }
}

/** Hides the accessibility semantics from the composable. */
internal fun Modifier.clearSemantics() = clearAndSetSemantics { }

// Turned upside down and lifted by up to 8dp as the lift factor grows.
/** Rotates and slides the composable according to the lift factor. */
internal fun Modifier.liftGraphics(lift: Float) = graphicsLayer {
    rotationZ = 180f
    // A negative Y moves the view up: lift 1 gives -8dp and lift 0.5 gives -4dp.
    translationY = -8.dp.toPx() * lift
}

/** Labels the composable with the given string for accessibility. */
internal fun Modifier.labelSemantics(label: String) = semantics { contentDescription = label }

/** Shows the given string as a short toast message. */
internal fun toastText(ctx: Context, t: String) = Toast.makeText(ctx, t, Toast.LENGTH_SHORT).show()

internal fun toastIfOk(toast: (String) -> Unit, ok: Boolean) {
    if (ok) toast("Hold the mic to record")
}

// Handlers for the mic dialogs: `why` asks for the permission again, `off` opens this app's
// settings page.
/** Prompts the system mic-permission dialog and records that it was asked. */
internal fun askMicClick(ctx: Context, ask: () -> Unit, why: MutableState<Boolean>) {
    why.value = false
    VoiceAudio.notedMicAsked(ctx)
    ask()
}

internal fun openSettingsClick(a: MainActivity, off: MutableState<Boolean>) {
    off.value = false
    VoiceAudio.openSettings(a)
}

// The one-time notice in high-risk mode, remembered in the "voiceRiskSeen" preference.
/** Accepts the high-risk warning and tells the user how to record. */
internal fun riskAccepted(ctx: Context, toast: (String) -> Unit, risk: MutableState<Boolean>) {
    risk.value = false
    ctx.getSharedPreferences("mesh", 0).edit().putBoolean("voiceRiskSeen", true).apply()
    toast("Hold the mic to record")
}

/** Checks the prerequisites and starts recording; returns whether recording started. */
internal fun canStart(ctx: Context, s: AppState, a: MainActivity, toast: (String) -> Unit, rec: VoiceRec, risk: MutableState<Boolean>, why: MutableState<Boolean>, off: MutableState<Boolean>): Boolean {
    // If the mesh isn't ready, this returns without showing any dialog.
    if (!meshReady(ctx)) return false
    // The file and key must match the ones written in riskAccepted. A missing key reads as false,
    // so the notice is shown the first time.
    if (s.highRisk && !ctx.getSharedPreferences("mesh", 0).getBoolean("voiceRiskSeen", false)) {
        risk.value = true
        return false                 // explain first
    }
    // Without mic permission: show the ask dialog if Android can still prompt, otherwise the
    // settings one.
    if (!VoiceAudio.micAllowed(ctx)) {
        if (VoiceAudio.canAskMic(a)) why.value = true else off.value = true
        return false
    }
    val started = VoiceAudio.startRecording(ctx) { rec.full = true; Buzz.play(7) }
    if (!started) { toast("The microphone can't be used right now"); return false }
    // The flags are reset before `on` is set, so a new recording never inherits `full` or `locked`
    // from the previous one.
    Buzz.play(6); rec.full = false; rec.locked = false; rec.on = true; return true
}

/** Sends a finished voice note, or tells the user why it wasn't sent. */
internal fun sendResult(r: VoiceAudio.Result, toast: (String) -> Unit, sentNow: State<() -> Unit>, to: Message?) {
    when (r) {
        is VoiceAudio.Result.Ready -> {
            // The composer is cleared right away; the send itself runs on a background thread.
            sentNow.value()
            Thread { MeshEngine.send("\uD83C\uDFA4 Voice note", to = to, voice = r.frames) }.start()
        }
        // The hold was too short: remind the user how to record.
        VoiceAudio.Result.TooShort -> toast("Hold the mic to record")
        // Recording failed: log why and tell the user.
        is VoiceAudio.Result.CantRecord -> {
            DebugTools.log("voice note not sent: ${r.why}"); toast("This phone can't record voice notes.")
        }
    }
}

// Stop recording. `keep` = send the note; otherwise it's cancelled. The replied-to message is
// read first, then the recording is finished off the UI thread and the result handled on it.
/** Stops the current recording, then sends or discards it. */
internal fun stopRecording(rec: VoiceRec, toast: (String) -> Unit, replyingNow: State<() -> Message?>, sentNow: State<() -> Unit>, keep: Boolean) {
    // A second stop, or a stop with nothing recording, does nothing, so a note is never finished
    // or cancelled twice.
    if (!rec.on) return
    rec.on = false; rec.locked = false
    if (!keep) {
        VoiceAudio.cancelRecording()
        toast("Voice note cancelled")
    } else {
        // The reply target is captured on the UI thread at stop time, so later changes to the
        // reply state don't affect this note.
        val to = replyingNow.value()
        Thread {
            val r = VoiceAudio.finishRecording()
            // finishRecording runs on the worker thread, but the toast and the composer callback
            // are posted back to the main looper.
            Handler(Looper.getMainLooper()).post { sendResult(r, toast, sentNow, to) }
        }.start()
    }
}
