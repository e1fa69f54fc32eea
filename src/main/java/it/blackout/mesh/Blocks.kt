package it.blackout.mesh

/**
 * Block policy, pure. A blocked key is a node id, a board name "web-<node>",
 * or "channel|node"; "web-x" and "x" name the same sender.
 */
object Blocks {
    /** The key space of blanket blocks. */
    const val EVERYONE = "everyone"
    private const val BOARD = "web-"

    /**
     * The stored key always holds the bare id, so "c|web-x" and "c|x" are one key.
     */
    fun key(channel: String, sender: String) = "$channel|${sender.removePrefix(BOARD)}"

    /** Only verified senders other than ourselves can be blocked. */
    fun canBlock(m: Message, me: String) =
        m.verified && m.sender != me

    fun viaBoard(sender: String) = sender.startsWith(BOARD)

    /** Whether a message from this sender is hidden, globally or in the channel.
     * "web-x" and "x" are the same sender. */
    fun hides(blocked: Set<String>, channel: String?, sender: String): Boolean {
        val id = sender.removePrefix(BOARD)
        val board = "$BOARD$id"
        // Both forms are checked, since a stored key may carry either.
        return id in blocked || board in blocked ||
            channel != null && ("$channel|$id" in blocked || "$channel|$board" in blocked)
    }
}
