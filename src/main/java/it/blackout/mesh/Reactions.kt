package it.blackout.mesh

/**
 * What the peers in one room have reacted to which of its messages.
 *
 * Entries are kept by name; equality compares those entries.
 */
class Reactions {

    private val entries = HashMap<String, Entry>()

    private fun place(group: String, target: String) = "$group|$target"

    /**
     * One peer's reaction to one message.
     *
     * [ts] and [id] decide which of a peer's reactions to one message is the latest; on equal
     * stamps the greater id wins.
     */
    class Entry(val group: String, val target: String, sender: String, val text: String, val ts: Long, val id: String) {

        /** The sender, with any "web-" prefix removed. */
        val sender: String = sender.removePrefix("web-")

        /**
         * A strictly later ts wins. On equal ts the ids compare as strings, so "b" beats "a". An
         * entry never beats one with the same ts and id.
         */
        internal infix fun beats(o: Entry) = ts > o.ts || (ts == o.ts && id > o.id)
        /**
         * Compares the stripped sender, so otherwise matching entries from "web-x" and "x" are
         * equal.
         */
        override fun equals(other: Any?) = other is Entry &&
            other.group == group && other.target == target && other.sender == sender &&
            other.text == text && other.ts == ts && other.id == id
        override fun hashCode() = listOf(group, target, sender, text, ts, id).hashCode()
    }

    /** One emoji with how many reacted with it, and whether we did. */
    data class Chip(val text: String, val count: Int, val mine: Boolean)

    /**
     * A repeated name is ignored even when its entry differs. A rejected entry is not recorded, so
     * the same name can still be added later.
     */
    fun add(name: String, e: Entry) {
        // A name once spoken for keeps the first we heard.
        if (name in entries) return
        // Only empty text or a listed emoji is kept.
        if (!ReactionList.accepts(e.text.toByteArray())) return
        entries[name] = e
        /**
         * targets must list exactly the names held in entries, and forget removes from both.
         */
        targets.getOrPut(place(e.group, e.target)) { HashSet() }.add(name)
    }

    /** Drops the named entries, and any place left without entries. */
    fun forget(names: Iterable<String>) {
        for (name in names) {
            val e = entries.remove(name) ?: continue
            val p = place(e.group, e.target)
            targets[p]?.let {
                it.remove(name)
                // No empty set is left behind in targets.
                if (it.isEmpty()) targets.remove(p)
            }
        }
    }

    val count: Int get() = entries.size

    /**
     * The latest entry of each sender on one message, skipping senders that [hidden] rejects.
     */
    fun current(group: String, target: String, hidden: (String) -> Boolean = { false }): Map<String, Entry> {
        val out = HashMap<String, Entry>()
        for (name in targets[place(group, target)] ?: emptySet()) {
            val e = entries[name] ?: continue
            if (hidden(e.sender)) continue
            val had = out[e.sender]
            // An entry with empty text can be a sender's latest, replacing an earlier emoji.
            if (had == null || e beats had) out[e.sender] = e
        }
        return out
    }

    /** Our own current entry on one message, if any. */
    fun mine(group: String, target: String, me: String): Entry? = current(group, target)[me]

    /** How many reacted with each listed emoji, and whether [me] is among them. Only listed emoji
     * with at least one reaction are returned. */
    fun chips(group: String, target: String, me: String, hidden: (String) -> Boolean = { false }): List<Chip> {
        val n = IntArray(ReactionList.listed.size)
        val mine = BooleanArray(ReactionList.listed.size)
        for (e in current(group, target, hidden).values) {
            // Empty text has no place in the list, so that sender counts towards no chip.
            val i = ReactionList.place(e.text.toByteArray()) ?: continue
            n[i]++
            if (e.sender == me) mine[i] = true
        }
        // Chips follow the order of listed, not their counts.
        return n.indices.filter { n[it] > 0 }.map { Chip(ReactionList.listed[it], n[it], mine[it]) }
    }

    /**
     * targets is left out because it is derived from entries.
     */
    override fun equals(other: Any?) = other is Reactions && other.entries == entries
    override fun hashCode() = entries.hashCode()

    /** Entry names per "group|target" place. */
    private val targets = HashMap<String, HashSet<String>>()
}
