package it.blackout.mesh

/**
 * The subject bylines of received reports, matched back to their packet by packet key.
 *
 * Two bounds apply: at most [max] packets are kept (the eldest is evicted first, and the
 * per-id counter follows the eviction), and at most [PER_PACKET] bylines are kept per packet;
 * later ones are dropped. A byline is only verified when asked for through [of].
 * All access is synchronized.
 */
class ReportSubjects(private val max: Int = MAX) {

    private class Seen(val relay: String, val s: Nostr.Subject) {
        /** True once [of] verified this byline's signature, so it is never checked again. */
        var checked = false
    }

    /**
     * Per packet key, the bylines in arrival order, at most one per relay; a byline repeating
     * an already kept event id, pubkey and signature is dropped.
     */
    private val byPacket = object : LinkedHashMap<String, ArrayList<Seen>>() {
        // Runs after each insert. Order is by insertion, so the first-added packet is evicted
        // first. Its id counter drops before removal.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ArrayList<Seen>>?) =
            if (size > max) { eldest?.let { gone(it.key) }; true } else false
    }

    /** Per packet id, the number of [byPacket] entries holding it. */
    private val ids = HashMap<String, Int>()

    private fun gone(key: String) {
        // The id is the key up to the first ':', or the whole key if it has none.
        val id = key.substringBefore(':')
        // An id with no count is treated as 1, so it is simply removed.
        val n = (ids[id] ?: 1) - 1
        if (n > 0) ids[id] = n else ids.remove(id)
    }

    @Synchronized
    fun note(relay: String, r: Nostr.Received) {
        val s = r.subject ?: return
        val k = MeshRouter.key(r.packet)
        // The id counter rises only when a new packet key is added, not for each byline.
        val refs = byPacket.getOrPut(k) { ArrayList<Seen>().also { ids[r.packet.id] = (ids[r.packet.id] ?: 0) + 1 } }
        if (refs.size >= PER_PACKET) return
        // A second byline from the same relay is dropped, even if it differs.
        if (refs.none { it.relay == relay || (it.s.eventId == s.eventId && it.s.pubkey == s.pubkey && it.s.sig == s.sig) }) refs.add(Seen(relay, s))
    }

    /** True if a byline for this packet id was noted, no matter what subject. */
    @Synchronized
    fun knows(packetId: String): Boolean = ids.containsKey(packetId)

    /**
     * The first byline of this packet whose signature verifies; each byline is verified at most
     * once ([Seen.checked]). Bylines that fail are dropped, and once none remain the packet is
     * forgotten.
     */
    @Synchronized
    fun of(packetKey: String): Nostr.Subject? {
        val refs = byPacket[packetKey] ?: return null
        while (refs.isNotEmpty()) {
            val c = refs[0]
            if (c.checked || Nostr.signed(c.s)) { c.checked = true; return c.s }
            refs.removeAt(0)
        }
        // Explicit removal skips removeEldestEntry, so the counter is lowered here by hand.
        byPacket.remove(packetKey); gone(packetKey)
        return null
    }

    /** How many packets still hold at least one byline. */
    @Synchronized
    fun size(): Int = byPacket.size

    companion object {
        const val MAX = 2000
        /** Bylines kept per packet. */
        const val PER_PACKET = 8
    }
}
