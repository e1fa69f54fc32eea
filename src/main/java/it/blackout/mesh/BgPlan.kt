package it.blackout.mesh

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * A prepared, reusable plan for one background: the cell field, a baked
 * glyph atlas for the palette, and a scratch level buffer. Drawing a frame is then cheap
 */
internal class BgPlan(val key: BgKey, measurer: TextMeasurer) {
    private val n = key.glyphs.levels.size
    private val cw: Int
    private val ch: Int
    val field: BgField
    private val levels: ByteArray
    private val starts: IntArray
    private val counts: IntArray
    private val atlas: ImageBitmap // all glyph variants: level sets concatenated

    init {
        // Cell geometry follows the chosen cell size; cells are 1.75 times as tall as wide.
        val cellW = key.density.cell * key.scale
        val cellH = cellW * 1.75f
        cw = ceil(cellW).toInt(); ch = ceil(cellH).toInt()
        field = BgField(
            /* cols */
            ceil(key.w / cellW).toInt(), /* rows */
            ceil(key.h / cellH).toInt(),
            cellW, cellH, key.w, key.h, key.wide, key.focusL, key.focusR, key.density.cell
        )
        levels = ByteArray(field.cols * field.rows)
        val lv = key.glyphs.levels
        // Prefix sums over the level strings. For example, levels "", "ab", "xyz" give starts
        // 0,0,2, counts 0,2,3 and a total of 5 atlas slots.
        val s = IntArray(n);
        val c = IntArray(n)
        var total = 0
        for (i in 0 until n) {
            s[i] = total; c[i] = lv[i].length; total += lv[i].length
        }
        starts = s;
        counts = c

        // bake every glyph once: all frames then blit, no per-frame text layout.
        atlas = ImageBitmap(cw * total, ch)
        val small = TextStyle(fontFamily = FontFamily.Monospace, fontSize = (cellW * 1.375f).sp)
        // At density 1, sp equals pixels, so the font is 1.375 times the cell width in pixels.
        val unitDensity = Density(1f)
        val baked = Canvas(atlas)
        CanvasDrawScope().draw(unitDensity, LayoutDirection.Ltr, baked, Size(atlas.width.toFloat(), atlas.height.toFloat())) {
            for (i in 1 until n) {                     // level 0 has no glyph
                // Maps level 1 to lo and level n-1 to hi. With n=5, t is 0, 1/3, 2/3 and 1. maxOf
                // avoids dividing by zero when n is 2.
                val t = (i - 1f) / maxOf(1, n - 2)
                val colour = Color(
                    lerp(key.palette.lo.red, key.palette.hi.red, t),
                    lerp(key.palette.lo.green, key.palette.hi.green, t),
                    lerp(key.palette.lo.blue, key.palette.hi.blue, t)
                )
                val str = lv[i]
                for (j in str.indices) {
                    val glyph = str[j].toString()      // measured one char at a time, centred in its cell
                    val r = measurer.measure(AnnotatedString(glyph), small, density = unitDensity)
                    drawText(r, colour, Offset((s[i] + j) * cw + (cw - r.size.width) / 2f, (ch - r.size.height) / 2f))
                }
            }
        }
    }

    private fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t

    /**
     * Draws a frame at time [t]. A non-null [into] of the key's size is cleared and
     * reused; otherwise a fresh bitmap is allocated.
     */
    fun draw(t: Float, into: ImageBitmap?): ImageBitmap {
        val f = field
        // A bitmap of the wrong size is ignored rather than resized, so callers must keep the
        // returned bitmap.
        val out = into?.takeIf { it.width == key.w && it.height == key.h } ?: ImageBitmap(key.w, key.h)
        val canvas = Canvas(out)
        if (out === into) {
            // a reused bitmap still holds the previous frame: clear it first
            canvas.drawRect(0f, 0f, key.w.toFloat(), key.h.toFloat(), Paint().apply { blendMode = BlendMode.Clear })
        }
        // Fills the shared scratch buffer in place, so two draws on one plan must not run at once.
        f.levels(key.source, n, t, levels)
        val pnt = Paint()
        // Source and destination rects are the same size, so nearest sampling copies glyphs
        // without blur.
        pnt.filterQuality = FilterQuality.None
        // one atlas cell, used as both source and destination size
        val slotSize = IntSize(cw, ch)
        for (gy in 0 until f.rows) {
            // Cell origins are rounded from fractional positions, while slots use the ceiled size.
            // Adjacent glyphs may overlap by a pixel rather than leave gaps.
            val dy = (gy * f.cellH).roundToInt()
            for (gx in 0 until f.cols) {
                val i = gy * f.cols + gx
                val lvl = levels[i].toInt()
                if (lvl < 1) continue
                // The per-cell alt value picks a stable variant among the level's characters.
                val v = if (counts[lvl] > 1) f.alt[i] % counts[lvl] else 0
                canvas.drawImageRect(
                    atlas, IntOffset((starts[lvl] + v) * cw, 0), slotSize,
                    IntOffset((gx * f.cellW).roundToInt(), dy), slotSize, pnt
                )
            }
        }
        return out
    }

}
