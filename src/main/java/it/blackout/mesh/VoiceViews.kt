package it.blackout.mesh

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.produceState
import kotlinx.coroutines.delay
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.runtime.mutableStateOf
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.setProgress
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints

private const val LOCK_PILL = 68

// A voice note in the thread, shown as a compact row with its length.
@Composable
fun VoiceNoteRow(m: Message, onWhite: Boolean, preview: Boolean, hold: () -> Unit) {
    val ctx = LocalContext.current
    // Without voice frames nothing is drawn; the function returns before any layout.
    val frames = m.voice ?: return
    val arrived = m.id
    // Frame count is only recomputed when the message changes.
    val frameCount = remember(arrived) { Voice.split(frames)?.size ?: 0 }
    // A null split counts as zero frames.
    val seconds = Voice.seconds(frameCount)
    // On white backgrounds the ink is fixed black, not the theme colour.
    val ink = if (onWhite) Color.Black else Theme.text
    Column(
        Modifier.padding(horizontal = 16.dp, vertical = 11.dp).semantics(mergeDescendants = true) {
            contentDescription = "Voice note, " + Voice.label(seconds)
        }
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Ic(R.drawable.ic_mic, ink, 18.dp)
            Spacer(Modifier.width(6.dp))
            Txt("Voice note, " + Voice.label(seconds), 17, FontWeight.SemiBold, ink)
        }
        Txt("Play it on a phone", 14, color = ink.copy(alpha = 0.6f))
    }
}

// Row of level bars; bars up to the playback progress are drawn fully opaque.
@Composable
private fun Bars(
    levels: FloatArray?,
    progress: Float,
    ink: Color,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.height(48.dp),
        horizontalArrangement = Arrangement.spacedBy(2.5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (i in 0 until BAR_COUNT) {
            // A null or short levels array gives flat 4dp bars. Level 1 gives 18dp.
            val l = levels?.getOrNull(i) ?: 0f
            // A bar counts as played once progress reaches its centre, (i + 0.5) / 20. Progress
            // 0.5 marks bars 0–9, since bar 9's centre is 0.475 and bar 10's is 0.525. Progress 0
            // marks none.
            val played = progress > 0f && (i + 0.5f) / BAR_COUNT <= progress
            Box(
                Modifier
                    .width(2.5.dp)
                    .height((4 + 14 * l).dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(ink.copy(alpha = if (played) 1f else 0.5f)),
            )
        }
    }
}

private const val BAR_COUNT = 20

/**
 * Seek handling for a **horizontal** bar: taps and drags are reported as a fraction
 * of this view's width.
 */
private fun Modifier.seekBars(
    id: String,
    drag: (Float) -> Unit,
    seek: (Float) -> Unit,
    hold: () -> Unit,
): Modifier = composed {
    // Keyed on id, so the gesture detectors restart when id changes.
    pointerInput(id) {
        detectTapGestures(
            onTap = { seek((it.x / size.width).coerceIn(0f, 1f)) },
            onPress = { hold() },
        )
    }.pointerInput(id) {
        // Consuming the change keeps other handlers from also acting on the drag. Fractions are
        // clamped to 0..1 when the pointer leaves the view.
        detectHorizontalDragGestures(onHorizontalDrag = { change, _ ->
            change.consume()
            drag((change.position.x / size.width).coerceIn(0f, 1f))
        })
    }
}

@Composable
private fun SpeedChip(ink: Color, fill: Color, enabled: Boolean) {
    val ctx = LocalContext.current
    val s = VoiceAudio.speed(ctx)
    val r = RoundedCornerShape(13.dp)
    // The outer box keeps a 48dp minimum height so the touch target stays large while the visible
    // pill inside is only 26dp tall. Clipping to the same shape keeps the press feedback inside
    // the rounded corners.
    Box(
        Modifier.heightIn(min = 48.dp).clip(r)
            .tap(Press(shape = r, buzz = Buzz.Tick), enabled, onClick = { VoiceAudio.cycleSpeed(ctx) }, label = "Change")
            .semantics { contentDescription = "Playback speed ${Voice.speedLabel(s)}. Double tap to change."; role = Role.Button },
        contentAlignment = Alignment.Center
    ) {
        Box(Modifier.widthIn(min = 38.dp).height(26.dp).background(fill, r).padding(horizontal = 8.dp), contentAlignment = Alignment.Center) {
            Txt(Voice.speedLabel(s), 13, FontWeight.SemiBold, ink, maxLines = 1)
        }
    }
}

@Composable
fun CantPlayNote(onWhite: Boolean) {
    // On a white bubble the note uses black instead of the theme text color. Either way it is
    // drawn at 60% opacity.
    val ink = (if (onWhite) Color(0xFF000000) else Theme.text).copy(alpha = .60f)
    Txt("Can't play this voice note.", 13, color = ink, modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 10.dp))
}

