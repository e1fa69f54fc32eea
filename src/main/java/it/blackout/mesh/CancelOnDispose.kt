package it.blackout.mesh

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * Reads the state only at dispose, so a cancel set later still runs.
 */
private class CancelOnDispose(private val cancel: MutableState<(() -> Unit)?>) : DisposableEffectResult {
    override fun dispose() {
        cancel.value?.invoke() // runs the pending cancel action, if one is set
    }
}
