package it.blackout.mesh

/** Short status lines shown near the composer: who is in reach and what happens to what is sent. */
object ChatReach {
    const val SAVED = "Saved. It goes out when a phone or the internet is in reach."

    /** Phones in reach win over relays; relays over the LoRa radio. */
    fun line(
        phones: Int,
        relays: Int,
        radio: Boolean,
    ): String =
        when {
            // With phones in reach, relays only add " · online", never their count, and the radio
            // is not mentioned.
            phones > 0 ->
                (if (phones == 1) "1 phone in reach" else "$phones phones in reach") +
                    (if (relays > 0) " · online" else "")
            relays > 0 -> "Online · $relays ${if (relays == 1) "relay" else "relays"}"
            radio -> "LoRa radio linked"
            else -> "No one in reach right now"
        }

    fun asked(
        to: String?,
        inReach: Boolean,
    ): String {
        val what = "the question" + (to?.let { " to $it" } ?: "")
        return if (inReach) {
            "Sent $what"
        } else {
            // Here the phrase opens the sentence, so "the question to X" becomes "The question to
            // X waits…".
            what.replaceFirstChar { it.uppercase() } + " waits for a phone in reach"
        }
    }
}
