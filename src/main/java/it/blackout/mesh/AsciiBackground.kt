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
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.ranges.coerceIn
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Size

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
        plan?.let { delay(AsciiBackground.SETTLE_MS) }
        val t0 = System.nanoTime()
        val (p, img) = withContext(Dispatchers.Default) { BgPlan(k, measurer).let { it to it.draw(t, null) } }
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
            delay(1000L / AsciiBackground.DRIFT_FPS)
            val now = System.nanoTime()
            // Advance by real elapsed time, capped at 0.25 s per tick: after a 2 s stall t moves
            // only 0.25, so the rain never leaps ahead.
            t = t + minOf((now - lastT) / 1e9f, 0.25f)
            lastT = now
            // Captured before drawing so it can be recycled as the back buffer below.
            val frontImg = image
            val img = withContext(Dispatchers.Default) { p.draw(t, back) }
            // The outgoing front bitmap becomes the next back buffer; if draw returned that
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
                drawBackdrop(image, bands, alpha)
            },
    )
}

// Background settings page: a style preview, a row card, and a column holding a card and a
// second row card.
@Composable
fun BackgroundPage(c: Context) {
  // Read once, so the preview and every section below render from the same style.
  val s = AsciiBackground.style(c)

  BgPreview(s)

  // Sits outside the dimmed column, so this row stays at full opacity whatever s.on is.
  RowCard { backgroundPageFirstRow(s, c) }
  // controls below the row card, dimmed when the background is off
  Column(
      modifier = Modifier.alpha(if (s.on) 1f else 0.4f),
      verticalArrangement = Arrangement.spacedBy(16.dp),
      horizontalAlignment = Alignment.Start) {
        Card(rightSide = 18.dp) {
          backgroundTuning(s, c)
        }
        RowCard { backgroundPageRow(s, c) }
      }
}

/** Preview of a background style: a sample group chat drawn over the ASCII backdrop. */
@Composable
private fun BgPreview(s: BgStyle) {
    // One shape serves both clip and background so the corners match.
    val shape = RoundedCornerShape(22.dp)
    Box(
        Modifier
            .fillMaxWidth()
            .height(if (Here.wide) 168.dp else 150.dp)
            .clip(shape)
            .background(Theme.bg, shape)
    ) {
        // Drawn first so the chat column stacks on top of it, with animation turned off for the
        // static preview.
        AsciiBackdrop(s.copy(drift = false), Modifier.fillMaxSize())
        // SpaceBetween pins the title to the top and the bubbles to the bottom.
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.SpaceBetween) {
            // Single lines keep content inside the fixed card height.
            Txt("My group", 17, FontWeight.Black, maxLines = 1)
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Incoming message bubble
                Box(
                    Modifier
                        .background(Theme.card, RoundedCornerShape(18.dp))
                        .padding(horizontal = 14.dp, vertical = 9.dp)
                ) {
                    Txt("Meet at the bridge at 6.", 14, maxLines = 1)
                }
                // Outgoing message bubble, right-aligned
                Box(
                    Modifier
                        .align(Alignment.End)
                        .background(Theme.text, RoundedCornerShape(18.dp))
                        .padding(horizontal = 14.dp, vertical = 9.dp)
                ) {
                    // The bubble fill is Theme.text, so a fixed dark color keeps this text
                    // readable against it.
                    Txt("On my way", 14, color = Color(0xFF111111), maxLines = 1)
                }
            }
        }
    }
}

/** Segmented radio picker: a highlight slides under the chosen option; tapping another
 *  option buzzes and applies it. */

