package it.blackout.mesh

/**
 * Double radio links to the same peer, one in each direction, are settled
 * by cutting one of them. When the old link is younger than [SAME_TIME_MS],
 * both peers apply the same rule (BleProtocol.keepMyCentralLink) so they
 * keep the same link; otherwise, or when both links go the same way, the
 * new link is kept.
 */
object DuplicateLinks {
    /** How soon two links to the same peer count as simultaneous. */
    const val SAME_TIME_MS = 10_000L

    fun keepNew(
        myId: String, remoteId: String,
        newDialedByMe: Boolean, oldDialedByMe: Boolean, oldAgeMs: Long,
    ): Boolean {
        // Both links go the same way, so they did not cross: the new one replaces the old.
        if (newDialedByMe == oldDialedByMe) return true
        if (oldAgeMs >= SAME_TIME_MS) return true
        val meSmaller = BleProtocol.keepMyCentralLink(myId, remoteId)
        // The new link is kept when this side dialed it and the rule keeps my central link, or
        // when the peer dialed it and the rule does not.
        return if (newDialedByMe) meSmaller else !meSmaller
    }
}
