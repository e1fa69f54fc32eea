package it.blackout.mesh

/**
 * Per-relay, per-mailbox timestamps stored as a flat `key=value` list. Each key is
 * `relay|mailbox` (mailbox as four hex digits), and an owed interval adds `|from` and `|until`
 * entries under the same key. The map keeps insertion order, so the oldest entries are evicted
 * first once it grows past [MAX].
 */
class RelaySince(saved: String = "") {
    /**
     * Insertion order is the eviction order, so an entry's position must be refreshed by removing
     * and re-adding it.
     */
    private val at = LinkedHashMap<String, Long>()

    /** Set whenever the map changed since the last [save]. */
    @Volatile
    var changed = false
        private set

    init {
        saved.split(',').forEach { entry ->
            val i = entry.lastIndexOf('=')
            // Splits at the last '=', so keys keep any earlier '='. Entries with an empty key, no
            // '=', or a non-numeric value (including the empty saved string) are skipped.
            if (i > 0) entry.substring(i + 1).toLongOrNull()?.let { at[entry.substring(0, i)] = it }
        }
    }

    /** The stored timestamp for [relay] on [mailbox], or `null` if none is stored. */
    @Synchronized fun get(relay: String, mailbox: Int): Long? = at[key(relay, mailbox)]

    /**
     * Advances the timestamp to [t], never backwards. An advanced key moves to the end of the
     * eviction order.
     */
    @Synchronized fun advance(relay: String, mailbox: Int, t: Long) {
        val k = key(relay, mailbox)
        val old = at[k]
        if (old != null && old >= t) return
        // Re-putting an existing key keeps its old position in a LinkedHashMap; removing first
        // moves it to the end.
        at.remove(k)
        at[k] = t
        changed = true
        // Eviction can drop one half of an owed interval; owed then returns null for it.
        while (at.size > MAX) at.remove(at.keys.first())
    }

    /** The stored `(from, until)` interval for [relay] on [mailbox], if it is non-empty. */
    @Synchronized fun owed(relay: String, mailbox: Int): Pair<Long, Long>? {
        val k = key(relay, mailbox)
        val from = at[k + FROM] ?: return null
        val until = at[k + UNTIL] ?: return null
        return if (from < until) from to until else null
    }

    /** Stores an owed interval. Idempotent by exact endpoints; an empty interval clears the stored one. */
    @Synchronized fun owe(relay: String, mailbox: Int, from: Long, until: Long) {
        val k = key(relay, mailbox)
        val currentFrom = at[k + FROM]
        val currentUntil = at[k + UNTIL]
        if (currentFrom == from && currentUntil == until) return
        // Uses non-short-circuit `or` so both endpoints are always removed.
        val hadDebt = (at.remove(k + FROM) != null) or (at.remove(k + UNTIL) != null)
        if (from < until) {
            at[k + FROM] = from
            at[k + UNTIL] = until
            while (at.size > MAX) at.remove(at.keys.first())
        }
        // Clearing an interval that was never stored leaves the map unchanged, so changed stays as
        // it was.
        if (hadDebt || from < until) changed = true
    }

    /** The storable form; marks the current contents saved. */
    @Synchronized fun save(): String {
        changed = false
        return at.entries.joinToString(",") { "${it.key}=${it.value}" }
    }

    private fun key(relay: String, mailbox: Int) =
        "$relay|" + "%04x".format(mailbox and 0xffff)

    companion object {
        /** Most entries kept; the oldest are evicted beyond it. */
        const val MAX = 400
        private const val FROM = "|from"
        private const val UNTIL = "|until"
    }
}
