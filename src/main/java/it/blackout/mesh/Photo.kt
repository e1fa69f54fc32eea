package it.blackout.mesh

/**
 * Photos: the size budget and the text form a chat record keeps for a photo.
 */
internal object Photo {
    /** Byte budget for a photo payload. */
    const val MAX_BYTES = 14_000

    /** Format tag for a JPEG payload. */
    const val JPEG: Byte = 1

    /** Stored body for a photo with no caption. */
    const val PLACEHOLDER = "📷 Photo"

    /**
     * The text a chat record keeps for a photo: the caption behind a camera, or
     * [PLACEHOLDER] on its own.
     */
    fun text(caption: String): String = caption.trim().let { if (it.isEmpty()) PLACEHOLDER else "📷 $it" }

    /** The caption of a stored photo record — empty when it has none. */
    fun caption(text: String): String =
        if (text == PLACEHOLDER) "" else text.removePrefix("📷 ")

    /**
     * The bubble's aspect, width over height, clamped to 1/3..3; 1 when a side
     * is not positive.
     */
    fun shape(width: Int, height: Int): Float =
        if (width <= 0 || height <= 0) 1f else (width.toFloat() / height).coerceIn(1f / 3f, 3f)
}
