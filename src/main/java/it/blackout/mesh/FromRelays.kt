package it.blackout.mesh

/**
 * Keys of relayed packets and their timestamps, persisted as comma-separated key=ts pairs.
 * Past [max] entries the oldest timestamps are dropped.
 */
class FromRelays(saved: String = "", private val max: Int = MAX) {
    private val at = HashMap<String, Long>()

    @Volatile
    var changed = false
        private set

    init {
        for (e in saved.split(',')) {
            val i = e.lastIndexOf('=')
            // Skips entries with no '=' or an empty key; lastIndexOf lets a key itself contain
            // '='.
            if (i <= 0) continue
            val l = e.substring(i + 1).toLongOrNull() ?: continue
            at[e.substring(0, i)] = l
        }
        trim()
    }

    @Synchronized fun add(p: Packet) {
        val k = MeshRouter.key(p)
        if (at.containsKey(k)) return
        at[k] = p.ts; trim()
        // Adding at capacity can evict the entry just inserted; only mark dirty if it survived.
        if (at.containsKey(k)) changed = true
    }

    @Synchronized fun contains(key: String) = at.containsKey(key)
    @Synchronized fun size() = at.size

    @Synchronized fun save(): String {
        // Cleared under the same lock as add, so a later add marks it dirty again.
        changed = false
        return at.entries.joinToString(",") { "${it.key}=${it.value}" }
    }

    private fun trim() {
        // One full scan per removal; among equal timestamps the first one iterated goes.
        while (at.size > max) at.remove(at.minByOrNull { it.value }!!.key)
    }

    companion object {
        const val MAX = 1000
        const val PREF = "fromRelays"
    }
}
