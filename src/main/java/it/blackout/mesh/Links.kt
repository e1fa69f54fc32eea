package it.blackout.mesh

/** Which links are up right now: phones in range, connected relays, and whether a radio is connected. */
data class Links(val phones: Int, val relays: Int, val radio: Boolean) {
    val any get() = phones > 0 || relays > 0 || radio

    companion object {
        /**
         * relays is 0 without a nostr link; radio counts either a connected LoRa or MeshCore link.
         */
        fun now(): Links = Links(
            phones = phonesInRange(),
            relays = MeshEngine.nostr?.connected ?: 0,
            radio = MeshEngine.lora?.connected == true || MeshEngine.meshcore?.connected == true,
        )
    }
}

/** How many phones this one has a link to now, over Bluetooth, nearby or Wi-Fi. */
fun phonesInRange(): Int = MeshEngine.linkedNodes().size
