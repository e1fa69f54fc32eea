package it.blackout.mesh

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.ranges.coerceIn

/**
 * The whole ASCII rain, drawn as a backdrop behind the content. The tick is
 * gated on real window focus, so the rain only animates while the window is
 * focused.
 */
@Composable
fun AsciiBackdrop(
    style: BgStyle,
    modifier: Modifier = Modifier,
    focus: Pair<Dp, Dp>? = null,
    bands: List<BgBand> = emptyList(),
    report: Boolean = true,
) {
    if (!style.on) return
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    var box by remember { mutableStateOf(IntSize.Zero) }
    var image by remember { mutableStateOf<ImageBitmap?>(null) }
    var plan by remember { mutableStateOf<BgPlan?>(null) }
    var t by remember { mutableStateOf(0f) }
    val wide = Here.wide
    // No key until laid out with a nonzero size, so no plan is built for an empty box.
    val key = if (box.width > 0 && box.height > 0) {
        // Horizontal focus span as a fraction of the width; too narrow a span falls back to the full width.
        val (fl, fr) = focus?.let { (a, b) ->
            with(density) {
                (a.toPx() / box.width).coerceIn(0f, 1f) to (b.toPx() / box.width).coerceIn(0f, 1f)
            }
        }?.takeIf { it.second - it.first > 0.05f } ?: (0f to 1f)
        BgKey(box.width, box.height, density.density, style.glyphs, style.density,
            style.palette, style.source, wide, fl, fr)
    } else null

    // One plan per key, built off-thread and swapped in together.
    LaunchedEffect(key) {
        val k = key ?: return@LaunchedEffect
        // A re-plan keeps the old canvas up a beat, then swaps.
        plan?.let { delay(150L) }
        val t0 = System.nanoTime()
        val (p, img) = withContext(Dispatchers.Default) { buildFrame(k, measurer, t) }
        if (report) {
            AsciiBackground.measured((System.nanoTime() - t0) / 1e6, IntSize(k.w, k.h), style)
        }
        plan = p
        image = img
    }

    // Animate only while drift is on, motion isn't calmed and the window is
    // focused; otherwise the last static frame stays on `image`.
    val drift = style.drift && !Motion.calm &&
        LocalWindowInfo.current.isWindowFocused
    // Restarts on a new plan or a drift change; t is remembered state, so elapsed time carries
    // over instead of resetting to 0.
    LaunchedEffect(plan, drift) {
        val p = plan ?: return@LaunchedEffect
        if (!drift) return@LaunchedEffect
        var back: ImageBitmap? = null
        var lastT = System.nanoTime()
        while (true) {
            delay(83L) // ~12fps
            val now = System.nanoTime()
            // Advance by real elapsed time, capped at 0.25 s per tick: after a 2 s stall t moves
            // only 0.25, so the rain never leaps ahead.
            t = t + minOf((now - lastT) / 1e9f, 0.25f)
            lastT = now
            // Captured before drawing so it can be recycled as the back buffer below.
            val frontImg = image
            val img = withContext(Dispatchers.Default) { drawFrame(p, back, t) }
            // The outgoing front bitmap becomes the next back buffer; if drawFrame returned that
            // same object, no back buffer is passed, so the next draw never targets the shown
            // image.
            back = if (frontImg != null && frontImg !== img) frontImg else null
            image = img
        }
    }

    val alpha = AsciiBackground.inkAlpha(style)
    Box(
        modifier
            .onSizeChanged { box = it }
            .clearAndSetSemantics { } // decorative rain, not data
            .drawBehind {
                // The overlay is drawn only when drawBands returns a wash.
                drawBands(bands, alpha, image, this)?.let { wash -> drawOverlay(wash, alpha) }
            },
    )
}
