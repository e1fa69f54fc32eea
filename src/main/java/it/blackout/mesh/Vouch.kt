package it.blackout.mesh

import java.text.Normalizer
import java.util.Locale

/**
 * What one node says about ANOTHER node's status — a vouch by name.
 *
 * A node can otherwise only speak for itself (a CheckIn marker). A Vouch lets someone speak
 * for another person: "<name> is safe" or "<name> needs help".
 *
 * It travels the mesh as plain text on the same channel as everything else, so it needs no
 * new transport. It is a testimony, not a proof: there is no signature to check.
 */
data class Vouch(
    /** Display name of who it's about. */
    val subject: String,
    val status: CheckIn,
    val needs: Set<Need> = emptySet(),
    /** People with `subject`; shown only when in 1..99. */
    val people: Int? = null,
    /** Where they were last seen; shown only when valid. */
    val spot: Spot? = null,
) {
    /**
     * The exact String that goes on the wire.
     */
    val text: String get() {
        // cleanName turns '·' into a space, so a name can never hold the " · " separator that of()
        // cuts at. A name that cleans to nothing goes out as "Someone".
        val who = cleanName(subject).ifEmpty { "Someone" }
        var out = PREFIX + who + if (status == CheckIn.SAFE) SAFE else HELP
        // Needs only ever ride along with a HELP vouch; the status alone carries status.
        if (status == CheckIn.HELP && needs.isNotEmpty()) out += ": ${Need.text(needs)}"
        // People = 3 appends " · 👥 3"; 0 or 100 adds nothing.
        if (people != null && people in 1..99) out += " · 👥 $people"
        // Where they were last seen.
        if (spot != null && spot.isValid()) out += " · 📍 ${spot.text}"
        return out
    }

    companion object {
        const val PREFIX = "👤 "
        // Status phrases as sent on the wire.
        private const val SAFE = " is safe"
        private const val HELP = " needs help"

        /** The longest subject we emit or accept; longer names are cut to this length. */
        const val MAX_NAME = 24

        /**
         * Parses a received mesh payload into a Vouch, or null if it isn't one.
         *
         * Strict: anything that merely STARTS with 👤 does not count — the remainder must be a
         * known status shape and a non-empty name, or we drop it.
         */
        fun of(text: String): Vouch? {
            if (!text.startsWith(PREFIX)) return null
            val body = text.substring(PREFIX.length)
            // A signal line may follow the message; it never belongs to the subject.
            val line = body.substringBefore(" · ")

            val asCheckIn: CheckIn
            val who: String
            // The SAFE phrase must end the line, so "Ann is safe · 📍 …" gives the subject "Ann".
            if (line.endsWith(SAFE)) {
                asCheckIn = CheckIn.SAFE
                who = line.dropLast(SAFE.length)
            } else {
                // The last " needs help" wins, so "Bo needs help needs help" parses with the
                // subject "Bo needs help".
                val i = line.lastIndexOf(HELP)
                if (i < 0) return null
                // Only ": <needs>" may follow. A subject containing " needs help" mid-name is
                // fine; one with anything else after it is not a vouch.
                val tail = line.substring(i + HELP.length)
                if (tail.isNotEmpty() && !tail.startsWith(": ")) return null
                asCheckIn = CheckIn.HELP
                who = line.substring(0, i)
                // The HELP branch returns here because its needs come from the tail. People and
                // spot are read from the whole text, including the part after " · ".
                return Vouch(
                    subject = cleanName(who).ifEmpty { return null },
                    status = asCheckIn,
                    needs = Need.parse(tail.removePrefix(": ")),
                    people = CheckIn.peopleIn(text),
                    spot = Spot.last(text),
                )
            }
            // The return inside ifEmpty exits of() with null, so a blank or all-separator name is
            // dropped. A SAFE vouch never carries needs.
            return Vouch(
                subject = cleanName(who).ifEmpty { return null },
                status = asCheckIn,
                people = CheckIn.peopleIn(text),
                spot = Spot.last(text),
            )
        }

        /**
         * The identity of a name — how two vouches about the same person find each other.
         *
         * Unicode is normalised (NFKC) and lowercased, invisible characters are removed and
         * runs of space-like characters become a single space.
         */
        fun key(name: String): String = plain(nfkc(name).lowercase(Locale.ROOT))

        /** The name as shown — normalised like [key], but not lowercased. */
        fun shown(name: String): String = plain(nfkc(name))

        /** Replaces '·' with a space, collapses whitespace and caps the result at [MAX_NAME]
         *  chars. */
        internal fun cleanName(s: String): String {
            // This also trims both ends, so "  Ann ·  Bo " becomes "Ann Bo". Output of this
            // function passes through it again unchanged.
            val clean = words(s.replace('·', ' '))
            if (clean.length <= MAX_NAME) return clean
            // MAX_NAME counts UTF-16 chars, not codepoints, so an emoji costs two and a pair can
            // split at the 24th char. A 30-letter name keeps its first 24, and trim drops a space
            // left at the cut.
            val cut = clean.take(MAX_NAME)
            // Never end on a lone high surrogate.
            return (if (cut.last().isHighSurrogate()) cut.dropLast(1) else cut).trim()
        }

        /** NFKC-normalises, skipping pure ASCII strings, which it would leave unchanged. */
        private fun nfkc(s: String): String =
            if (s.none { it.code >= 0x80 })
                s else Normalizer.normalize(s, Normalizer.Form.NFKC)

        private fun plain(low: String): String {
            // Invisible codepoints are deleted; space-likes survive as single word breaks.
            val kept = StringBuilder(low.length)
            var i = 0
            while (i < low.length) {
                val cp = low.codePointAt(i); i += Character.charCount(cp)
                if (!drawsNothing(cp)) kept.appendCodePoint(cp)
            }
            // Deleting a joiner or selector can leave characters that now compose, so NFKC runs
            // again after the filter. For example, "e", U+034F, U+0301 becomes "é".
            val s = nfkc(kept.toString())
            val out = StringBuilder(s.length)
            var gap = false
            i = 0
            while (i < s.length) {
                val cp = s.codePointAt(i); i += Character.charCount(cp)
                // A gap is only recorded after a visible codepoint and only written before the
                // next one. Leading and trailing space-likes vanish, and a run becomes one ' '.
                if (isSpace(cp)) { if (out.isNotEmpty()) gap = true; continue }
                if (gap) out.append(' ')
                gap = false
                out.appendCodePoint(cp)
            }
            return out.toString()
        }

        /** Collapses whitespace to single spaces and trims — a name has no need for more. */
        private fun words(s: String): String {
            val sb = StringBuilder()
            var gap = false
            for (c in s) {
                if (c.isWhitespace()) { if (sb.isNotEmpty()) gap = true; continue }
                if (gap) sb.append(' ')
                gap = false
                sb.append(c)
            }
            return sb.toString()
        }

        /** Space-like codepoints, including ones that only draw as blank. */
        private fun isSpace(c: Int): Boolean = when (c) {
            // U+2800 counts as a space here, though Char.isWhitespace in words() does not treat it
            // as one.
            0x9, 0xA, 0xB, 0xC, 0xD, 0x20, 0x85, 0xA0, 0x1680 -> true
            in 0x2000..0x200A, 0x2028, 0x2029, 0x202F, 0x205F, 0x2800, 0x3000 -> true
            else -> false
        }

        /**
         * Invisible characters that carry no meaning: controls, format marks, fillers and
         * selectors. Space-likes are excluded; they count as word breaks instead.
         */
        private fun drawsNothing(c: Int): Boolean {
            // Tab, line breaks and U+0085 are controls, but they stay as word breaks because this
            // check runs first.
            if (isSpace(c)) return false
            // C0 controls, DEL and C1 controls.
            if (c < 0x20 || c in 0x7F..0x9F) return true
            return c == 0x00AD ||                    // soft hyphen
                c == 0x034F ||                       // combining grapheme joiner
                c == 0x061C ||                       // arabic letter mark
                c in 0x115F..0x1160 ||               // hangul fillers
                c in 0x17B4..0x17B5 ||               // khmer inherent vowels
                c in 0x180B..0x180F ||               // mongolian variation selectors
                c in 0x200B..0x200F ||               // zero widths + bidi marks
                c in 0x202A..0x202E ||               // embeddings and overrides — this one
                                                     // reverses how the rest of the line reads
                c in 0x2060..0x206F ||               // word joiner family
                c == 0x3164 ||                       // hangul filler
                c in 0xFE00..0xFE0F ||               // variation selectors
                c == 0xFEFF ||                       // byte order mark
                c == 0xFFA0 ||                       // halfwidth hangul filler
                c in 0xFFF0..0xFFFB ||               // specials block
                c in 0x1BCA0..0x1BCA3 ||             // shorthand format controls
                // musical symbol formatting controls
                c in 0x1D173..0x1D17A ||
                c in 0xE0000..0xE0FFF                // plane 14 — tags and variation selectors
        }
    }
}
