package it.blackout.mesh

import java.util.concurrent.ConcurrentHashMap

/** Memoised [Fingerprint.forCode], keyed by share code. */
object FingerprintCache {
    private val known = ConcurrentHashMap<String, List<Int>>()
    /**
     * Entries are never removed, so the map grows by one for each distinct code.
     */
    fun get(code: String): List<Int> = known.getOrPut(code) { Fingerprint.forCode(code) }
}