/** The recording strip: elapsed seconds, a blinking dot, and either the Cancel control
 * (when the recording is locked) or the slide-to-cancel hint.
 */
@Composable
internal fun RecordingStrip(v: VoiceComposer, modifier: Modifier = Modifier) {
    val rec = v.rec
    // recordedMs() returns long; use Long-backed state to avoid int truncation.
    val ms = remember { mutableLongStateOf(0L) }
    // Restarts when rec.on flips. Once it is false the loop never runs, so ms keeps its last
    // reading.
    LaunchedEffect(rec.on) {
        while (rec.on) { ms.longValue = VoiceAudio.recordedMs(); delay(100) }
    }
    // Integer division truncates and the display caps at 10: 12,345 ms gives 12, then shows 10;
    // 999 ms still shows 0.
    val secs = ((ms.longValue / 1000).toInt()).coerceAtMost(10)
    val calm = Motion.calm
    // Keyed on rec.on and calm so the blink restarts from full opacity whenever recording toggles
    // or reduced motion changes. With calm set, the dot stays at 1f and never blinks.
    val blink by produceState(1f, rec.on, calm) {
        value = 1f
        if (calm) return@produceState
        var on = true
        // Runs until a key changes or the strip leaves composition, which cancels this coroutine.
        while (true) {
            delay(500)
            on = !on
            value = if (on) 1f else 0.3f
        }
    }
    // Shared by both layouts so the indicator looks the same whether or not the recording is
    // locked.
    val dot: @Composable () -> Unit = {
        Box(Modifier.size(10.dp).clip(CircleShape).background(Theme.help.copy(alpha = blink)))
        Spacer(Modifier.width(8.dp))
        Txt("● REC ${secs}s${if (rec.locked) " locked" else ""}",
            size = 14, weight = FontWeight.Bold, color = Theme.help)
    }
    if (rec.locked) {
        // Grow when accessibility text is large so labels don't clip.
        Row(
            modifier.heightIn(min = 52.dp).clip(RoundedCornerShape(26.dp))
                .background(Theme.tile).padding(start = 18.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Combine REC + timer into a single focusable unit.
            Row(
                Modifier.semantics(mergeDescendants = true) {
                    // Built from the capped secs, so the spoken time matches the visible one.
                    contentDescription = "Recording, $secs seconds"
                },
                verticalAlignment = Alignment.CenterVertically,
            ) { dot() }
            // Wrap cancel in a weighted Row for centring under large fonts.
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                val pill = RoundedCornerShape(24.dp)
                // The min height keeps the Cancel touch target at least 48dp even when the row is
                // compact.
                Box(
                    Modifier.heightIn(min = 48.dp).clip(pill)
                        .tap(Press(shape = pill)) { v.end(false) }
                        .semantics { role = Role.Button }
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // maxLines = 1 keeps the label from wrapping when the weighted row is narrow.
                    Txt("Cancel", size = 15, weight = FontWeight.SemiBold, maxLines = 1)
                }
            }
        }
    } else {
        // Slide hint grows with font scale; balance REC + hint.
        Row(
            modifier.heightIn(min = 52.dp).clip(RoundedCornerShape(26.dp))
                .background(Theme.tile).padding(horizontal = 18.dp)
                // Merge tree so REC + timer are announced as one unit.
                .semantics(mergeDescendants = true) {
                    contentDescription = "Recording, $secs seconds, slide up to lock, release to send"
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            dot()
            // Wrap hint in a weighted row so it stays centred as accessibility text grows.
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                Ic(R.drawable.ic_chevron_left, tint = Theme.dim, size = 16.dp)
                Spacer(Modifier.width(2.dp))
                Txt("Slide away to cancel", size = 14, color = Theme.dim, maxLines = 1)
            }
        }
    }
}

