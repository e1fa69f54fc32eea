package it.blackout.mesh

/**
 * Stub for desktop: there is no LoRa radio, so it reports "no radio" and is never
 * connected or paired.
 */
class LoraLink private constructor() {

    val status: String = "no radio"

    /**
     * Both flags stay false, since nothing in this class ever sets them.
     */
    var connected: Boolean = false
        private set
    var paired = false
        private set

    /**
     * Offered packets are dropped.
     */
    fun offer(p: Packet, mine: Boolean = false) {}

    /** found(name, address). */
    fun scan(found: (String, String) -> Unit) {}

    fun select(a: String) {}

    fun forget() {}

    companion object {
        const val PEER = "lora"
    }
}
