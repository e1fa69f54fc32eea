/*
 * Presents a radio link that never reports connected or paired, always shows "no radio", and whose
 * methods all return without acting.
 */
package it.blackout.mesh

class MeshCoreLink private constructor() {

    var connected = false
        private set
    var paired = false
        private set

    val status: String
        get() = "no radio"

    fun scan(found: (name: String, address: String) -> Unit) {}

    fun select(a: String) {}

    fun offer(p: Packet, mine: Boolean = false) {}

    fun forget() {}

    companion object {
        /**
         * The peer name route() matches, as the literal "meshcore", to hand a packet to this
         * link's offer.
         */
        const val PEER = "meshcore"
    }
}
