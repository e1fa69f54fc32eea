package it.blackout.mesh

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

// Tuning rows of the background card; each row is only enabled while the background is on.
@Composable
private fun ColumnScope.backgroundTuning(s: BgStyle, c: Context) {
    // Each row offers every entry of its enum in declaration order, shown by its label.
    BgChoice("Characters", BgGlyphs.entries, s.glyphs, { it.label }, s.on) {
        // The pick copies s with one field replaced, so the other settings keep the values this
        // composition received.
        backgroundPageSet(c, s.copy(glyphs = it))
    }
    BgChoice("Density", BgDensity.entries, s.density, { it.label }, s.on) {
        backgroundPageSet(c, s.copy(density = it))
    }
    BgChoice("Colour", BgPalette.entries, s.palette, { it.label }, s.on) {
        backgroundPageSet(c, s.copy(palette = it))
    }
    BgChoice("Source", BgSource.entries, s.source, { it.label }, s.on) {
        backgroundPageSet(c, s.copy(source = it))
    }
    // While dragging only the live style changes; the current style is saved when the drag ends.
    BgStrength(
        s,
        s.on,
        change = { AsciiBackground.style = s.copy(strength = it) },
        done = { backgroundPageSet(c, AsciiBackground.style) },
    )
}