// ── MIC CLUSTER ───────────────────────────────────────────────────────

/** The composer mic slot: hold-to-talk, or the send pad once locked. */
@Composable
fun MicButton(v: VoiceComposer) {
    // Both flags must hold, so a leftover locked flag while not recording still shows the hold
    // mic.
    if (v.rec.on && v.rec.locked) LockedSend(v) else HoldMic(v)
}

@Composable
private fun HoldMic(v: VoiceComposer) {
    val rec = v.rec
    // Keep the latest slice callbacks valid without restarting the gesture
    // coroutine mid-hold.
    val starts = rememberUpdatedState(v.begin)
    val ends = rememberUpdatedState(v.end)
    val locks = rememberUpdatedState(v.lock)
    // Written by the gesture callback and read only by LockPill, so drag progress reaches the pill
    // without restarting the gesture.
    val lift = remember { mutableFloatStateOf(0f) }
    // Scale draws without changing layout. At 1.22 the 52dp circle paints about 63dp and overlaps
    // its neighbours instead of pushing them.
    val grow by animateFloatAsState(
        if (rec.on) 1.22f else 1f,
        Motion.round(),
        label = "mic",
    )
    // `awaitEachGesture` restarts the body as each new gesture begins;
    // `locks`/`ends` are State reads so a slice that recomposes mid-hold
    // reaches the in-flight gesture.
    val gesture = Modifier
        .sizeIn(minWidth = 52.dp, minHeight = 52.dp)
        .semantics { holdMicSemantics(v, this) }
        .pointerInput(Unit) {
            // The Unit key means recomposition never restarts this coroutine, so callbacks changed
            // mid-hold arrive only through the State wrappers.
            awaitEachGesture { holdMicGesture(rec, starts, lift, locks, ends) }
        }

    Box(gesture, contentAlignment = Alignment.Center) {
        // ↑ Lock ring floats clear above the held circle.
        if (rec.on) {
            // Composed only while recording, so the pill appears with the hold and leaves when it
            // ends.
            LockPill(lift.floatValue, Modifier.align(Alignment.TopCenter).above(10.dp))
        }
        // The solid round mic.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(52.dp)
                .scale(grow)
                .background(if (rec.on) Theme.help else Theme.tile, CircleShape)
                .litEdge(CircleShape)
        ) {
            Ic(R.drawable.ic_mic, if (rec.on) Color.White else Theme.text, 22.dp)
        }
    }
}

@Composable
private fun LockPill(lift: Float, modifier: Modifier) {
    val shape = RoundedCornerShape(20.dp)
    Column(
        modifier = modifier
            .width(40.dp)
            .height(LOCK_PILL.dp)
            .clip(shape)
            .background(Theme.tile)
            .litEdge(shape)
            .padding(vertical = 12.dp)
            .clearAndSetSemantics {
                // Clearing the children's semantics makes screen readers announce the pill as one
                // element, not as two separate icons.
                contentDescription = "Walkie-talkie mode"
                stateDescription = "Drag up to lock hands-free, or release to send audio."
            },
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Brightens as lift grows.
        Ic(
            29,
            tint = Theme.text.copy(alpha = 0.6f + 0.4f * lift),
            size = 18.dp,
        )
        Ic(
            18,
            tint = Theme.dim,
            size = 18.dp,
            // Visual-only transform driven by lift; never re-measures.
            modifier = Modifier.graphicsLayer {
                // Moves up half the icon's own height at full lift, e.g. an 18dp icon rises 9dp at
                // lift 1.
                translationY = -size.height / 2f * lift
                // At lift 0 this icon is invisible.
                alpha = lift
            },
        )
    }
}

