package it.blackout.mesh

/**
 * When disappearing messages are deleted. Pure logic, no state of its own.
 */
object Disappear {
    /**
     * How long a device must keep showing the same setting before it
     * acts on messages at all: ten minutes.
     */
    const val SETTLE_MS = 10L * 60 * 1000

    /** True exactly when [stillOpens] is false. */
    fun carries(stillOpens: Boolean): Boolean = !stillOpens

    /**
     * The ids to delete now: stamps from 1 up to and including now minus
     * the timer. Zero stamps bring nothing down. A timer that reaches
     * past the start of the clock (the subtraction overflows) downs
     * nothing either. A zero or negative timer is off.
     */
    fun due(held: Map<String, Long>, timerMs: Long, now: Long): List<String> {
        // A zero or negative timer means disappearing messages are off.
        if (timerMs <= 0) return emptyList()
        val cut = now - timerMs
        // With a positive timer the difference passes now only when it wraps below Long.MIN_VALUE,
        // e.g. now = Long.MIN_VALUE + 5 with a 10 ms timer.
        if (cut > now) return emptyList()
        // Stamp 0 means not stamped. With now 100000 and timer 60000, cut is 40000, and a stamp of
        // exactly 40000 is deleted.
        return held.filterValues { it in 1..cut }.keys.toList()
    }

    /**
     * The next time a message expires: the earliest non-zero stamp plus
     * the timer. No timer or nothing stamped, no time.
     */
    fun next(held: Collection<Long>, timerMs: Long): Long? {
        if (timerMs <= 0) return null
        // Stamps 0, 5000 and 3000 with a 60000 timer give 63000.
        return held.filter { it >= 1 }.minOrNull()?.plus(timerMs)
    }

    /** What one chat thread last saw: the value and when it first showed. */
    class Watch(seconds: Int? = null, since: Long = 0) {
        var seconds: Int? = seconds
            private set
        var since: Long = since
            private set

        /**
         * The timer showing [now]: false while nothing changed; a
         * change (or the first sight) restarts [since]. A [since]
         * ahead of [now] (clock set back) is moved back to [now].
         */
        fun observe(seconds: Int?, now: Long): Boolean {
            // A fresh Watch that sees null counts as unchanged, so since stays 0.
            if (seconds == this.seconds) {
                // Without this, a value seen before the clock went back would not settle until the
                // old time came round again.
                if (since > now) since = now
                return false
            }
            this.seconds = seconds
            // Any change restarts the ten-minute wait.
            since = now
            return true
        }

        /** The timer in force at [now] in milliseconds, once it showed here for [SETTLE_MS]. */
        fun deletes(now: Long): Long? = seconds
            ?.takeIf { it > 0 && now - since >= SETTLE_MS }?.let { it * 1000L }

        /** When the current value counts as settled. */
        val settledAt: Long get() = since + SETTLE_MS

        /** Stored form: "<seconds or ->:<since>". */
        val saved: String get() = "${seconds?.toString() ?: "-"}:$since"

        override fun equals(other: Any?): Boolean =
            other is Watch && other.seconds == seconds && other.since == since

        /**
         * Agrees with equals: a null timer hashes as -1.
         */
        override fun hashCode(): Int = (seconds ?: -1) * 31 + since.hashCode()

        /**
         * observe changes a Watch in place, so this gives a snapshot that later calls leave alone.
         */
        fun copy(): Watch = Watch(seconds, since)

        companion object {
            fun parse(saved: String): Watch? {
                val f = saved.split(':')
                if (f.size != 2) return null
                val since = f[1].toLongOrNull() ?: return null
                // Seconds that are neither "-" nor a number reject the whole string instead of
                // reading as null.
                if (f[0] != "-" && f[0].toIntOrNull() == null) return null
                return Watch(f[0].toIntOrNull(), since)
            }
        }
    }
}
