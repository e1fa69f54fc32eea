package it.blackout.mesh

/** The leave book: records of members who left, and the removals that took them out. */
class LeaveBook {
    /** A member's leave: its stamp [ts], its [epoch], and when it was [taken]. */
    data class Record(val member: String, val ts: Long, val epoch: Long, val taken: Long)
    /**
     * Keys are plain ids without "web-", the same as each record's member.
     */
    val records = HashMap<String, Record>() // member -> record

    /** Removal id -> the record of the member it removed. */
    val removals = HashMap<String, Record>()

    fun isEmpty() = records.isEmpty() && removals.isEmpty()

    /** One id, one spelling (the "web-" prefix can't split a member into two). */
    private fun plain(id: String) = id.removePrefix("web-")

    /** Record a member's leave. First writer wins. false = already recorded. */
    fun take(member: String, ts: Long, epoch: Long, now: Long): Boolean {
        val id = plain(member)
        /**
         * A later leave for the same member never replaces its stamp or epoch.
         */
        if (records.containsKey(id)) return false
        records[id] = Record(id, ts, epoch, now)
        return true
    }

    /** The member's record (null = none). */
    fun record(member: String) = records[plain(member)]

    /** The member has a record, either directly or behind a removal. */
    fun left(member: String): Boolean {
        val id = plain(member)
        return records.containsKey(id) || removals.values.any { it.member == id }
    }

    /** Is a stamp [ts] STRICTLY newer than a record we hold for this member? */
    fun hides(member: String, ts: Long): Boolean {
        val id = plain(member)
        // An equal stamp is not hidden. "== true" turns a missing record into false.
        return records[id]?.let { ts > it.ts } == true ||
                removals.values.any { it.member == id && ts > it.ts }
    }

    /** Drop records of members no longer current, and of current ones taken a week or more ago. A
     *  dropped member that is not current moves to [removals] under the id [removal] gives it.
     *  Removals not in [held] go. true only if the saved form changed. */
    fun sweep(inCurrent: (String) -> Boolean, removal: (String) -> String?, held: Set<String>, now: Long): Boolean {
        val before = saved
        // Iterates over a snapshot because entries are removed inside the loop.
        for ((m, r) in records.entries.toList()) {
            // 604_800_000 ms is 7 × 24 × 3600 × 1000. If taken = 0, the record is kept at now =
            // 604_799_999 and dropped at 604_800_000.
            if (inCurrent(m) && now - r.taken < 604_800_000L) continue // younger than a week
            records.remove(m)
            // If removal returns null, the record is dropped with no removal kept.
            if (!inCurrent(m)) removal(m)?.let { removals[it] = r }
        }
        // This also applies to removals added just above.
        removals.keys.retainAll(held)
        // Both sides are sorted lines, so HashMap order cannot show up as a change.
        return saved != before
    }

    /** [records ++ removals] as saved lines (records, then removals, each sorted). */
    val saved: List<String>
        get() = records.values.sortedBy { it.member }
            .map { "r ${it.member} ${it.ts} ${it.epoch} ${it.taken}" } +
        removals.entries.sortedBy { it.key }
            .map { "x ${it.key} ${it.value.member} ${it.value.ts} ${it.value.epoch} ${it.value.taken}" }

    /**
     * Round trip through the saved lines, so the copy shares no maps with this book.
     */
    fun copy() = parse(saved)

    /**
     * Equality follows the saved lines, so insertion order does not matter.
     */
    override fun equals(other: Any?) = other is LeaveBook && other.saved == saved
    override fun hashCode() = saved.hashCode()

    companion object {
        fun parse(saved: List<String>): LeaveBook {
            val book = LeaveBook()
            for (line in saved) {
                val f = line.split(' ')
                when {
                    // Fields are split on single spaces, so an id with a space, a wrong field
                    // count or a non-numeric field drops the line silently.
                    f.size == 5 && f[0] == "r" ->
                        f[2].toLongOrNull()?.let { ts ->
                            f[3].toLongOrNull()?.let { epoch ->
                                f[4].toLongOrNull()?.let {
                                    // Unlike take(), a repeated member line replaces the earlier
                                    // one.
                                    book.records[f[1]] = Record(f[1], ts, epoch, it)
                                }
                            }
                        }
                    f.size == 6 && f[0] == "x" ->
                        f[3].toLongOrNull()?.let { ts ->
                            f[4].toLongOrNull()?.let { epoch ->
                                f[5].toLongOrNull()?.let { taken ->
                                    book.removals[f[1]] = Record(f[2], ts, epoch, taken)
                                }
                            }
                        }
                }
            }
            return book
        }
    }
}
