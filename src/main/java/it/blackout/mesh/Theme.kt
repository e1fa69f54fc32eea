package it.blackout.mesh

import androidx.compose.ui.graphics.Color

/**
 * One palette for every screen.
 */
object Theme {
    /**
     * Every colour here is fully opaque, with alpha FF.
     */
    val bg = Color.Black
    val card = Color(0xFF131313)
    val tile = Color(0xFF212121)
    val line = Color(0xFF2B2B2B)
    val text = Color.White
    val dim = Color(0xFF949494)
    val faint = Color(0xFF888888)
    val safe = Color(0xFF33D64A)
    val help = Color(0xFFFF453B)

    /** The user's own turn in the Ask tab; the model's turns sit on [tile]. */
    val panel = Color(0xFF2C2C2E)
    /** The light pill under a chosen segment; dark text goes on it. */
    val pill = Color(0xFFFAFAFA)
    /** Links, distances and a switch that is on: the one colour that marks what can be acted on. */
    val accent = Color(0xFF5AB0FF)
    /** Secondary lines that must stay easy to read, brighter than [dim]. */
    val soft = Color(0xFFBDBDBD)
    /** Someone seen only through the people who know them. */
    val gold = Color(0xFFFFB02E)
    /** Other names the screens use for colours of this palette. */
    val ink = text
    val mute = faint
    val alert = help
}
