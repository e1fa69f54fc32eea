package it.blackout.mesh

/** Tipo di luogo condiviso; [raw] è il prefisso con cui inizia il testo del messaggio. */
enum class PlaceKind(val raw: String) {
    /**
     * Place.of matches texts by these prefixes, so changing one stops older messages from parsing.
     */
    WATER("\uD83D\uDCA7 Water"),
    SHELTER("\uD83C\uDFE0 Shelter"),
    CHARGING("\uD83D\uDD0C Charging"),
    MEDICAL("\uD83C\uDFE5 Medical");

    /** Il nome del tipo senza l'emoji iniziale. */
    val word: String get() = raw.substringAfter(" ")

}