// The locked send button: a tappable circle whose semantics carry the current label.
@Composable
private fun LockedSend(v: VoiceComposer) {
    val label = if (v.rec.full) "Send voice note" else "Stop and send"
    // The outer box keeps the touch target at least 52dp. Tapping always calls end(true),
    // whichever label is read out.
    Box(
        Modifier
            .sizeIn(minWidth = 52.dp, minHeight = 52.dp)
            .tap(Press(buzz = Buzz.Confirm)) { v.end(true) }
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center
    ) {
        // Scale affects only drawing, so the circle appears about 63.4dp wide (52 × 1.22) while
        // taking just 52dp of layout.
        Box(Modifier.size(52.dp).scale(1.22f).background(Theme.help, CircleShape).litEdge(CircleShape), contentAlignment = Alignment.Center) {
            Ic(R.drawable.ic_arrow_upward, Color.White, 22.dp)
        }
    }
}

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
    val why = remember { mutableStateOf(false) }
    val off = remember { mutableStateOf(false) }
    val risk = remember { mutableStateOf(false) }

    // Keyed on ctx, so micResult, keyed on toast, is rebuilt only when ctx changes.
    val toast: (String) -> Unit = remember(ctx) { { t -> toastText(ctx, t) } }
    // Asks for the mic permission; the result is handed to toastIfOk()
    val micResult: (Boolean) -> Unit = remember(toast) { { ok -> toastIfOk(toast, ok) } }
    val ask = VoiceAudio.rememberMicAsk(micResult)
    // read at send time: replying is read from inside a rememberVoiceComposer lambda that the one
    // memo never rebuilds when a reply or the selected chat changes
    val replyingNow = rememberUpdatedState(replying)
    // Same as replyingNow: sent is read when a note is kept, not when the composer was built.
    val sentNow = rememberUpdatedState(sent)

    if (why.value) {
        // explain what the microphone is used for before the permission is asked for
        Confirm(
            "Use the microphone?",
            "To record a voice note for your group, from when you press the mic button until " +
                "the note is sent or cancelled. Nothing is recorded at any other time.",
            "Continue",
            onConfirm = remember(ctx, ask) { { askMicClick(ctx, ask, why) } },
            onDismiss = remember { { why.value = false } },
        )
    }
    if (off.value) {
        Confirm(
            "The microphone is off",
            "DarkProof can't use the microphone. Turn it on in Settings to record voice notes.",
            "Open Settings",
            onConfirm = remember(a) { {
                // Cleared first, then the settings page opens.
                off.value = false
                openSettingsClick(a, off)
            } },
            onDismiss = remember { { off.value = false } },
        )
    }
    if (risk.value) {
        Confirm(
            "A voice can identify you.",
            "Even to someone who later gets a phone from your group.",
            "Record anyway",
            onConfirm = remember(ctx, toast) { { riskAccepted(ctx, toast, risk) } },
            onDismiss = remember { { risk.value = false } },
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
    WhileOnScreen(start = onLeave)

    // Built once while this stays in composition, so these lambdas keep the ctx, s and a of the
    // first composition; changing values are read through the rememberUpdatedState holders.
    return remember {
        VoiceComposer(
            rec = rec,
            begin = { canStart(ctx, s, a, toast, rec, risk, why, off) },
            end = { stopRecording(rec, toast, replyingNow, sentNow, it) },
            lock = { if (rec.on && !rec.locked) { rec.locked = true; Buzz.play(Buzz.Confirm) } },
        )
    }
}

private fun seekBarsHolds(holds: State<() -> Unit>): () -> Unit = holds.value

private fun getRecordingMs(ms: MutableLongState): Long = ms.value

private fun setRecordingMs(ms: MutableLongState, value: Long) { ms.value = value }

private fun blinkAlpha(blink: State<Float>): Float = blink.value

private fun holdStarts(starts: State<() -> Boolean>): () -> Boolean = starts.value

private fun holdEnds(ends: State<(Boolean) -> Unit>): (Boolean) -> Unit = ends.value

private fun holdLocks(locks: State<() -> Unit>): () -> Unit = locks.value

private fun getLift(lift: MutableFloatState): Float = lift.value

private fun setLift(lift: MutableFloatState, value: Float) { lift.value = value }

private fun getGrow(grow: State<Float>): Float = grow.value

private fun getWhy(why: MutableState<Boolean>): Boolean = why.value

private fun setWhy(why: MutableState<Boolean>, value: Boolean) { why.value = value }

private fun getOff(off: MutableState<Boolean>): Boolean = off.value

private fun setOff(off: MutableState<Boolean>, value: Boolean) { off.value = value }

private fun getRisk(risk: MutableState<Boolean>): Boolean = risk.value

private fun setRisk(risk: MutableState<Boolean>, value: Boolean) { risk.value = value }

private fun getReplyingNow(replyingNow: State<() -> Message?>): () -> Message? = replyingNow.value

private fun getSentNow(sentNow: State<() -> Unit>): () -> Unit = sentNow.value

private fun voiceNoteSpokenSemantics(secs: Int, semantics: SemanticsPropertyReceiver) { semantics.contentDescription = Voice.spoken(secs) + ". Play it on a phone" }

// Accessibility progress action: steps the playhead towards the requested value.
private fun progressMeasure(at: Float, m: Message, v: Float): Boolean {
    // Each call moves one step towards v, however far away v is. When v equals at, nothing moves.
    // Returning true reports the action as handled either way.
    if (v != at) VoiceAudio.seek(m.id, Voice.stepped(at, v > at))
    return true
}

private fun voiceNoteSemantics(secs: Int, live: Boolean, at: Float, count: Int, m: Message, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = Voice.spoken(secs)
    // Only a live note exposes its position, the 0..1 progress range and the setProgress action.
    if (live) {
        semantics.stateDescription = Voice.positionSpoken(at, count)
        semantics.progressBarRangeInfo = ProgressBarRangeInfo(at, 0f..1f)
        semantics.setProgress { v -> progressMeasure(at, m, v) }
    }
}

private fun onPlayError(ctx: android.content.Context, failed: MutableState<Boolean>) {
    failed.value = true
    android.widget.Toast.makeText(ctx, "Can't play this voice note.", android.widget.Toast.LENGTH_SHORT).show()
}

private fun togglePlay(m: Message, frames: ByteArray, ctx: android.content.Context, failed: MutableState<Boolean>) {
    Buzz.play(Buzz.Tap)
    VoiceAudio.toggle(m.id, frames) { onPlayError(ctx, failed) }
}

private fun onDragChanged(drag: MutableState<Float>, value: Float) { drag.value = value }

private fun onSeekFinished(m: Message, value: Float) { VoiceAudio.seek(m.id, value) }

@Composable
private fun seekBarsModifier(drag: (Float) -> Unit, seek: (Float) -> Unit, hold: () -> Unit, id: String, modifier: Modifier): Modifier {
    // Both pointerInput blocks restart only when id changes. These states let the running gestures
    // call the latest lambdas without a restart.
    val dragState = rememberUpdatedState(drag)
    val seekState = rememberUpdatedState(seek)
    val holdState = rememberUpdatedState(hold)
    return modifier
        // Hold: waits out touch slop so a scroll starting here scrolls instead; a touch that
        // moves ever so slightly still reads as a tap.
        .pointerInput(id) {
            awaitEachGesture {
                // The down is accepted even if another handler already consumed it, so hold
                // detection still sees touches that a parent or sibling claimed.
                val down = awaitFirstDown(requireUnconsumed = false)
                var moved = false
                val slop = viewConfiguration.touchSlop
                // The hold callback runs only when every pointer lifts before the long-press
                // timeout and the first pointer never moves past touch slop. A timeout yields null
                // and a move yields false, so a press held past the timeout calls nothing.
                if (withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                        do {
                            val event = awaitPointerEvent(PointerEventPass.Main)
                            // If the first pointer drops out of the event, the gesture ends as
                            // false and no hold fires.
                            val track = event.changes.firstOrNull { c -> c.id == down.id }
                                ?: return@withTimeoutOrNull false
                            if ((track.position - down.position).getDistance() > slop) {
                                moved = true
                                return@withTimeoutOrNull false
                            }
                        } while (event.changes.any { c -> c.pressed })
                        // Reached only when no pointer is still pressed, meaning the touch lifted
                        // in time without moving.
                        true
                    } == true) holdState.value()
                // After a move, wait for the pointer to lift before the next gesture.
                if (moved) do { val e = awaitPointerEvent(PointerEventPass.Main) } while (e.changes.any { c -> c.pressed })
            }
        }
        // Drag: continuous seek while the pointer moves.
        .pointerInput(id) {
            // Positions are divided by the width to give a fraction, e.g. x = 150 on a 300 px bar
            // gives 0.5. They are not clamped, so a drag past either edge gives values below 0 or
            // above 1. Both drag end and cancel pass -1f to seek.
            detectHorizontalDragGestures(
                onDragStart = { x -> dragState.value(x.x / size.width) },
                onDragEnd = { seekState.value(-1f) },
                onDragCancel = { seekState.value(-1f) },
                onHorizontalDrag = { change, _ ->
                    dragState.value(change.position.x / size.width)
                },
            )
        }
}

