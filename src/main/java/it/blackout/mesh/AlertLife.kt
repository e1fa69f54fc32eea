package it.blackout.mesh

object AlertLife {
    const val WEEK_MS = 7L * 24 * 3600_000

    /** A week from [ts], shortened to the timer when that's smaller. Clamped to ≥ 1 minute. */
    fun timeout(ts: Long, now: Long, timerMs: Long? = null): Long {
        // An alert already older than a week still gets one minute.
        val week = (ts + WEEK_MS - now).coerceIn(60_000L, WEEK_MS)
        val timer = timerMs?.takeIf { it > 0 }?.coerceAtLeast(60_000L) ?: Long.MAX_VALUE
        return minOf(week, timer)
    }
}
