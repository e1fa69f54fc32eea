/*
 * Bundles the background options as read-only properties with defaults, so changing any option
 * means making a new value with copy().
 */
package it.blackout.mesh

data class BgStyle(
    val on: Boolean = true,
    val glyphs: BgGlyphs = BgGlyphs.Classic,
    val density: BgDensity = BgDensity.Medium,
    val palette: BgPalette = BgPalette.Grey,
    val source: BgSource = BgSource.Both,
    val strength: Int = AsciiBackground.defaultStrength,
    // Opt-in drifting backdrop; off by default.
    val drift: Boolean = false,
)