private fun speedDescription(s: Float, semantics: SemanticsPropertyReceiver) { semantics.contentDescription = Voice.speedSpoken(s) }

private fun handsFreeDescription(secs: Int, semantics: SemanticsPropertyReceiver) { semantics.contentDescription = "Recording hands-free, " + Voice.label(secs) }

private fun cancelDescription(semantics: SemanticsPropertyReceiver) { semantics.contentDescription = "Cancel voice note" }

private fun recordingDescription(secs: Int, semantics: SemanticsPropertyReceiver) { semantics.contentDescription = "Recording, " + Voice.label(secs) + ". Slide away to cancel" }

private fun holdMicSemantics(v: VoiceComposer, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Hold to record a voice note"
    semantics.customActions = listOf(CustomAccessibilityAction("Record hands-free") {
        v.handsFree()
        true
    })
}

@Composable
private fun RecordingStripContent(rec: VoiceRec, secs: Int, blink: State<Float>) {
    Box(
        Modifier.size(10.dp).background(
            Theme.help.copy(alpha = if (rec.full) 1f else blinkAlpha(blink)), CircleShape
        )
    )
    Spacer(Modifier.width(10.dp))
    Txt(Voice.label(secs), size = 16, weight = FontWeight.SemiBold)
}

/** Applies the above-layout to a [Placeable]. */
private inline fun aboveLayout(p: Placeable, gapPx: Dp, scope: Placeable.PlacementScope) {
    // Offsets are relative to the zero-size slot, so the child's centre lines up with the anchor's
    // origin. For example, width 100px, height 40px and a gap of 8px give place(-50, -48).
    with(scope) { p.place(-p.width / 2, -p.height - gapPx.roundToPx()) }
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
    val started = VoiceAudio.startRecording(ctx) { rec.full = true; Buzz.play(Buzz.Confirm) }
    if (!started) { toast("The microphone can't be used right now"); return false }
    // The flags are reset before `on` is set, so a new recording never inherits `full` or `locked`
    // from the previous one.
    Buzz.play(Buzz.Hold); rec.full = false; rec.locked = false; rec.on = true; return true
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
