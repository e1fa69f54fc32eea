package it.blackout.desktop

/**
 * The addresses at which other devices were last heard, and which of them
 * to dial. At most [max] devices are kept, one address each.
 *
 * @param linkedAt whether a link to the node already exists at the given host
 */
internal class FoundDevices(
    private val me: String,
    private val max: Int,
    private val linkedAt: (String, String) -> Boolean
) {
    private val at = HashMap<String, Pair<String, Int>>()
    private val dialed = HashMap<String, Long>()

    /** Only the lower node dials, so two devices dial each other once. */
    fun wanted(node: String): Boolean = node != me && me < node

    /** Records that [node] was heard at [host]:[port] and returns the address
     *  to dial. Null when the node is not wanted, the table is full, the node
     *  is already linked at the kept address or at this one, or it moved to a
     *  new address less than [DIAL_MS] after it was last dialed. */
    fun heard(node: String, host: String, port: Int, now: Long): Pair<String, Int>? {
        // A node already kept is still updated when the table is full; only a new node is refused
        // then.
        if (!wanted(node) || (at.size >= max && node !in at)) return null
        val kept = at[node]
        if (kept != null && kept.first != host) {
            if (linkedAt(node, kept.first)) return null
            // A node never dialed counts as dialed at 0. Dialed at 10_000: heard at a new host at
            // 14_999 gives null, at 15_000 it is dialed. A new port on the same host skips this
            // wait.
            if (now - (dialed[node] ?: 0L) < DIAL_MS) return null
        }
        // The new address is kept before dialing, so dial checks for a link at the new host.
        at[node] = host to port
        return dial(node, now)
    }

    /** Forgets the node's address and when it was last dialed. */
    fun gone(node: String) {
        at.remove(node)
        dialed.remove(node)
    }

    /** Addresses of every kept node that is not linked, in random order,
     *  each marked as dialed now. */
    fun unlinked(now: Long): List<Pair<String, Int>> =
        at.keys.shuffled().mapNotNull { dial(it, now) }

    fun clear() {
        at.clear()
        dialed.clear()
    }

    private fun dial(node: String, now: Long): Pair<String, Int>? {
        val address = at[node] ?: return null
        if (linkedAt(node, address.first)) return null
        // Marked only when an address is returned, so a linked node keeps its older dial time.
        dialed[node] = now
        return address
    }

    companion object {
        /** Least time after a dial before a node heard at a new address is
         *  dialed there. */
        const val DIAL_MS = 5_000L
    }
}
