package it.blackout.mesh

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/** Redraws the planned backdrop at the current time in [t], reusing the bitmap held in [back]. */
internal class RedrawBackdrop(
    val p: BgPlan,
    val back: Ref.ObjectRef<ImageBitmap?>,
    val t: MutableState<Float>
) : suspend (CoroutineScope) -> ImageBitmap {
    /**
     * t and back.element are read when this runs, not when it is built, so it uses their latest
     * values.
     */
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap {
        return p.draw(t.value, back.element)
    }

}
