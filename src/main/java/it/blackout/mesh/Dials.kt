package it.blackout.mesh

/**
 * The words of the four dials.
 * Bluetooth and Wi-Fi say how many phones we see, not which.
 */
object Dials {
    private fun phones(n: Int) = if (n == 1) "1 phone" else "$n phones"

    /**
     * Permission is checked before the switch, so a denied phone reads "Not allowed" even when
     * Bluetooth is off.
     */
    fun bluetooth(allowed: Boolean, switchedOn: Boolean, linked: Int): Dial = when {
        !allowed    -> Dial(false, false, "Not allowed")
        !switchedOn -> Dial(false, false, "Off")
        // Zero or negative counts fall through to "Looking".
        linked > 0  -> Dial(true, true, phones(linked))
        else        -> Dial(true, false, "Looking")
    }

    fun wifi(on: Boolean, linked: Int): Dial = when {
        !on        -> Dial(false, false, "Off")
        linked > 0 -> Dial(true, true, phones(linked))
        else       -> Dial(true, false, "Looking")
    }

    fun radio(paired: Boolean, connected: Boolean): Dial = when {
        connected -> Dial(true, true, "Linked")
        // Paired but not connected means the radio is out of reach.
        paired    -> Dial(true, false, "Not in reach")
        else      -> Dial(false, false, "Not paired")
    }

    /** Live once at least one relay is reached; says whether it goes through Tor. */
    fun internet(on: Boolean, relays: Int, throughTor: Boolean): Dial = when {
        !on         -> Dial(false, false, "Off")
        // Through Tor wins over Online; both need at least one relay.
        relays > 0 && throughTor -> Dial(true, true, "Through Tor")
        relays > 0  -> Dial(true, true, "Online")
        else        -> Dial(true, false, "Connecting")
    }
}
