package it.blackout.mesh

import java.text.Normalizer

/**
 * Masks curse words in received text, before they're shown.
 *
 * It only ever REDACTS (bullets) a token that is an offensive word (or a recognisable
 * inflection/elongation: word boundaries, `*` wildcard = any ending, leetspeak).
 * Everything else passes through unchanged.
 */
object WordFilter {

    // Offensive words (English, Italian), space-separated. A trailing `*` means "any ending".
    // Compound words are listed explicitly.
    const val LIST =
        "fuck* motherfuck* shit* bitch* bastard* asshole* cunt* dickhead* wanker* twat* " +
        "whore* slut* porn* blowjob* dildo* cumshot* " +
        "nigger* nigga* faggot* kike* spic spics wetback* tranny trannies gook gooks retard retards retarded paki pakis " +
        "cazz* minchi* vaffanculo* fanculo* stronz* coglion* puttana puttane puttaniere troia troie frocio froci ricchion* " +
        "culatton* " +
        "porcodio dioporco porcamadonna"

    private val words = LIST.split(' ')
    private val exact = words.filter { !it.endsWith('*') }.toSet()
    /**
     * "fuck*" becomes the prefix "fuck", matching "fucking"; entries without `*` must match whole.
     */
    private val prefixes = words.filter { it.endsWith('*') }.map { it.dropLast(1) }

    /**
     * Applied after lowercasing, so "$H1T" becomes "shit".
     */
    private val leet = mapOf('0' to 'o', '1' to 'i', '3' to 'e', '4' to 'a', '5' to 's', '7' to 't', '@' to 'a', '$' to 's')
    private val MARKS = Regex("\\p{Mn}+")        // combining marks left after NFD (é→e)
    private val STRETCHED = Regex("(.)\\1\\1")   // any char repeated 3 times in a row: "fuuuuck", "shiiiit"
    private val RUNS = Regex("(.)\\1{2,}")       // runs of 3+ of the same char
    /**
     * '@' and '$' count as token characters so leetspeak such as "$h1t" stays one token.
     */
    private fun inToken(c: Char) =
        c.isLetterOrDigit() || c == '@' || c == '$' || Character.getType(c) == Character.NON_SPACING_MARK.toInt() // combining marks

    /**
     * NFD splits "è" into "e" plus a mark, which is then dropped.
     */
    private fun fold(s: String): String = Normalizer.normalize(s, Normalizer.Form.NFD).replace(MARKS, "")

    private fun listed(k: String): Boolean = k in exact || prefixes.any { k.startsWith(it) }

    /**
     * True if [token] is an offensive word — matched whole (exact or with a `*` ending),
     * after dropping accents, lowercasing, decoding leetspeak and keeping only a–z.
     * Stretched forms ("fuuuuck") are tried with their runs shortened, only on a miss.
     */
    fun offensive(token: String): Boolean {
        val k = fold(token).lowercase()
            .map { leet[it] ?: it }.filter { it in 'a'..'z' }.joinToString("")
        if (k.isEmpty()) return false
        if (listed(k)) return true
        if (!STRETCHED.containsMatchIn(k)) return false
        // Try the runs cut to two letters, then to one.
        return listed(RUNS.replace(k, "$1$1")) || listed(RUNS.replace(k, "$1"))
    }

    /** Masks offensive tokens in [text] with one bullet per letter; leaves everything else intact. */
    fun clean(text: String): String {
        val out = StringBuilder()
        var i = 0
        while (i < text.length) {
            // Spaces and punctuation are copied unchanged and split tokens.
            if (!inToken(text[i])) { out.append(text[i]); i++; continue }
            var j = i
            while (j < text.length && inToken(text[j])) j++
            val token = text.substring(i, j)
            // Tokens with no letter are never masked. Bullets follow the folded length, so a
            // combining mark adds none.
            if (token.any { it.isLetter() } && offensive(token)) out.append("•".repeat(fold(token).length))
            else out.append(token)
            i = j
        }
        return out.toString()
    }
}
