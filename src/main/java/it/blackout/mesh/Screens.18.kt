package it.blackout.mesh

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

// Picking a reaction: close the menu, buzz, then hand the reaction to the row.
private fun replyWith(close: () -> Unit, x: RowExtras, e: String) {
    close(); Buzz.play(2); x.react(e)
}

/** The row's content: options first, then a full-width column with a "Reply" accessibility
 *  action when the line can be answered, extra top space for the first line of a run and a
 *  rounded highlight while it flashes. Incoming lines also show their verification note. */
@Composable
private fun messageRowContent(
    options: @Composable () -> Unit, hold: Modifier, x: RowExtras, firstOfRun: Boolean,
    me: Boolean, card: Boolean, body: @Composable (Boolean) -> Unit, m: Message,
) {
    options()
    // Hold comes before the padding, so it also covers the 8 dp above a run's first line; the
    // highlight comes after it and leaves that gap unshaded. The Reply action returns true to
    // report it handled.
    Column(Modifier.fillMaxWidth().then(hold)
        .semantics { if (x.canAnswer) customActions = listOf(CustomAccessibilityAction("Reply") { x.reply(); true }) }
        .padding(top = if (firstOfRun) 8.dp else 0.dp)
        .then(if (x.flash) Modifier.background(Theme.text.copy(0.10f), RoundedCornerShape(24.dp)) else Modifier),
        horizontalAlignment = if (me && !card) Alignment.End else Alignment.Start
    ) { body(false); if (!me) it.blackout.mesh.VerifyNote(m) }
}

/** The row's body alone, aligned to the end for own lines that aren't cards. */
@Composable
private fun messageRowBody(me: Boolean, card: Boolean, body: @Composable (Boolean) -> Unit) {
    Column(horizontalAlignment = if (me && !card) Alignment.End else Alignment.Start) { body(true) }
}

/** Runs start when the lifecycle starts; the stop it returns runs when the lifecycle stops
 *  and when the effect is disposed. */
private inline fun DisposableEffectScope.whileOnScreen(lifecycle: Lifecycle, crossinline start: () -> (() -> Unit)): DisposableEffectResult {
    var stop: (() -> Unit)? = null
    // The null check keeps a repeated ON_START from starting twice without a stop between; ON_STOP
    // clears stop so the next start begins afresh.
    val obs = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_START && stop == null) stop = start(); if (e == Lifecycle.Event.ON_STOP) { stop?.invoke(); stop = null } }
    // Adding an observer to a lifecycle that is already started replays ON_START to it, so start
    // runs at once.
    lifecycle.addObserver(obs)
    // After an ON_STOP, stop is already null, so disposing never runs the same stop a second time.
    return onDispose { lifecycle.removeObserver(obs); stop?.invoke(); stop = null }
}

// Callbacks handed on by rememberMySpot and the places tab.
private fun keepSpot(spot: MutableState<Spot>, it: Spot) { spot.value = it }

private fun showMap(s: AppState, it: Boolean) { s.placesMap = it }

private fun moveCenter(center: MutableState<Spot?>, it: Spot?) { center.value = it }

private fun pickFilter(k: PlaceKind, filter: MutableState<PlaceKind>) { filter.value = k }
