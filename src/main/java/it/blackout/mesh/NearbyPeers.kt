package it.blackout.mesh

/** Peers found over the Nearby transport own the `nearby:` namespace of
 *  contact ids. */
object NearbyPeers {
    const val PREFIX = "nearby:"

    /**
     * Ids outside this namespace belong to other transports.
     */
    fun owns(peer: String) = peer.startsWith(PREFIX)

    /** The contact id for a Nearby endpoint. */
    fun peer(endpoint: String) = PREFIX + endpoint

    /** The Nearby endpoint behind a contact id. */
    fun endpoint(peer: String) = peer.removePrefix(PREFIX)
}
