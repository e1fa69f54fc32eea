package it.blackout.mesh

/** A gate for posts: each client must leave [gapMs] between posts, may hold
 *  at most [perClient] posts in the last minute, and all clients together at
 *  most [perMinute]. Everything is behind one lock. */
class BoardPosts(
    private val gapMs: Long,
    private val perMinute: Int,
    private val perClient: Int,
) {
    /** Posts of the last minute, each dated by the clock and marked with who asked. */
    private val taken = ArrayDeque<Pair<Long, String>>()

    enum class Answer { TAKEN, WAIT, SHARE_USED, FULL }

    /** Takes a place for [client] at [now], or says why not. Entries outside
     *  the last minute (or from the future) are dropped first. */
    @Synchronized
    fun ask(client: String, now: Long): Answer {
        // Keeps ages 0 to 59999. A future entry has a negative age and goes too.
        taken.removeAll { now - it.first !in 0L..<60_000L }
        val mine = taken.filter { it.second == client }
        return when {
            // The gap is checked first, so a client posting too soon gets WAIT even when it is
            // also over its share.
            mine.any { now - it.first < gapMs } -> Answer.WAIT
            mine.size >= perClient -> Answer.SHARE_USED
            taken.size >= perMinute -> Answer.FULL
            else -> { taken.addLast(now to client); Answer.TAKEN }
        }
    }

    /** How many posts are currently remembered. */
    @get:Synchronized
    val remembered get() = taken.size
}
