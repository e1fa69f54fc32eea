package it.blackout.mesh

import java.security.MessageDigest

/**
 * Deterministic ids for quiet-hours notifications: the same group and member
 * always give the same id.
 */
object QuietAlerts {

    /**
     * Shared start of every id; member and reminder ids hash differently tagged inputs ("m|"
     * versus "r|"), so one group's ids differ.
     */
    const val PREFIX = "quiet."

    /** The notification for one member's message to us. */
    fun id(group: String, member: String): String =
        PREFIX + hash("m|$group|$member")

    /** One per group, for the reminder. */
    fun remindId(group: String): String =
        PREFIX + "r." + hash("r|$group")

    /** First 8 bytes of a SHA-256 over the prefixed input, as hex. */
    private fun hash(s: String): String =
        Hex.encode(
            MessageDigest.getInstance("SHA-256")
                .digest("darkproof-quiet|$s".toByteArray())
                .copyOf(8)
        )
}