@Composable private fun <T> BgChoice(
    title: String, options: List<T>, chosen: T,
    label: (T) -> String, enabled: Boolean, set: (T) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Kicker(title)
        // If chosen is not in options, indexOf gives -1 and the first option is treated as
        // selected.
        val i = options.indexOf(chosen).coerceAtLeast(0)
        // The animated index passes through fractional values, so the pill is drawn between
        // segments while it slides.
        val sel = animateFloatAsState(i.toFloat(), Motion.slide(), label = "choice")
        Row(Modifier.fillMaxWidth().background(Theme.tile, CircleShape)
            .padding(horizontal = 4.dp).drawBehind {
                // the selected segment slides under the labels
                bgChoiceDraw(options, sel, this)
            }.selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            options.forEachIndexed { idx, opt ->
                val on = idx == i
                // Equal weights keep each box in the w-wide slot the pill assumes.
                Box(Modifier.weight(1f).heightIn(min = 48.dp)
                    .pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default)
                    .selectable(selected = on, enabled = enabled, role = Role.RadioButton,
                        indication = Press(0.96f, CircleShape, 0f, 0.04f, Buzz.None), interactionSource = null) {
                        // Tapping the current option does nothing: no buzz and no set call.
                        if (!on) { Buzz.play(Buzz.Tick); set(opt) } // selecting == applying
                    }, contentAlignment = Alignment.Center) {
                    Txt(label(opt), weight = FontWeight.SemiBold, size = 14,
                        color = if (on) Color(0xFF111111) else Theme.dim, maxLines = 1)
                }
            }
        }
    }
}

// Background strength slider with its label and hint text.
@Composable
private fun BgStrength(
    s: BgStyle,
    enabled: Boolean,
    change: (Int) -> Unit,
    done: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weighted box takes the spare width, pushing the percentage to the right edge.
            Box(Modifier.weight(1f)) {
                Kicker("Strength")
            }
            Txt(
                "${s.strength}%",
                size = 14,
                weight = FontWeight.SemiBold,
                color = Theme.dim
            )
        }
        // Dragging only yields whole percents from 20 to 100, so change never receives a value
        // below 20. The value is read back from s, so nothing moves unless change updates it.
        // change runs on every drag step, done once when the drag ends.
        Slider(
            value = s.strength.toFloat(),
            onValueChange = { change(it.roundToInt()) },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            valueRange = 20f..100f,
            onValueChangeFinished = done,
            colors = SliderDefaults.colors(
                thumbColor = Color.White, activeTrackColor = Color.White,
                inactiveTrackColor = Theme.tile,
                disabledThumbColor = Theme.dim,
                disabledActiveTrackColor = Theme.dim,
                disabledInactiveTrackColor = Theme.tile
            )
        )
        Txt(
            "Text stays readable at every strength.",
            size = 13,
            color = Theme.dim
        )
    }
}

// Switch row for the slow cloud drift; locked off while the phone has animations removed.
@Composable
private fun DriftRow(s: BgStyle, enabled: Boolean, set: (Boolean) -> Unit) {
    val calm = Motion.calm
    // The row takes input only when the caller allows it and animations are not removed.
    val can = enabled && !calm
    val ctx = LocalContext.current
    // calmWhy runs again only when calm changes; a null result falls back to the generic text.
    val detail = if (calm) (remember(calm) { calmWhy(ctx) }
        ?: "Off while animations are removed on this phone")
    else if (Here.wide) "The clouds move slowly while this window is in front"
    else "The clouds move slowly while DarkProof is open. Uses a little battery."
    // The switch shows s.drift && !calm, so it reads off while animations are removed even if the
    // saved setting is on. Taps do nothing then, because enabled is false.
    Row(Modifier.fillMaxWidth().heightIn(min = 56.dp)
        .pointerHoverIcon(if (can) PointerIcon.Hand else PointerIcon.Default)
        .toggleable(s.drift && !calm, enabled = can, role = Role.Switch,
            indication = rowPress, interactionSource = null) { set(it) }
        .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Ic(R.drawable.ic_swap_horiz, Theme.text, 22.dp); Spacer(Modifier.width(16.dp))
        // The weight gives the text the leftover width, keeping the switch at the row's end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Txt("Slow drift", 17, FontWeight.SemiBold, maxLines = 1)
            Txt(detail, 14, color = Theme.dim)
        }
        Spacer(Modifier.width(8.dp))
        // Dimmed to 40% whenever the row cannot be toggled.
        Box(Modifier.alpha(if (can) 1f else 0.4f).widthIn(min = 44.dp)) {
            Switch(s.drift && !calm, onCheckedChange = null, enabled = can,
                colors = SwitchDefaults.colors(checkedThumbColor = Color(0xFF111111), checkedTrackColor = Color.White))
        }
    }
}

