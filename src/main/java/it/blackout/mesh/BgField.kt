package it.blackout.mesh

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Scrolling CLOUD mist plus a STREAK band across the sky, generated inline
 * (no files) from gradient noise:
 *
 *  - clouds: domain-warped fbm, weighted by a Gaussian light mask so they are
 *    denser around one spot of the screen.
 *  - streak: a broad Gaussian band along a gently curved line, swaying slowly
 *    sideways with time.
 *  - fade: a vertical ramp that thins both layers towards the top of the screen.
 */
class BgField(
    val cols: Int,
    val rows: Int,
    val cellW: Float,
    val cellH: Float,
    val w: Int,
    val h: Int,
    val wide: Boolean,
    val focusL: Float,     // clear window used to seat the streak band
    val focusR: Float,
    val cellDp: Float,     // density-scaled cell, for the cloud scroll speed
) {
    val clouds = FloatArray(cols * rows)
    // Streak band, precomputed once at rest and re-evaluated per cell while it sways.
    val streak = FloatArray(cols * rows)
    val alt = IntArray(cols * rows)                  // per-cell hash byte

    private val lightX = if (wide) 0.74f else 0.72f
    private val lightY = if (wide) 0.45f else 0.80f
    private val sigma = if (wide) 0.42f else 0.50f
    private val floor0 = if (wide) 0.20f else 0.14f
    // Vertical fade in screen fractions: starts at fmin near the top and ramps up
    // to full strength between fadeStart and fadeEnd.
    private val fadeStart = 0.05f
    private val fadeEnd = if (wide) 0.34f else 0.16f
    private val fmin = if (wide) 0.15f else 0.12f
    /**
     * Pixel width that one unit of u spans (wide maps the window onto 0.684 of u), so vertical
     * offsets scaled by h/weq share u's units. Example: tall, window 0.1–0.9, w=1000 gives
     * weq=800.
     */
    private val weq = if (wide) (focusR - focusL) * w / 0.684f else (focusR - focusL) * w
    private val designH = if (wide) 640f else 844f
    val fade = FloatArray(rows)
    val mask = FloatArray(cols * rows)

    init {
        // Feature aspect follows the physical cell so noise isn't squashed (compact
        // phones have a much flatter canvas than the 9:16 design).
        val aspect = rows * cellH / (cols * cellW)
        // The noise x period equals the lattice span across the columns, so the field tiles
        // seamlessly sideways, which sampleWrap relies on when scrolling.
        val c = cloudField(cols, rows, aspect, if (wide) 3 else 2, 11)
        for (y in 0 until rows) {
            val vr = (y + 0.5f) * cellH / h
            // Runs from fmin at the top to 1 below fadeEnd.
            fade[y] = fmin + (1f - fmin) * smooth(fadeStart, fadeEnd, vr)
            for (x in 0 until cols) {
                val i = y * cols + x
                val ux = u(x)
                clouds[i] = c[i]
                val dx = ux - lightX
                val dy = (vr - lightY) * h / weq
                // Ranges from floor0 far from the light to 1 at its centre.
                val distMask = floor0 + (1f - floor0) * exp(-(dx * dx + dy * dy) / (2f * sigma * sigma))
                mask[i] = distMask * fade[y]
                streak[i] = streakAt(ux, vr)
                alt[i] = ihash(x, y, 99) and 255
            }
        }
    }

    /**
     * Column → position u across the focus window. The wide sky maps the window
     * into [0.316, 1]; the tall sky uses it as is. v stays in canvas space.
     */
    fun u(col: Int): Float {
        val x = (col + 0.5f) * cellW / w
        val t = (x - focusL) / (focusR - focusL)
        // Columns outside the focus window give u outside this range; it is not clamped.
        return if (wide) 0.316f + 0.684f * t else t
    }

    /**
     * Streak intensity at POSITION (u,v): a broad Gaussian band around a gently
     * curved centre line, layered at three widths and brightest mid-arc.
     */
    fun streakAt(u: Float, v: Float): Float {
        // Centre line in canvas coords:
        // wide: v = 0.74 - 0.55u + 0.05·sin(πu);
        // tall: v = 0.97 - 0.36u + 0.05·sin(πu). sl is its slope.
        val vc: Float; val sl: Float; val uc: Float
        if (wide) {
            vc = 0.74f - 0.55f * u + 0.05f * sin(PI.toFloat() * u)
            sl = -0.55f + 0.05f * PI.toFloat() * cos(PI.toFloat() * u)
            // The wide band only rises from u=0.2 onward, so lift peaks at u=0.6 instead of 0.5.
            uc = ((u - 0.2f) / 0.8f).coerceIn(0f, 1f)
        } else {
            vc = 0.97f - 0.36f * u + 0.05f * sin(PI.toFloat() * u)
            sl = -0.36f + 0.05f * PI.toFloat() * cos(PI.toFloat() * u)
            uc = u.coerceIn(0f, 1f)
        }
        val lift = sin(PI.toFloat() * uc)
        // Slope converted to canvas pixels; dividing by sqrt(1+sp²) turns the vertical gap into a
        // perpendicular distance from the line.
        val sp = sl * h / weq
        val d = (v - vc) * h / sqrt(1f + sp * sp)       // canvas-px distance from the centre line
        // Band width in design px (10-36 wide, 8-26 tall), three layers .55/.25/.08.
        val sigma = if (wide) 10f + 26f * lift else 8f + 18f * lift
        // Scale the design-px width to this canvas's height.
        val s = sigma * h / designH
        val q = d * d / (s * s)
        // The layers reach 1, 4 and 10 widths. Peak on the line is 0.88 mid-arc, dropping to 0.2
        // of that at the ends.
        return (0.55f * exp(-q) + 0.25f * exp(-q / 16f) + 0.08f * exp(-q / 100f)) * (0.2f + 0.8f * lift)
    }

    /** Fills [out] with ordered-dithered levels 0..n-1 of the chosen layers at time [t]. */
    fun levels(source: BgSource, n: Int, t: Float, out: ByteArray) {
        // Clouds alone, streak alone, or both for any other source.
        val clouds = source != BgSource.Streak
        val streak = source != BgSource.Clouds
        // Clouds scroll sideways; the streak sways back and forth.
        val off = t * 3.6f / cellDp
        val swayW = 0.08f
        val sway = sin(t * 0.12f) * swayW
        for (y in 0 until rows) {
            val vr = (y + 0.5f) * cellH / h
            for (x in 0 until cols) {
                val i = y * cols + x
                // Streak alone keeps a faint 0.02 floor.
                var v = if (clouds) 0f else 0.02f
                // At t=0 the cached field is used unshifted. Cloud gain is lower when the streak
                // is also drawn.
                if (clouds) v += (if (off == 0f) this.clouds[i] else sampleWrap(x + off, y)) * mask[i] * if (streak) 0.95f else 1.25f
                if (streak) {
                    // With no sway the precomputed value equals streakAt(u(x), vr).
                    val s = if (sway == 0f) this.streak[i] else streakAt(u(x) - sway, vr)
                    val sv = s * fade[y] * 1.1f
                    v += sv
                }
                val th = ((y and 7) shl 3) + (x and 7)
                // Adding a Bayer threshold in (0,1) before flooring dithers between adjacent
                // levels; the clamp is needed because v can exceed 1.
                out[i] = floor(v * (n - 1) + BAYER8[th]).toInt().coerceIn(0, n - 1).toByte()
            }
        }
    }

    // Horizontally wrapped, linearly interpolated cloud sample.
    private fun sampleWrap(x: Float, y: Int): Float {
        // Kotlin % keeps the dividend's sign, so cols is added before the second % to land in [0,
        // cols).
        val sxw = (x % cols + cols) % cols
        // Rounding can make sxw exactly cols; the extra % maps that back to 0.
        val x0 = sxw.toInt() % cols
        val x1 = (x0 + 1) % cols
        val fr = sxw - sxw.toInt()
        return clouds[y * cols + x0] * (1 - fr) + clouds[y * cols + x1] * fr
    }

    companion object {
        private fun smooth(e0: Float, e1: Float, x: Float): Float {
            val v = ((x - e0) / (e1 - e0)).coerceIn(0f, 1f)
            return v * v * (3 - 2 * v)
        }

        fun ihash(x: Int, y: Int, s: Int): Int {
            // Int multiplications wrap on overflow. The result may be negative, so callers mask
            // it.
            var h = (x * 0x27D4EB2D) xor (y * 0x165667B1) xor (s * -0x61C8864F)
            h = (h xor (h ushr 15)) * -0x7A143595
            h = (h xor (h ushr 13)) * -0x3D4D51CB
            h = h xor (h ushr 16)
            return h
        }

        private const val GSIZE = 256
        /**
         * GSIZE must stay a power of two: indices are taken with and (GSIZE - 1).
         */
        private val GX = FloatArray(GSIZE) { cos(it / GSIZE.toDouble() * 2 * PI).toFloat() }
        private val GY = FloatArray(GSIZE) { sin(it / GSIZE.toDouble() * 2 * PI).toFloat() }

        /**
         * A period of zero or less disables wrapping; only x wraps, y never does.
         */
        private fun wrap(i: Int, p: Int) = if (p > 0) ((i % p) + p) % p else i

        private fun noise(x: Float, y: Float, px: Int, s: Int): Float {
            val xi = floor(x).toInt(); val yi = floor(y).toInt()
            val xf = x - xi; val yf = y - yi
            val x0 = wrap(xi, px); val x1 = wrap(xi + 1, px)
            val g00 = ihash(x0, yi, s) and (GSIZE - 1); val g10 = ihash(x1, yi, s) and (GSIZE - 1)
            val g01 = ihash(x0, yi + 1, s) and (GSIZE - 1); val g11 = ihash(x1, yi + 1, s) and (GSIZE - 1)
            val n00 = GX[g00] * xf + GY[g00] * yf
            val n10 = GX[g10] * (xf - 1) + GY[g10] * yf
            val n01 = GX[g01] * xf + GY[g01] * (yf - 1)
            val n11 = GX[g11] * (xf - 1) + GY[g11] * (yf - 1)
            fun q(t: Float) = t * t * t * (t * (t * 6 - 15) + 10)
            val u = q(xf); val v = q(yf)
            val a = n00 + (n10 - n00) * u; val b = n01 + (n11 - n01) * u
            return a + (b - a) * v
        }

        private fun fbm(x: Float, y: Float, octaves: Int, px: Int, s: Int): Float {
            var sum = 0f; var amp = 1f; var nrm = 0f; var f = 1
            for (o in 0 until octaves) {
                // The period grows with frequency, so every octave tiles over the same width.
                sum += amp * noise(x * f, y * f, px * f, s + o * 31)
                nrm += amp; amp *= 0.5f; f *= 2
            }
            return sum / nrm
        }

        /** Domain-warped fbm → re-normalised, smoothstep-contrasted 0..1,
         *  lit by a vertical-gradient "rim" term. */
        fun cloudField(fw: Int, fh: Int, aspect: Float, c: Int, seed: Int): FloatArray {
            val raw = FloatArray(fw * fh)
            var mn = Float.MAX_VALUE; var mx = -Float.MAX_VALUE
            for (y in 0 until fh) {
                val ny = (y + 0.5f) / fh * aspect * c
                for (x in 0 until fw) {
                    val nx = (x + 0.5f) / fw * c
                    val w1 = fbm(nx + 5.2f, ny + 1.3f, 2, c, seed + 101)
                    val w2 = fbm(nx + 1.7f, ny + 9.2f, 2, c, seed + 202)
                    val h = fbm(nx + 0.8f * w1, ny + 0.8f * w2, 5, c, seed)
                    raw[y * fw + x] = h
                    if (h < mn) mn = h
                    if (h > mx) mx = h
                }
            }
            // A perfectly flat field would give a zero range; 1 is used to avoid dividing by it.
            val inv = 1f / ((mx - mn).takeIf { it > 0f } ?: 1f)
            // lit-rim: vertical gradient of the field over eps rows
            val eps = max(1, (fh / (aspect * 60f)).roundToInt())
            val out = FloatArray(fw * fh)
            for (y in 0 until fh) {
                val yr = y * fw; val yUp = max(0, y - eps) * fw; val yDn = min(fh - 1, y + eps) * fw
                for (x in 0 until fw) {
                    val f = (raw[yr + x] - mn) * inv                       // re-normalised fbm
                    val dx = (raw[yr + x] - mn) * inv
                    val floor = 0.40f; val contrast = 0.88f
                    val base = smooth(floor, contrast, f)
                    val rim = 0.5f + ((raw[yDn + x] - raw[yUp + x]) * inv) * 5f
                    val lit = rim.coerceIn(0f, 1f)
                    out[yr + x] = min(1f, base * (0.45f + 0.55f * lit) + 0.10f * dx * dx)
                }
            }
            return out
        }

        // 8×8 Bayer matrix as normalised dither thresholds
        val BAYER8: FloatArray = run {
            val b = arrayOf(intArrayOf(0, 2), intArrayOf(3, 1))
            var m = b
            while (m.size < 8) {
                val n = m.size; val nm = Array(2 * n) { IntArray(2 * n) }
                for (y in 0 until 2 * n) for (x in 0 until 2 * n)
                    nm[y][x] = 4 * m[y % n][x % n] + b[y / n][x / n]
                m = nm
            }
            // The +0.5 keeps every threshold strictly between 0 and 1.
            FloatArray(64) { (m[it / 8][it % 8] + 0.5f) / 64f }
        }
    }
}
