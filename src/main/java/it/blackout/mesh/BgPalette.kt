package it.blackout.mesh

import androidx.compose.ui.graphics.Color

/** Duotone of the field's base-layer letters. */
enum class BgPalette(val label: String, val lo: Color, val hi: Color, val share: Float) {
    Grey ("Grey",  Color(0xFF2A2A2A), Color(0xFF9C9C9C), 1f),
    Navy ("Navy",  Color(0xFF101B36), Color(0xFF566FAE), 1f),    // blue family
    /**
     * Green is the only palette with a share below 1.
     */
    Green("Green", Color(0xFF0F1914), Color(0xFF58836D), 0.5f)  // green family, half share
}
