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

    /** The page behind a full-screen flow, one step above [bg]. */
    val bg1 = Color(0xFF0A0A0A)
    /** The user's own turn in the Ask tab; the model's turns sit on [tile]. */
    val panel = Color(0xFF2C2C2E)
    /** The light pill under a chosen segment; dark text goes on it. */
    val pill = Color(0xFFFAFAFA)
    /** Links, distances and a switch that is on: the one colour that marks what can be acted on. */
    val accent = Color(0xFF5AB0FF)
    /** Secondary lines that must stay easy to read, brighter than [dim]. */
    val soft = Color(0xFFBDBDBD)
    /** Something fading: people seen only through others, links in sources. */
    val amber = Color(0xFFFFB02E)
    val gold = amber
    /** [text] as it reads at 60, 38 and 20 % over [bg], kept opaque. */
    val text60 = Color(0xFF999999)
    val text38 = Color(0xFF616161)
    val text20 = Color(0xFF333333)
    /** Other names the screens use for the colours above. */
    val ink = text
    val mute = faint
    val ok = safe
    val alert = help
    val danger = help
}
