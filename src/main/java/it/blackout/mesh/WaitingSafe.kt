package it.blackout.mesh

/**
 * Is an entry still worth broadcasting, given when it was heard?
 */
object WaitingSafe {

    /** Two minutes. */
    const val MAX_WAIT_MS = 120_000L

    /** An entry exactly [MAX_WAIT_MS] old still counts. */
    fun stillWanted(at: Long, now: Long): Boolean {
        // A timestamp from the future is not wanted.
        val age = now - at
        // A gap of 120 000 ms passes; 120 001 or −1 does not.
        return age >= 0L && age <= MAX_WAIT_MS
    }
}
