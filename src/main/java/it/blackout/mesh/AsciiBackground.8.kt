package it.blackout.mesh

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect

@Composable
private fun BackgroundPage(
    s: BgStyle,
    c: Context,
) {
    fun set(n: BgStyle) {
        AsciiBackground.set(c, n)
    }

    RowCard {
        val sub = if (s.on) "Drawn once, so it costs almost no battery. Pure black saves the most." else "Pure black"
        ToggleRow(23, "Background", s.on, sub) { set(s.copy(on = it)) }
    }
    RowCard {
        SegmentedOptions(
            options = BgGlyphs.entries,
            selected = s.glyphs,
            label = { it.label },
            onSelected = { set(s.copy(glyphs = it)) },
        )
    }
}

// Draws the backdrop image. Without bands it is drawn once at full alpha; with bands the width is
// cut at every band edge and each slice is dimmed by the share of the last band covering its middle.
private fun DrawScope.drawBackdrop(
    image: ImageBitmap?,
    bands: List<BgBand>,
    alpha: Float,
) {
    val img = image ?: return
    if (bands.isEmpty()) {
        drawImage(img, alpha = alpha)
        return
    }
    // Band edges are clamped to the canvas and deduplicated, so the slices tile the whole width
    // with none empty. For example, width 100 with band 20 to 50 gives cuts 0, 20, 50, 100.
    val cuts =
        (listOf(0f, size.width) + bands.flatMap { listOf(it.from.toPx(), it.to.toPx()) })
            .map { it.coerceIn(0f, size.width) }
            .distinct()
            .sorted()
    for ((a, b) in cuts.zipWithNext()) {
        val mid = (a + b) / 2
        // Testing the slice middle avoids ties at shared edges; where bands overlap, the later
        // band wins.
        val band = bands.lastOrNull { mid >= it.from.toPx() && mid < it.to.toPx() }
        // Slices outside every band keep full alpha.
        val share = band?.share ?: 1f
        if (share > 0f) {
            clipRect(left = a, right = b) {
                drawImage(img, alpha = alpha * share)
            }
        }
    }
}
