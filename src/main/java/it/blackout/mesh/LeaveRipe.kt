/*
 * Decides when a leaving member's record may be removed. timestamp chooses the moment the record
 * is timed from, using the current epoch's roster and the held epochs that removed the member.
 * ripe then compares that moment plus Keyring.KEEP_MS with now. WAIT carries Instant.MAX, which
 * ripe always rejects. DROP_THE_GROUP and NO_TIMESTAMP carry Instant.EPOCH, so they are ripe at
 * once.
 */
package it.blackout.mesh

import java.time.Instant

/**
 * When a leaving record may go: once the member is off the current roster and the removal that
 * took it out has stood for [Keyring.KEEP_MS], as long as the epochs before it are kept.
 */
object LeaveRipe {
    /** What a leaving record is timed from. */
    sealed class Ts(val instant: Instant) {
        /** The member is still on the current roster: the record stays. */
        object WAIT : Ts(Instant.MAX)
        /** The current epoch has no roster, so this phone reads only: every record goes. */
        object DROP_THE_GROUP : Ts(Instant.EPOCH)
        /** The member is off the roster with no removal of it held: nothing to wait for. */
        object NO_TIMESTAMP : Ts(Instant.EPOCH)
        /** The member was taken out by the removal made at [instant]. */
        class OF(instant: Instant) : Ts(instant)
    }

    /** What the record of member [m] is timed from, given the current epoch [cur], [all] the
     *  epochs and the ids of those [held]. */
    fun timestamp(m: String, held: Set<String>, cur: Keyring.Epoch, all: List<Keyring.Epoch>): Ts {
        if (cur.members.isEmpty()) return Ts.DROP_THE_GROUP
        if (m in cur.members) return Ts.WAIT
        // When several held epochs removed the same member, the one with the latest since wins, so
        // the wait counts from the most recent removal. Epochs not in held are ignored.
        val removal = all.filter { it.removes == m && it.id in held }.maxByOrNull { it.since }
            ?: return Ts.NO_TIMESTAMP
        return Ts.OF(Instant.ofEpochMilli(removal.since))
    }

    /** True once [Keyring.KEEP_MS] has passed since [instant]. */
    fun ripe(instant: Instant, now: Instant): Boolean =
        instant != Instant.MAX && !now.isBefore(instant.plusMillis(Keyring.KEEP_MS))
}
