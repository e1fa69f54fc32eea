package it.blackout.mesh

/**
 * Group-key rotation schedule. The log is a comma-separated string of `n:made:replaced`
 * entries, oldest first; `replaced` is 0 while a key is still current.
 */
object EncSchedule {

    /**
     * Seven days (604,800,000 ms); KEEP_MS is two such periods.
     */
    const val ROTATE_MS = 7L * 24 * 3600 * 1000
    const val KEEP_MS = 14L * 24 * 3600 * 1000
    const val MAX_KEYS = 8

    data class Entry(val n: Int, val made: Long, val replaced: Long = 0)

    /** The stored log; malformed entries are dropped rather than poisoning the whole log. */
    fun parse(s: String): List<Entry> = s.split(",").mapNotNull {
        val p = it.split(":")
        /**
         * An empty log splits to one empty field, so it parses to an empty list.
         */
        if (p.size != 3) null else runCatching { Entry(p[0].toInt(), p[1].toLong(), p[2].toLong()) }.getOrNull()
    }

    fun save(list: List<Entry>): String = list.joinToString(",") { "${it.n}:${it.made}:${it.replaced}" }

    /** Has the current key been carried long enough to rotate? An empty log is due at once. */
    fun due(list: List<Entry>, now: Long): Boolean =
        list.lastOrNull()?.let { now - it.made >= ROTATE_MS } ?: true

    /** Record a rotation: every key not yet retired is retired now, and a key numbered one past the highest is appended. */
    fun rotated(list: List<Entry>, now: Long): List<Entry> {
        // Uses the highest number rather than the last, so numbers keep growing; an empty log
        // starts at 0.
        val next = (list.maxOfOrNull { it.n } ?: -1) + 1
        val retired = list.map { if (it.replaced == 0L) it.copy(replaced = now) else it }
        return retired + Entry(next, now, 0)
    }

    /** Entries to forget: those past the grace window, plus any beyond the newest MAX_KEYS. */
    fun expired(list: List<Entry>, now: Long): List<Entry> {
        // Current keys have replaced 0, so age never expires them.
        val grace = list.filter { it.replaced != 0L && now - it.replaced >= KEEP_MS }
        // The newest MAX_KEYS of the remaining entries are kept.
        val overflow = (list - grace.toSet()).dropLast(MAX_KEYS)
        return grace + overflow
    }

    /** True if ts is later than the known timestamp. */
    fun isNewer(known: Long, ts: Long): Boolean = ts > known
}
