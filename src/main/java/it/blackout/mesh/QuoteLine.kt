package it.blackout.mesh

/**
 * The name and text of the message a reply quotes, with the quoted message's [row]
 * when known.
 */
data class QuoteLine(
    val name: String?,
    val text: String,
    val row: String? = null,
)
