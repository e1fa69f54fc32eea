/*
 * Maps needs to lowercase words for text and back.
 */
package it.blackout.mesh

/** What someone says they need. */
enum class Need(val word: String, val label: String) {
    INJURED("injured", "Injured"),
    TRAPPED("trapped", "Trapped"),
    WATER("water", "Need water"),
    FOOD("food", "Need food"),
    MEDICINE("medicine", "Need medicine"),
    SHELTER("shelter", "Need shelter");

    companion object {
        /**
         * Words follow declaration order, not set order.
         */
        fun text(needs: Set<Need>) =
            entries.filter { it in needs }.joinToString(", ") { it.word }

        /**
         * Matching ignores case and surrounding spaces and drops unknown words, so "Water, foo"
         * gives {WATER}.
         */
        fun parse(list: String) =
            list.split(",").mapNotNull { w -> entries.find { it.word.equals(w.trim(), true) } }.toSet()
    }
}
