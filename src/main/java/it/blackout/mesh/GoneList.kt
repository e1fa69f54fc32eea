package it.blackout.mesh

/**
 * Tombstoned message keys with their timestamps and groups, capped in size and aged out.
 */
class GoneList(private val cap: Int = CAP) {
    class Entry(val key: String, val ts: Long, val group: String)

    private val map = HashMap<String, Entry>()

    val size get() = map.size
    fun contains(key: String) = map.containsKey(key)
    /**
     * A copy, so callers can hold it while this map changes.
     */
    fun keys(): Set<String> = HashSet(map.keys)
    fun entries(): List<Entry> = map.values.sortedBy { it.ts }

    /**
     * Merge an incoming snapshot. Past the cap, the oldest go.
     * @return keys that fell off the end
     */
    fun add(new: Collection<Entry>): List<String> {
        for (e in new) map[e.key] = e
        // An incoming entry replaces any with the same key before trimming, so a newly added entry
        // with the oldest ts can be dropped and returned at once.
        if (map.size <= cap) return emptyList()
        val keys = map.values.sortedBy { it.ts }.take(map.size - cap).map { it.key }
        keys.forEach { map.remove(it) }
        return keys
    }

    /** Drop tombstones older than [AGE_MS]. */
    fun expire(now: Long): List<String> {
        // Strictly older only: an entry exactly AGE_MS old stays.
        val keys = map.values.filter { it.ts < now - AGE_MS }.map { it.key }
        keys.forEach { map.remove(it) }
        return keys
    }

    /**
     * Drop every tombstone of a group.
     * @return keys that left
     */
    fun forgetGroup(group: String): List<String> {
        val keys = map.values.filter { it.group == group }.map { it.key }
        keys.forEach { map.remove(it) }
        return keys
    }

    /**
     * What a tombstone does to a packet carrying that key: unknown keys are read,
     * known ones are passed on if [opens] says so, otherwise carried.
     */
    fun arrival(key: String, opens: () -> Boolean): Arrival =
        if (key !in map) Arrival.READ
        else if (opens()) Arrival.PASS_ON
        else Arrival.CARRY

    enum class Arrival { READ, CARRY, PASS_ON }

    companion object {
        const val CAP = 5000

        /** One week. */
        const val AGE_MS = 7L * 24 * 60 * 60 * 1000
    }
}
