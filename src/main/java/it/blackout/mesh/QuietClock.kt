package it.blackout.mesh

import kotlin.math.max
import kotlin.math.min

// The quiet clock: the codec (type byte 4 plus an 8-byte deadline field), the
// arithmetic, the shape of the words, and how a line group counts it.

object QuietClock {
    const val TYPE: Byte = 4
    const val SIZE = 9                  // type byte plus an 8-byte big-endian deadline

    // The range a deadline may lie in after the message time.
    const val MIN_MS = 300_000L
    const val MAX_MS = 24 * 3_600_000L

    // How long past the deadline an alert is still worth raising.
    const val LATE_MS = 12 * 3_600_000L

    // Only clocks at least this far out get a reminder.
    const val REMIND_FROM_MS = 20 * 60_000L

    // Every clock text starts with this.
    const val PREFIX = "\u23F3"

    // A reminder comes this long before the deadline.
    const val REMIND_MS = 10 * 60_000L
    /**
     * Starts with PREFIX, so shown keeps a stored stop text as it is.
     */
    const val STOP = "\u23F3 Clock stopped. No need to check on me"

    /**
     * Starts with PREFIX, so text output is recognised by shown and spot.
     */
    private const val LEAD = "$PREFIX Check on me if I don't check in within "

    /**
     * Byte i+1 holds bits 56-8i down, so the deadline is big-endian: 0x0102 ends in bytes 01 02.
     * raw reads it back.
     */
    fun field(deadline: Long): ByteArray =
        byteArrayOf(TYPE) + ByteArray(8) { i -> (deadline ushr (56 - 8 * i)).toByte() }

    fun raw(field: ByteArray?): Long? {
        if (field == null || field.size != SIZE || field[0] != TYPE) return null
        var v = 0L
        // The mask is needed because toLong sign-extends: without it a byte 0x80 would set every
        // higher bit of v.
        for (i in 1..8) v = (v shl 8) or (field[i].toLong() and 0xFF)
        return v
    }

    // A deadline is acceptable if it is 0 (the stop) or lies between MIN_MS and MAX_MS
    // after ts.
    fun valid(deadline: Long, ts: Long): Boolean {
        // 0 means stop, so it passes whatever ts is and before the window is computed.
        if (deadline == 0L) return true
        val lo = ts + MIN_MS
        val hi = ts + MAX_MS
        if (lo < ts || hi < ts) return false        // ts near Long.MAX: the window would overflow
        return deadline in lo..hi
    }

    // The deadline a received field carries, or null when it is malformed or out of range.
    fun read(field: ByteArray?, ts: Long): Long? =
        raw(field)?.takeIf { valid(it, ts) }

    // "45 minutes", "2 hours", "2 hours 15 minutes", rounded to the nearest minute.
    fun duration(ms: Long): String {
        // Adding half a minute rounds to nearest: 89_999 ms gives 1 minute, 90_000 gives 2.
        // Negative spans clamp to "0 minutes".
        val min = (max(0L, ms) + 30_000) / 60_000
        val h = min / 60
        val m = min % 60
        return when {
            h == 0L -> durationN(m, "minute")
            m == 0L -> durationN(h, "hour")
            else -> durationN(h, "hour") + " " + durationN(m, "minute")
        }
    }

    /**
     * Only a count of exactly 1 stays singular, so 0 reads "0 minutes".
     */
    private fun durationN(v: Long, unit: String) = "$v $unit" + if (v == 1L) "" else "s"

    // The words. A deadline of 0 is the stop; otherwise the time left from ts, followed by
    // the spot when it is valid.
    fun text(deadline: Long, ts: Long, spot: Spot? = null): String {
        if (deadline == 0L) return STOP
        val place = spot?.takeIf { it.isValid() }
        // An invalid spot is left out, not shown.
        return LEAD + duration(deadline - ts) + if (place != null) " \u00B7 \uD83D\uDCCD ${place.text}" else ""
    }

    // The stored words when they are clock words, otherwise the words rebuilt from the
    // deadline.
    fun shown(said: String, deadline: Long, ts: Long): String =
        if (said.startsWith(PREFIX)) said else text(deadline, ts)

    // The spot named at the end of a clock text, if any.
    fun spot(text: String): Spot? =
        if (text.startsWith(PREFIX)) Spot.last(text) else null

    // Whether a check-in sent at ts ends a clock set at clockTs.
    fun cancels(text: String, ts: Long, clockTs: Long): Boolean =
        CheckIn.of(text) != null && ts > clockTs

    // What a delivered message asks of the clock book: setting or stopping a clock
    // (0 stops), a check-in, or nothing. Public messages do neither; silent ones only
    // carry clocks.
    fun effect(m: Message): Effect? {
        if (m.public) return null
        (m.notice as? Notice.Clock)?.let { return Effect.Clock(it.deadline) }
        // Comes after the clock notice, so a silent message can still set or stop a clock.
        if (m.silent) return null
        return if (CheckIn.of(m.text) != null) Effect.CheckIn else null
    }

    sealed class Effect {
        data class Clock(val deadline: Long) : Effect()
        object CheckIn : Effect() {
            override fun toString() = "CheckIn"
        }
    }

    // The offered deadlines, in minutes.
    val CHOICES: List<Int> = listOf(30, 60, 180, 480)

    // How a line group counts a clocked sender: checked, still in the group, not a web
    // sender, and listed by the ring through the opener's epoch.
    fun counts(sender: String, checked: Boolean?, opener: Keyring.Epoch?, ring: Keyring, left: Boolean): Boolean =
        checked == true && !left && !sender.startsWith("web-") &&
            opener != null && ring.listsThrough(sender, opener)

    // Where a clock stands at now: nothing when unarmed or stopped, a time while it runs,
    // nothing once it is more than LATE_MS overdue, otherwise late when it was learned
    // after the deadline passed, else due now.
    fun due(deadline: Long, learned: Long, now: Long, armed: Boolean = true): Due =
        when {
            !armed || deadline == 0L -> Due.None
            now < deadline -> Due.At(deadline)
            // Checked before learned, so a clock more than 12 hours overdue is None even when it
            // was learned late.
            now - deadline > LATE_MS -> Due.None     // too old to alert
            learned > deadline -> Due.Late
            else -> Due.Now
        }

    sealed class Due {
        data class At(val at: Long) : Due()
        object Now : Due() {
            override fun toString() = "Now"
        }
        object Late : Due() {
            override fun toString() = "Late"
        }
        object None : Due() {
            override fun toString() = "None"
        }
    }

    /**
     * The Long factor keeps minutes * 60_000 from overflowing Int: 480 gives 28_800_000.
     */
    fun deadline(minutes: Int, now: Long): Long = now + minutes * 60_000L

    // Put the deadline ADD_MS later, starting from now if it has already passed, capped at
    // MAX_MS from now.
    fun added(deadline: Long, now: Long): Long = min(max(deadline, now) + ADD_MS, now + MAX_MS)

    // When to remind before the deadline, or null when there is no clock or it is too
    // close for a reminder.
    fun remindAt(ts: Long, deadline: Long): Long? =
        deadline.takeIf { it != 0L && it - ts >= REMIND_FROM_MS }?.let { it - REMIND_MS }

    /**
     * With added, a passed deadline becomes now + 30 minutes; one at now + 23h50m is capped at now
     * + 24h.
     */
    const val ADD_MS = 30 * 60_000L
}
