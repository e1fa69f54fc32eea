package it.blackout.mesh

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.IntSize
import java.util.HashMap
import kotlin.math.max
import kotlin.math.min

/**
 * The decorative ASCII backdrop behind the app: the chosen [BgStyle], kept in the "mesh" preferences, and the
 * limits that keep its ink from getting in the way of the text drawn over it.
 */
object AsciiBackground {

    /** The contrast ratio text is meant to keep against the backdrop's strongest ink. */
    const val MIN_CONTRAST = 7.0

    /** The lowest strength a style may have, in percent. */
    const val MIN_STRENGTH = 20

    const val ON_LINE = "Drawn once, so it costs almost no battery. Pure black saves the most."

    /** Settling delay, in milliseconds. */
    const val SETTLE_MS = 150L

    /** How often the drift repaints, frames per second. */
    const val DRIFT_FPS = 12

    private var loaded = false

    /**
     * Keeps saved strengths in range, e.g. 5 becomes 20 and 150 becomes 100.
     */
    fun strengthOf(saved: Int) = saved.coerceIn(MIN_STRENGTH, 100)

    /** The strength to start with when none is saved: more on a wide screen. */
    val defaultStrength: Int
        get() = if (Here.wide) 60 else 45

    /** Whether the backdrop is on, what it is made of, and how strong it is. */
    var style by mutableStateOf(BgStyle())

    /** How long the last measured draw took, in ms, at which size, and for which style. */
    @Volatile
    var lastMillis = 0.0
        private set

    @Volatile
    var lastSize = IntSize.Zero
        private set

    @Volatile
    var lastFor: BgStyle? = null
        private set

    internal fun measured(ms: Double, size: IntSize, s: BgStyle) {
        lastMillis = ms
        lastSize = size
        lastFor = s
    }

    /** The saved style, read from the preferences the first time it is asked for. */
    fun style(c: Context): BgStyle {
        // The preferences are read only once. Stored names that match no entry fall back to the
        // defaults.
        if (!loaded) {
            loaded = true
            val p = c.getSharedPreferences("mesh", Context.MODE_PRIVATE)
            val d = BgStyle()
            style = BgStyle(
                on = p.getBoolean("bg_on", d.on),
                glyphs = BgGlyphs.entries.firstOrNull { it.name == p.getString("bg_glyphs", null) } ?: d.glyphs,
                density = BgDensity.entries.firstOrNull { it.name == p.getString("bg_density", null) } ?: d.density,
                palette = BgPalette.entries.firstOrNull { it.name == p.getString("bg_palette", null) } ?: d.palette,
                source = BgSource.entries.firstOrNull { it.name == p.getString("bg_source", null) } ?: d.source,
                strength = strengthOf(p.getInt("bg_strength", d.strength)),
                drift = p.getBoolean("bg_drift", d.drift)
            )
        }
        return style
    }

    /** Applies [s] and saves it. */
    fun set(c: Context, s: BgStyle) {
        style = s
        // Marked loaded so a later style(c) call keeps s instead of reading the preferences again.
        loaded = true
        c.getSharedPreferences("mesh", Context.MODE_PRIVATE).edit()
            .putBoolean("bg_on", s.on)
            .putString("bg_glyphs", s.glyphs.name)
            .putString("bg_density", s.density.name)
            .putString("bg_palette", s.palette.name)
            .putString("bg_source", s.source.name)
            .putInt("bg_strength", s.strength)
            .putBoolean("bg_drift", s.drift)
            .apply()
    }

    /** A short label for the style: "Off", or the glyphs and the palette. */
    fun summary(s: BgStyle): String =
        if (!s.on) "Off" else "${s.glyphs.label}, ${s.palette.label.lowercase()}"

    /** The alpha of the ink: the strength, scaled by the palette's share and capped for contrast. */
    fun inkAlpha(s: BgStyle): Float =
        s.strength.coerceIn(0, 100) / 100f * s.palette.share * maxAlpha(s.palette)

    /** The brightest colour the ink reaches over black. */
    fun peak(s: BgStyle): Color = s.palette.hi.over(inkAlpha(s))

    /**
     * This checks the text against the brightest ink only, since that is where contrast is lowest.
     */
    fun worstContrast(s: BgStyle, text: Color = Theme.text): Double = contrast(text, peak(s))

    /** The contrast ratio between two colours. */
    fun contrast(a: Color, b: Color): Double {
        val la = a.luminance().toDouble()
        val lb = b.luminance().toDouble()
        // The luminance ratio with 0.05 added to each side, e.g. white against black gives 1.05 /
        // 0.05 = 21.
        return (max(la, lb) + 0.05) / (min(la, lb) + 0.05)
    }

    /** This colour drawn at [alpha] over black. */
    private fun Color.over(alpha: Float): Color = Color(red * alpha, green * alpha, blue * alpha)

    /**
     * Each entry is worked out from Theme.text on first use and never worked out again.
     */
    private val maxAlphas = HashMap<BgPalette, Float>()

    /**
     * The strongest alpha the palette's brightest ink may have while text still keeps a 7.25:1 contrast
     * against it, found by bisection and cached per palette.
     */
    private fun maxAlpha(p: BgPalette): Float = synchronized(maxAlphas) {
        maxAlphas.getOrPut(p) {
            var lo = 0f
            var hi = 1f
            repeat(30) {
                val m = (lo + hi) / 2
                // This assumes contrast only falls as alpha rises. After 30 halvings the range is
                // about 1e-9 wide. The 7.25 target leaves room above MIN_CONTRAST.
                if (contrast(Theme.text, p.hi.over(m)) >= 7.25) lo = m else hi = m
            }
            // This is the highest alpha that passed the test, or 0 if none did.
            lo
        }
    }
}
