package it.blackout.mesh

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// When the sheet is disposed, runs the pending cancel callback, if any.
class VouchSheetDispose(private val cancelDelegate: MutableState<(() -> Unit)?>) : DisposableEffectResult {
    /**
     * Reads the state at dispose time, so the latest callback runs; null does nothing.
     */
    override fun dispose() { cancelDelegate.value?.invoke() }
}
