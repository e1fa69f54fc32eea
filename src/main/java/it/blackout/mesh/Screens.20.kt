package it.blackout.mesh

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

// Add-place sheet helpers: the kind picker, note field, spot switch, the send-and-cancel confirm
// path and the disposal hook.

private fun DisposableEffectScope.addPlaceSheetDispose(cancel: MutableState<() -> Unit>) = onDispose { cancel.value() }

private fun kindPicked(kind: MutableState<PlaceKind>, k: PlaceKind) { setPlaceKind(kind, k) }

/**
 * Input is capped at 200 characters, so a 250-character paste keeps the first 200.
 */
private fun noteChanged(note: MutableState<String>, it: String) { setNote(note, it.take(200)) }

private fun withSpotChanged(withSpot: MutableState<Boolean>, it: Boolean) { setWithSpot(withSpot, it) }

@Composable
private fun ColumnScope.addPlaceSheetSwitch(withSpot: MutableState<Boolean>) {
    SwitchRow("Add my current position", isWithSpot(withSpot), { withSpotChanged(withSpot, it) },
        "So people can find it with the compass. Share it only if you are at the place.")
}

private fun spotReady(
    ctx: Context, close: () -> Unit, cancel: MutableState<() -> Unit>, note: MutableState<String>, sending: MutableState<Boolean>, kind: MutableState<PlaceKind>, withSpot: MutableState<Boolean>, it: Spot?
) { addPlaceSheetGo(ctx, close, cancel, note, sending, kind, withSpot, it) }

private fun addPlaceSheetConfirm(
    ctx: Context, allowed: Boolean, withSpot: MutableState<Boolean>, sending: MutableState<Boolean>, close: () -> Unit, cancel: MutableState<() -> Unit>, note: MutableState<String>, kind: MutableState<PlaceKind>
) {
    // Returning here leaves sending and cancel untouched.
    if (!meshReady(ctx)) return
    // The position is requested only when the switch is on and allowed is true; otherwise the
    // place goes out at once with a null spot.
    if (isWithSpot(withSpot) && allowed) {
        setSending(sending, true)
        // The returned function becomes the cancel hook, so disposing the sheet while the position
        // is still pending calls it.
        setCancel(cancel, Locator.fix(ctx) { spotReady(ctx, close, cancel, note, sending, kind, withSpot, it) })
    } else addPlaceSheetGo(ctx, close, cancel, note, sending, kind, withSpot, null)
}
