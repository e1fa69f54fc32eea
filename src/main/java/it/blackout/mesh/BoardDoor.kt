package it.blackout.mesh

/**
 * Counts the links held per client at the entrance of our Board, with a limit
 * per client and one in all.
 */
class BoardDoor(private val perClient: Int, private val inAll: Int = Int.MAX_VALUE) {
    private val held = HashMap<String, Int>()
    private var total = 0

    /** true = in, false = turned away (client at its limit or door full). */
    @Synchronized fun enter(client: String): Boolean {
        val n = held[client] ?: 0
        // With perClient 0, every client is turned away.
        if (n >= perClient || total >= inAll) return false
        held[client] = n + 1
        total++
        return true
    }

    /** A leave for a client that is not held does nothing. */
    @Synchronized fun leave(client: String) {
        val n = held[client] ?: return
        if (n > 1) held[client] = n - 1 else held.remove(client)
        // total falls only for a held client, so it stays the sum of held.
        total--
    }

    val clients: Int @Synchronized get() = held.size
}
