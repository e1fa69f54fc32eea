package it.blackout.mesh

/**
 * Pure functions that shape the text given to the model.
 */
object AiContext {

    /** Token room shared by the situation and the history. */
    const val ROOM_TOKENS = 2722

    /** Most bytes of the situation report. */
    const val MAX_SITUATION_BYTES = 2000

    /** Most bytes of the catch-up. */
    const val MAX_CATCH_UP_BYTES = 1500

    /** Most characters of history, counted at four characters per token. */
    const val MAX_HISTORY_CHARS = 4000

    /** Most turns of history. */
    const val MAX_TURNS = 12

    /**
     * Characters of history left once [bytes] are taken from [ROOM_TOKENS],
     * at four characters each, within 0..[MAX_HISTORY_CHARS].
     */
    fun historyChars(bytes: Int) =
        (4L * (ROOM_TOKENS - bytes)).coerceIn(0L, MAX_HISTORY_CHARS.toLong()).toInt()

    /**
     * Collapses whitespace into single spaces (dropping leading and trailing runs),
     * swaps angle brackets for look-alikes and cuts the result to [max] units.
     */
    fun field(s: String, max: Int = 40): String {
        val sb = StringBuilder()
        var space = false
        for (c in s) {
            if (c.isWhitespace()) {
                // Space is set only after some text exists, so leading whitespace is dropped;
                // trailing whitespace sets it, but nothing follows to emit it.
                space = sb.isNotEmpty()
                continue
            }

            // A whole whitespace run becomes one space, written only when the next visible
            // character arrives.
            if (space) sb.append(' ')
            space = false

            sb.append(
                when (c) {
                    // Replaced with look-alikes, not deleted: the text stays readable
                    // but cannot open or close a tag.
                    '<' -> '\u2039'
                    '>' -> '\u203A'
                    else -> c
                }
            )
        }

        return Cut.units(sb.toString(), max)
    }

    /**
     * The longest prefix of [s] that fits in [maxBytes] UTF-8 bytes, without
     * splitting a code point.
     */
    fun head(s: String, maxBytes: Int): String {
        var n = 0
        var i = 0

        while (i < s.length) {
            val cp = s.codePointAt(i)
            n += utf8(cp)

            // The code point that overflows is not taken. For example, "aé" with maxBytes 2 counts
            // 1 + 2 = 3 bytes and gives "a".
            if (n > maxBytes) break
            i += Character.charCount(cp)
        }

        return s.substring(0, i)
    }

    /**
     * The longest suffix of [s] that fits in [maxBytes] UTF-8 bytes, without
     * splitting a code point.
     */
    fun tail(s: String, maxBytes: Int): String {
        var n = 0
        var i = s.length

        while (i > 0) {
            // A surrogate pair is read as one 4-byte code point, and the index moves back two
            // chars.
            val cp = s.codePointBefore(i)
            n += utf8(cp)

            if (n > maxBytes) break
            i -= Character.charCount(cp)
        }

        return s.substring(i)
    }

    private fun utf8(codePoint: Int) = when {
        codePoint < 0x80    -> 1
        codePoint < 0x800   -> 2
        codePoint < 0x10000 -> 3
        else                -> 4
    }

    /**
     * One line on the check-in of [p]; [ago] formats its timestamp.
     */
    fun status(p: Person, ago: (Long) -> String): String {
        val c = p.checkIn ?: return "has not checked in"
        val how = p.reportedBy?.let { "reported by ${field(it)}" } ?: "checked in"
        // Any check-in other than SAFE reads as NEEDS HELP.
        return "${if (c == CheckIn.SAFE) "safe" else "NEEDS HELP"} ($how ${ago(p.checkInTs)})"
    }

    /**
     * Keeps the newest whole turns that fit [maxChars] and [maxTurns], then drops
     * turns from the front until one is a question.
     */
    fun <T> fit(
        turns: List<T>,
        text: (T) -> String,
        isQuestion: (T) -> Boolean,
        maxChars: Int = AiContext.MAX_HISTORY_CHARS,
        maxTurns: Int = AiContext.MAX_TURNS,
    ): List<T> {
        val out = ArrayDeque<T>()
        var total = 0

        for (t in turns.asReversed()) {
            // Counts UTF-16 chars, not bytes or tokens.
            val n = text(t).length
            // Stops at the first turn that does not fit, so older turns are never added past a gap
            // and the kept history stays contiguous.
            if (out.size >= maxTurns || total + n > maxChars) break
            out.addFirst(t)
            total += n
        }

        // This can empty the list when no kept turn is a question.
        while (out.isNotEmpty() && !isQuestion(out.first())) out.removeFirst()
        return out.toList()
    }
}
