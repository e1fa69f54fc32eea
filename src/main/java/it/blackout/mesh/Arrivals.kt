package it.blackout.mesh

import java.util.HashSet

/**
 * Who is newly arriving, so each arrival is taken once. Keys already known when this is made are never
 * taken, and nothing is taken while [Motion.calm] is set.
 */
class Arrivals(known: Collection<String>) {
    private val known = HashSet(known)
    private val played = HashSet<String>()

    /**
     * Whether [key] is a new arrival: not calm, not known from the start, and not taken before.
     */
    fun take(key: String): Boolean {
        // The add runs only after both checks pass, so a key seen while calm can still be taken
        // later.
        return !Motion.calm && key !in known && played.add(key)
    }
}
