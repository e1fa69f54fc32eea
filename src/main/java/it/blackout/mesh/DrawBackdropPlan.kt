package it.blackout.mesh

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.TextMeasurer
import kotlinx.coroutines.CoroutineScope

/** Plans the backdrop for [k] and draws its first frame at the current time in [t]. */
internal class PlanBackdrop(
    val k: BgKey,
    val measurer: TextMeasurer,
    val t: MutableState<Float>
) : suspend (CoroutineScope) -> Pair<BgPlan, ImageBitmap> {
    /**
     * The scope is unused. The first frame is drawn at t's value when this runs, with no bitmap to
     * reuse.
     */
    override suspend fun invoke(scope: CoroutineScope): Pair<BgPlan, ImageBitmap> {
        val p = BgPlan(k, measurer)
        return p to p.draw(t.value, null)
    }

}
