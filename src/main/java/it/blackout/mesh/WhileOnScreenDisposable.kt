package it.blackout.mesh

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlin.jvm.internal.Ref

/**
 * Undoes the screen's lifecycle watch when it leaves composition: the observer is removed
 * and whatever is still running is stopped.
 */
class WhileOnScreenDisposable(
    val lifecycle: Lifecycle,
    val observer: LifecycleEventObserver,
    val stop: Ref.ObjectRef<(() -> Unit)?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Removed first so the observer gets no more events while stopping.
        lifecycle.removeObserver(observer)
        // Stop anything still running when the screen goes away.
        stop.element?.invoke()
        // Cleared so a second dispose can't run the stop action again.
        stop.element = null
    }
}
