package it.blackout.mesh

/**
 * The live sockets, one per relay key. A key is connected only when nothing tracks it, and on
 * death it is dropped only if it still holds that same socket, so a late close from an old socket
 * never removes the one that replaced it.
 */
class RelaySockets<S : Any> {
    private val byRelay = HashMap<String, S>()
    private var closed = false

    /** Connects [relay] via [open] unless this table was [close]d or a socket already tracks it. */
    @Synchronized
    fun connect(relay: String, open: () -> S): Boolean {
        if (closed || relay in byRelay) return false
        // open() runs under the lock, so a concurrent connect for the same relay cannot open a
        // second socket. If open throws, nothing is tracked.
        byRelay[relay] = open()
        return true
    }

    /** True while [s] is still [relay]'s tracked socket. */
    @Synchronized
    fun tracks(relay: String, s: S) = byRelay[relay] === s

    /** Drops [relay] only when it still holds [s]; true if it was dropped. */
    @Synchronized
    fun lost(relay: String, s: S): Boolean {
        // Compares by identity, so an equal but distinct socket does not match.
        if (byRelay[relay] !== s) return false
        byRelay.remove(relay)
        return true
    }

    @Synchronized
    fun all(): List<S> = byRelay.values.toList()

    @Synchronized
    fun size() = byRelay.size

    /** Returns and forgets all sockets, and refuses any later connect. */
    @Synchronized
    fun close(): List<S> {
        closed = true
        // Copies the sockets before clearing so the returned list stays intact.
        return byRelay.values.toList().also { byRelay.clear() }
    }
}
