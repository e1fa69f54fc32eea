package it.blackout.mesh

/**
 * The fixed list of emoji reactions we offer, also held as UTF-8 bytes.
 *
 * A reaction is named by the place it holds here, so the order matters.
 */
object ReactionList {

    const val MAX_BYTES = 16

    /** Everything a menu can be asked to offer, which today is [listed]. */
    val offered: List<String> get() = listed

    /** What a menu offers and a tick counts. U+1F44D THUMBS UP, U+2764 U+FE0F HEAVY BLACK HEART,
     * U+1F602 FACE WITH TEARS OF JOY, U+1F62E FACE WITH OPEN MOUTH, U+1F64F FOLDED HANDS. */
    val listed: List<String> = listOf(
        codePointToString(128077),
        "\u2764\ufe0f",
        codePointToString(128514),
        codePointToString(128558),
        codePointToString(128591),
    )

    private val bytes: List<ByteArray> = listed.map { it.toByteArray(Charsets.UTF_8) }

    /**
     * Code points above U+FFFF need a surrogate pair, so 128077 gives two chars.
     */
    private fun codePointToString(c: Int): String {
        val cs = Character.toChars(c)
        return String(cs)
    }

    /** Where [text] sits in [listed], or null. Equality is byte-for-byte. */
    fun place(text: ByteArray): Int? = bytes.indexOfFirst { it.contentEquals(text) }.takeIf { it >= 0 }

    /** What we accept: empty text, or a listed emoji. */
    fun accepts(text: ByteArray): Boolean = text.isEmpty() || place(text) != null

    /** What we can send. */
    fun sendable(text: String): Boolean = place(text.toByteArray(Charsets.UTF_8)) != null

}