// First row of the background page: the switch for the backdrop itself.
@Composable
private fun backgroundPageFirstRow(
    s: BgStyle,
    c: Context,
) {
    fun set(n: BgStyle) {
        AsciiBackground.set(c, n)
    }

    val sub = if (s.on) AsciiBackground.ON_LINE else "Pure black"
    ToggleRow(R.drawable.ic_image, "Background", s.on, sub) { set(s.copy(on = it)) }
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

// Tuning rows of the background card; each row is only enabled while the background is on.
@Composable
private fun ColumnScope.backgroundTuning(s: BgStyle, c: Context) {
    // Each row offers every entry of its enum in declaration order, shown by its label.
    BgChoice("Characters", BgGlyphs.entries, s.glyphs, { it.label }, s.on) {
        // The pick copies s with one field replaced, so the other settings keep the values this
        // composition received.
        AsciiBackground.set(c, s.copy(glyphs = it))
    }
    BgChoice("Density", BgDensity.entries, s.density, { it.label }, s.on) {
        AsciiBackground.set(c, s.copy(density = it))
    }
    BgChoice("Colour", BgPalette.entries, s.palette, { it.label }, s.on) {
        AsciiBackground.set(c, s.copy(palette = it))
    }
    BgChoice("Source", BgSource.entries, s.source, { it.label }, s.on) {
        AsciiBackground.set(c, s.copy(source = it))
    }
    // While dragging only the live style changes; the current style is saved when the drag ends.
    BgStrength(
        s,
        s.on,
        change = { AsciiBackground.style = s.copy(strength = it) },
        done = { AsciiBackground.set(c, AsciiBackground.style) },
    )
}

@Composable
private fun ColumnScope.backgroundPageRow(s: BgStyle, context: Context) {
    // Drift can only be changed while the background is on.
    DriftRow(s, s.on) { on -> AsciiBackground.set(context, s.copy(drift = on)) }
}

// Draws the sliding highlight behind the chosen option: a dark shadow
// one dp lower, then the light pill on top.
private fun bgChoiceDraw(
    options: List<*>,
    at: State<Float>,
    drawScope: DrawScope,
) {
    val gap = with(drawScope) { 4.dp.toPx() }
    // Each option gets an equal share of the width left after the gaps between options, so at
    // least one option is expected. For example, 300px with three options and 12px gaps gives (300
    // - 24) / 3 = 92px each.
    val w = (drawScope.size.width - gap * (options.size - 1)) / options.size
    // A progress of 1 puts the pill at the second slot's left edge, and fractions fall between
    // slots.
    val x = at.value * (w + gap)
    val inset = with(drawScope) { 4.dp.toPx() }
    val h = drawScope.size.height - inset * 2
    // The shadow is drawn first so the pill covers all of it except the one-dp strip below.
    drawScope.drawRoundRect(
        color = Color.Black.copy(alpha = 0.35f),
        topLeft = Offset(x, inset + with(drawScope) { 1.dp.toPx() }),
        size = Size(w, h),
        cornerRadius = CornerRadius(h / 2),
    )
    drawScope.drawRoundRect(
        color = Color(0xFFFAFAFA),
        topLeft = Offset(x, inset),
        size = Size(w, h),
        cornerRadius = CornerRadius(h / 2),
    )
}

/**
 * Rounds to the nearest whole value, with halves going up, so 2.5 becomes 3.
 */
private fun bgStrengthChange(change: (Int) -> Unit, v: Float) =
    change(v.roundToInt())
