package it.blackout.mesh

/**
 * The mesh link limits: per-address quota, waiting room, dial budget and the
 * check for local addresses.
 */
object LinkLimits {
    const val PER_ADDRESS = 8

    const val WAITING = 16
    const val WAITING_PER_ADDRESS = 4

    const val DIALS = 8

    const val FOUND = 256

    const val ROTATE_MS = 30_000L

    /**
     * Negative so they can never be mistaken for an index into held.
     */
    const val ROOM = -1
    const val FULL = -2

    /**
     * Finds which held link gives way to a newcomer from [address].
     *
     * Returns the index of a link to drop, [ROOM] when there is still space, or
     * [FULL] when no address holds more than one link.
     */
    fun giveWay(held: List<String>, address: String, max: Int, perAddress: Int): Int {
        val own = held.count { it == address }
        // The quota is checked before free room, so an address already at perAddress gives up its
        // first-listed link even when the list has space.
        if (own >= perAddress) return held.indexOf(address)
        if (held.size < max) return ROOM
        // Otherwise the address holding the most links gives one up.
        val worst = held.groupingBy { it }.eachCount().maxByOrNull { it.value }
            ?: return FULL
        // Ties go to the address first met in held. For held [a, b, a] with max 3, a holds two
        // links, so index 0 is returned. If every address holds one link, or held is empty, the
        // result is FULL.
        return if (worst.value > 1) held.indexOf(worst.key) else FULL
    }

    /**
     * Whether [address] is on a local network: a private or link-local range,
     * or the same subnet as [mine]. IPv4-mapped IPv6 addresses are read as IPv4.
     */
    fun local(address: ByteArray, mine: ByteArray? = null): Boolean {
        // Mapped ::ffff:a.b.c.d is cut to four bytes for both sides, so the IPv4 rules and the
        // subnet compare apply to it.
        val peer = unmapped(address)
        val self = mine?.let { unmapped(it) }
        return when (peer.size) {
            4 -> {
                val o0 = unsigned(peer, 0)
                val o1 = unsigned(peer, 1)
                when {
                    // Loopback is tested first and is never local.
                    o0 == 127 -> false
                    o0 == 10 -> true
                    o0 == 172 && o1 in 16..31 -> true
                    o0 == 192 && o1 == 168 -> true
                    o0 == 169 && o1 == 254 -> true
                    // 0.0.0.0/8 is never local
                    o0 == 0 -> false
                    // same /24 as this listener
                    self != null && sameAs(self, peer, 3) -> true
                    else -> false
                }
            }
            // Every other length is not local.
            16 -> {
                val first = unsigned(peer, 0)
                val second = unsigned(peer, 1)
                when {
                    // :: and ::1
                    peer.take(15).all { it == 0.toByte() } && unsigned(peer, 15) <= 1 -> false
                    // fe80::/10 is link-local and fc00::/7 is unique local.
                    first == 0xfe && second and 0xc0 == 0x80 -> true
                    first and 0xfe == 0xfc -> true
                    // same /64 as this listener
                    self != null && sameAs(self, peer, 8) -> true
                    else -> false
                }
            }
            else -> false
        }
    }

    private fun unmapped(a: ByteArray) =
        if (a.size == 16 && (0..9).all { a[it] == 0.toByte() } &&
            a[10] == 0xff.toByte() && a[11] == 0xff.toByte()
        ) a.copyOfRange(12, 16) else a

    /**
     * Kotlin bytes are signed, so the mask gives 0..255. For example, -64 becomes 192.
     */
    private fun unsigned(a: ByteArray, i: Int) = a[i].toInt() and 0xff

    /**
     * Different lengths never match, so an IPv4 peer never shares a subnet with an IPv6 listener.
     */
    private fun sameAs(mine: ByteArray, peer: ByteArray, bytes: Int) =
        mine.size == peer.size && (0 until bytes).all { mine[it] == peer[it] }
}
