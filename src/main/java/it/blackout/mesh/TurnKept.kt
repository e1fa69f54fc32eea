package it.blackout.mesh

import java.util.LinkedHashMap

/**
 * A small least-recently-used cache. A value made while [clear] ran in between
 * is returned but not kept.
 */
open class TurnKept<V>(private val max: Int) {
    /**
     * Access order makes reads count as use; an insert beyond max drops the least recently used.
     */
    private val kept = object : LinkedHashMap<String, V>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, V>?): Boolean = size > max
    }
    private var turn = 0

    fun get(id: String, make: () -> V?): V? {
        val began = synchronized(kept) {
            kept[id]?.let { return it }
            turn
        }
        val made = make() ?: return null
        synchronized(kept) {
            // A clear since began changed turn, so the value is returned but not stored.
            if (turn == began) kept[id] = made
        }
        return made
    }

    /** Empties the cache; returns the turn that ended. */
    fun clear(): Int = synchronized(kept) {
        kept.clear()
        turn++
    }

    val size: Int get() = synchronized(kept) { kept.size }
}
