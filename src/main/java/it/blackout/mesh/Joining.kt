package it.blackout.mesh

/**
 * The rules for keeping track of phones that are asking to join: who is listed, and when to alert again.
 */
object Joining {
    /**
     * How many join requests are shown as asking at once.
     */
    const val MAX_ASKING = 20

    /** Alerts come no more often than this. */
    const val ALERT_EVERY_MS = 60_000L

    /**
     * Drops this phone, members, declined phones, and anyone introduced more than a week ago; the rest are
     * ordered by when they were introduced, then by id, and capped at [MAX_ASKING].
     */
    fun asking(
        introduced: Map<String, Long>,
        members: Set<String>,
        declined: Set<String>,
        me: String,
        now: Long,
    ): List<String> = introduced.entries
        .filter {
            // Only phones introduced within the last 604,800,000 ms (seven days) are kept, and one
            // exactly at that edge still counts. Sorting by id after time keeps the order stable
            // for equal times, so the cap always drops the same phones.
            it.key != me &&
                it.key !in members &&
                it.key !in declined &&
                it.value >= now - 604_800_000L
        }
        .sortedWith(compareBy({ it.value }, { it.key }))
        .take(MAX_ASKING)
        .map { it.key }

    /**
     * Whether this identity is kept: always for this phone and ones already listed, otherwise only while the
     * list has room.
     */
    fun keeps(id: String, asking: Collection<String>, listed: Set<String>, me: String): Boolean =
        id == me || id in listed || asking.size < MAX_ASKING

    /**
     * Whether it is time to alert again; a clock that went backwards also counts as due.
     */
    fun alertDue(last: Long, now: Long): Boolean = now - last >= ALERT_EVERY_MS || now < last
}
