/*
 * Holds one line of a security summary, with optional button label and explanation.
 */
package it.blackout.mesh

import androidx.annotation.DrawableRes

/**
 * Not a data class, so two lines with equal fields still compare unequal.
 */
class SecurityLine(
    val key: String,
    @param:DrawableRes @field:DrawableRes val icon: Int,
    val title: String,
    val text: String,
    val flagged: Boolean = false,
    val button: String? = null,
    /** Defaults to the opposite of [flagged]. */
    val ok: Boolean = !flagged,
    val explain: String? = null,
)
