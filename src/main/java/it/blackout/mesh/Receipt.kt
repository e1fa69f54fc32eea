package it.blackout.mesh

/**
 * Receipt ids are 16 lowercase hex digits. One recognised form here keeps the text that
 * carries the ids, and the phone and the watch, talking about the same messages.
 */
object Receipt {
    /** How many ids one message may name. */
    const val MAX_IDS = 200

    /** The receipt "text" form: ids separated by spaces. [ids] reads it back. */
    fun text(ids: List<String>): String = ids.joinToString(" ")

    private fun isId(t: String) = t.length == 16 && t.all { it in '0'..'9' || it in 'a'..'f' }

    /** The ids carried in a message's text, at most [MAX_IDS]. Whatever else rides along
     *  is ignored. */
    fun ids(text: String): List<String> =
        text.splitToSequence(' ').filter(::isId).take(MAX_IDS).toList()

    /** A long backlog goes back as several messages of at most [MAX_IDS] ids each. */
    fun batches(ids: List<String>): List<List<String>> = ids.chunked(MAX_IDS)

    /**
     * An id with the note that may follow it on the same line. Pairing is positional: a note
     * is the token right after an id. A token no note recognises is skipped
     * ([Journey.Note.parse]).
     */
    data class Entry(val id: String, val note: Journey.Note? = null)

    /** The ids in a line, at most [MAX_IDS], each with the note that follows it, if any. */
    fun entries(text: String): List<Entry> {
        val out = mutableListOf<Entry>()
        var afterId = false
        for (t in text.splitToSequence(' ')) {
            // Empty tokens from doubled spaces are skipped without clearing afterId, so an id and
            // its note still pair across them.
            if (t.isEmpty()) continue
            if (!isId(t)) {
                // Any non-id token ends the pairing, so only the first token after an id can
                // become its note.
                if (afterId) Journey.Note.parse(t)?.let { out[out.size - 1] = out[out.size - 1].copy(note = it) }
                afterId = false
                continue
            }
            // The cap is checked only when another id arrives, so a note following the last kept
            // id still attaches.
            if (out.size == MAX_IDS) break
            out += Entry(t)
            afterId = true
        }
        return out
    }

    /** A line of [entries]. A [highRisk] channel carries no notes. */
    fun text(entries: List<Entry>, highRisk: Boolean): String =
        entries.joinToString(" ") { e -> if (highRisk) e.id else e.note?.let { "${e.id} ${it.token}" } ?: e.id }

    /** [entries], [MAX_IDS] at a time — a long backlog goes back as several messages. */
    fun batchesOf(entries: List<Entry>): List<List<Entry>> = entries.chunked(MAX_IDS)
}
