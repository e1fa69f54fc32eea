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
}
