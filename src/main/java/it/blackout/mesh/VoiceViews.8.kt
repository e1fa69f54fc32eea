package it.blackout.mesh

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberVoiceComposer(
    s: AppState,
    replying: () -> Message?,
    sent: () -> Unit,
): VoiceComposer {
    val ctx = LocalContext.current
    // Throws ClassCastException when the composer is hosted outside MainActivity.
    val a = ctx as MainActivity
    // One VoiceRec shared by onLeave and the returned composer.
    val rec = remember { VoiceRec() }
    var why by remember { mutableStateOf(false) }
    var off by remember { mutableStateOf(false) }
    var risk by remember { mutableStateOf(false) }

    // Keyed on ctx, so micResult, keyed on toast, is rebuilt only when ctx changes.
    val toast: (String) -> Unit = remember(ctx) { { t -> voiceToast(ctx, t) } }
    // Asks for the mic permission; the result is handed to micResultHandler()
    val micResult: (Boolean) -> Unit = remember(toast) { { ok -> micResultHandler(toast, ok) } }
    val ask = VoiceAudio.rememberMicAsk(micResult)
    // read at send time: replying is read from inside a rememberVoiceComposer lambda that the one
    // memo never rebuilds when a reply or the selected chat changes
    val replyingNow = rememberUpdatedState(replying)
    // Same as replyingNow: sent is read when a note is kept, not when the composer was built.
    val sentNow = rememberUpdatedState(sent)

    if (why) {
        // explain what the microphone is used for before the permission is asked for
        Confirm(
            "Use the microphone?",
            "To record a voice note for your group, from when you press the mic button until " +
                "the note is sent or cancelled. Nothing is recorded at any other time.",
            "Continue",
            onConfirm = remember(ctx, ask) { { confirmMic(ctx, ask, why = { why = it }) } },
            onDismiss = remember { { why = false } },
        )
    }
    if (off) {
        Confirm(
            "The microphone is off",
            "DarkProof can't use the microphone. Turn it on in Settings to record voice notes.",
            "Open Settings",
            onConfirm = remember(a) { {
                // Cleared first; openMicSettings can set it true again through the off callback.
                off = false
                openMicSettings(a, off = { off = it; Unit })
            } },
            onDismiss = remember { { off = false } },
        )
    }
    if (risk) {
        Confirm(
            "A voice can identify you.",
            "Even to someone who later gets a phone from your group.",
            "Record anyway",
            onConfirm = remember(ctx, toast) { { confirmRisk(ctx, toast, risk = { risk = it }) } },
            onDismiss = remember { { risk = false } },
        )
    }

    // When the composer leaves the screen, stop playback and cancel a recording that is still running.
    val onLeave = remember { { {
        VoiceAudio.stopPlaying()
        // Only a running recording is cancelled; the flags are reset so rec reads as idle
        // afterwards.
        if (rec.on) {
            rec.on = false
            rec.locked = false
            VoiceAudio.cancelRecording()
        }
    } } }
    WhileOnScreen(onDestroy = onLeave)

    // Built once while this stays in composition, so these lambdas keep the ctx, s and a of the
    // first composition; changing values are read through the rememberUpdatedState holders.
    return remember {
        VoiceComposer(
            rec = rec,
            onStart = { sendNote(ctx, s, a, toast, rec, risk = { risk = it }, why = { why = it }, off = { off = it }) },
            onKeep = { keepNote(rec, toast, replyingNow, sentNow, it) },
            onLock = { if (rec.on && !rec.locked) { rec.locked = true; Buzz.play(7) } },
        )
    }
}
