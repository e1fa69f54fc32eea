/*
 * Suspends until the pointer lifts or the gesture is cancelled, then returns true in both cases.
 */
package it.blackout.mesh

import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

private suspend fun AwaitPointerEventScope.HoldButtonLeftEarly(): Boolean {
    waitForUpOrCancellation()
    return true
}
