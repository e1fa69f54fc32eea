package it.blackout.mesh

// When to resend the answer to the newest HELP, and the text that is resent.
object FinderResend {

    const val PREF = "finderResend."

    /** A HELP at least this old is no longer resent. */
    const val MAX_AGE_MS: Long = 24L * 60 * 60 * 1000

    /** The minimum gap between two resends. */
    const val EVERY_MS: Long = 10L * 60 * 1000

    /**
     * Should this install resend for the newest HELP it knows of?
     *
     * Only a HELP that is not yet [MAX_AGE_MS] old qualifies, and only once [EVERY_MS] have passed
     * since [lastResend]. [ownClockAfter] rules the resend out.
     */
    fun due(newest: CheckIn?, newestTs: Long, now: Long,
            lastResend: Long, ownClockAfter: Boolean = false): Boolean {
        // Anything but HELP, null included, never resends, and neither does a HELP once the own
        // clock has reached its stamp.
        if (newest != CheckIn.HELP || ownClockAfter) return false
        val age = now - newestTs
        // A stamp after now gives a negative age and is skipped. MAX_AGE_MS is 86,400,000 ms and
        // EVERY_MS is 600,000 ms.
        if (age < 0 || age >= MAX_AGE_MS) return false
        // A future stamp (clock skew) must never permanently freeze the throttle.
        return lastResend > now || now - lastResend >= EVERY_MS
    }

    /** True when the own clock is known and at or after [helpTs]. */
    fun clockAfter(ownClock: Long?, helpTs: Long): Boolean =
        ownClock != null && ownClock >= helpTs

    /** The HELP text rebuilt with the given battery and spot, keeping the needs and the head count
     *  from [old]. */
    fun text(old: String, battery: Int?, spot: Spot?): String =
        CheckIn.HELP.text(battery, spot, CheckIn.needs(old), CheckIn.people(old))
}
