package it.blackout.mesh

import java.net.Inet4Address
import java.net.InetAddress

/** Decisions about which addresses count as local to the board. */
object BoardRules {

    /** Interface name prefixes (mobile data, tunnels and the like) on which
     *  no peer is counted as nearby. */
    private val FAR_IFACES = listOf("rmnet", "ccmni", "dummy", "tun", "ppp", "wwan", "ipsec")

    /** Whether a peer may reach the board: IPv4 site-local or link-local only. */
    fun mayEnter(peer: InetAddress?): Boolean =
        peer is Inet4Address && (peer.isSiteLocalAddress || peer.isLinkLocalAddress)

    /** Whether [peer] is a neighbour: an admissible address that is not one of
     *  this phone's own, on the same IPv4 subnet as [local] (first [prefix]
     *  bits, prefix 1 to 30), over an interface that is not in [FAR_IFACES]. */
    fun nearby(peer: InetAddress?, local: InetAddress?, prefix: Int, iface: String?,
               own: Collection<InetAddress>): Boolean {
        if (!mayEnter(peer)) return false
        // mayEnter already refuses null; this line lets peer be used as non-null.
        peer ?: return false
        if (peer in own) return false
        if (local !is Inet4Address || iface == null) return false
        // Matched by prefix, so "tun0" and "rmnet_data1" are both far.
        if (FAR_IFACES.any { iface.startsWith(it) }) return false
        if (prefix !in 1..30) return false
        val a = peer.address
        val b = local.address
        // Bits run from the most significant end. Bit 9 is in byte 1 under mask 1 shl 6. With
        // prefix 24, the first three bytes must match.
        return (0 until prefix).all { bit ->
            val mask = 1 shl (7 - bit % 8)
            (a[bit / 8].toInt() and mask) == (b[bit / 8].toInt() and mask)
        }
    }
}
