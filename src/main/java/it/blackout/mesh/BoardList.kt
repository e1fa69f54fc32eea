package it.blackout.mesh

/** The board's cached, versioned list: the list is made again once it is
 *  older than [freshMs], and the stamp only moves when the text does (or on
 *  the first make), each new text carrying a later stamp. */
class BoardList(private val freshMs: Long) {

    private var list = "[]"
    private var stamp = 0L
    /**
     * Long.MIN_VALUE means never made or marked stale.
     */
    private var madeAt = Long.MIN_VALUE

    /** A new stamp follows the wall clock but is always at least one past the
     *  previous stamp, so a clock that steps backwards still gives a later one. */
    @Synchronized
    fun get(clock: Long, wall: Long, make: () -> String): Pair<String, Long> {
        // The clock running behind madeAt also forces a remake. For example, with freshMs 5000 and
        // a make at 1000, the next make is at 6000.
        if (madeAt == Long.MIN_VALUE || clock - madeAt >= freshMs || clock < madeAt) {
            val fresh = make()
            madeAt = clock
            made++
            if (stamp == 0L || fresh != list) {
                list = fresh
                // With stamp 2000 and wall 1500, the new stamp is 2001.
                stamp = maxOf(wall, stamp + 1)
            }
        }
        return list to stamp
    }

    /** Marks the cached text stale, so the next read makes it again. */
    @Synchronized
    fun stale() { madeAt = Long.MIN_VALUE }

    /** How many times the list was actually made. */
    var made = 0
        private set
}
