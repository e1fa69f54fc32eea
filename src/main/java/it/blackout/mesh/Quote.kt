package it.blackout.mesh

import java.text.BreakIterator

/**
 * What a quote shows for the message a reply points to.
 */
object Quote {
    /** Shown for a reply to a message this phone doesn't have. */
    const val MISSING = "A message this phone doesn't have"
    const val HIDDEN = "A message hidden on this phone"

    /**
     * How much of the quoted message to draw, counted in grapheme clusters so an emoji
     * is never cut in two.
     */
    const val MAX_CHARS = 120

    /**
     * This covers vertical tab, form feed, NEL and the line and paragraph separators as well as \n
     * and \r. A "\r\n" pair yields an empty piece that is skipped later.
     */
    private fun isNewline(ch: Char) =
        ch == '\n' || ch == '\r' || ch == '\u000B' || ch == '\u000C' || ch == '\u0085' ||
            ch == '\u2028' || ch == '\u2029'

    // Tab or a Unicode space separator.
    private fun isBlank(ch: Char) =
        ch == '\t' || Character.getType(ch) == Character.SPACE_SEPARATOR.toInt()

    /**
     * The first non-blank line of a message (or its photo caption), trimmed and capped
     * at MAX_CHARS clusters with an ellipsis.
     */
    fun line(m: Message): String {
        val text = if (m.photo == null) m.text else Photo.caption(m.text)
        // Split on every kind of line break.
        val sep = buildList {
            var start = 0
            for (i in text.indices)
                if (isNewline(text[i])) { add(text.substring(start, i)); start = i + 1 }
            add(text.substring(start))
        }
        // Only tabs and space separators are trimmed, so a line holding just other characters
        // still counts.
        val one = sep.map { it.trim { ch -> isBlank(ch) } }.firstOrNull { it.isNotEmpty() } ?: ""
        // A photo with no caption shows "Photo", and a text with no content shows nothing.
        if (one.isEmpty()) return if (m.photo == null) "" else "Photo"
        // The cap counts clusters.
        val brk = BreakIterator.getCharacterInstance().apply { setText(one) }
        var end = 0
        repeat(MAX_CHARS) {
            val e = brk.next()
            if (e == BreakIterator.DONE) return one
            end = e
        }
        // Text of exactly MAX_CHARS clusters comes back whole, with no ellipsis. At 121 clusters
        // the first 120 are kept and "…" is added.
        if (brk.next() == BreakIterator.DONE) return one
        return "${one.substring(0, end)}…"
    }

    /** "You" for this phone's own messages, otherwise the sender's name or "Someone". */
    fun name(m: Message, me: String): String = when {
        // The sender match is checked before the name, so this phone's own messages show "You"
        // even when they carry a name.
        m.sender == me -> "You"
        m.name.isEmpty() -> "Someone"
        else -> m.name
    }
}
