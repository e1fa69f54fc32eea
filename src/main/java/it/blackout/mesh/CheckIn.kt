package it.blackout.mesh

/**
 * One person's check-in, spelled out in writing.
 */
enum class CheckIn(val raw: String) {
    SAFE("✅ I'm safe"),
    HELP(
        "🆘 I need help",
    ),
    ;

    /**
     * The text that is written in the group: the raw state, then for HELP the
     * needs ("🆘 I need help: water, hospital"), then the declared headcount,
     * battery and spot, each only when present and in range.
     */
    fun text(
        battery: Int?,
        spot: Spot? = null,
        needs: Set<Need> = emptySet(),
        /** How many people the sender declares to be with them. */
        people: Int? = null,
    ): String {
        var t = raw
        if (this == HELP && needs.isNotEmpty()) t += ": ${Need.text(needs)}"
        // The written ranges match what peopleIn (1..99) and battery (0..100) accept when reading
        // back.
        if (people != null && people in 1..99) t += " · 👥 $people"
        if (battery != null && battery in 0..100) t += " · 🔋 $battery%"
        if (spot != null && spot.isValid()) t += " · 📍 ${spot.text}"
        return t
    }

    companion object {
        /** The check-in state a message starts with, or null for a normal message. */
        fun of(text: String): CheckIn? =
            when {
                // Only the leading emoji is checked, so any message starting with ✅ or 🆘 counts as
                // a check-in.
                text.startsWith("✅") -> SAFE
                text.startsWith("🆘") -> HELP
                else -> null
            }

        /**
         * What a HELP message says it needs. Empty when the message does not
         * say.
         */
        fun needs(text: String): Set<Need> {
            val p = "${HELP.raw}: "
            if (!text.startsWith(p)) return emptySet()
            return Need.parse(text.substring(p.length).substringBefore(" · "))
        }

        /**
         * Declared number of people, read only from check-in messages.
         */
        fun people(text: String): Int? = if (of(text) != null) peopleIn(text) else null

        /**
         * Reads the "👥 N" count from any text; the number must be followed by a
         * space or the end of the text.
         */
        internal fun peopleIn(text: String): Int? {
            // The last marker is used because text() appends the headcount after any needs.
            val idx = text.lastIndexOf("👥 ")
            if (idx < 0) return null
            // Both "👥" and "🔋" are two UTF-16 chars (a surrogate pair), so with the space the skip
            // is 3.
            val rest = text.substring(idx + 3)
            val digits = rest.takeWhile { it in '0'..'9' }
            if (digits.isEmpty() || digits.length > 2) return null
            // This rejects "👥 5x", while "👥 5 · 🔋 40%" passes.
            if (rest.length != digits.length && rest[digits.length] != ' ') return null
            return digits.toInt().takeIf { it in 1..99 }
        }

        /**
         * The battery declared in a check-in message, if present and readable.
         */
        fun battery(text: String): Int? {
            if (of(text) == null) return null
            val idx = text.lastIndexOf("🔋 ")
            if (idx < 0) return null
            val rest = text.substring(idx + 3)
            val digits = rest.takeWhile { it in '0'..'9' }
            // Three digits allow 100. "🔋 40%" gives 40, and "🔋 40" without % gives null.
            if (digits.isEmpty() || digits.length > 3) return null
            if (!rest.drop(digits.length).startsWith("%")) return null
            return digits.toInt().takeIf { it <= 100 }
        }

        /** The last spot declared in a check-in message, if the person wrote one. */
        fun spot(text: String): Spot? = if (of(text) != null) Spot.last(text) else null
    }
}
