package it.blackout.mesh

/**
 * Everything the ASCII mesh background depends on — screen size + tunings.
 */
data class BgKey(
    val w: Int, val h: Int,          // mesh canvas pixels
    val scale: Float,
    val glyphs: BgGlyphs,
    val density: BgDensity,
    val palette: BgPalette,
    val source: BgSource,
    val wide: Boolean,
    val focusL: Float,               // screen stretch window (affects the field)
    val focusR: Float,
)
