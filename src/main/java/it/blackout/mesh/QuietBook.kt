package it.blackout.mesh

import java.util.Locale

/**
 * Check-in clocks, one per member: the latest clock wins, and a later check-in supersedes it.
 */
class QuietBook {

    data class Clock(
        val member: String,
        val id: String,
        val mark: String,
        val ts: Long,
        val deadline: Long,
        val spot: Spot?,
        /** when WE learned of it, so aging is kept on one device's clock */
        val learned: Long,
        val alerted: Boolean = false,
        val scheduled: Boolean = false,
        /** the members keeping watch over this clock */
        val keepers: List<String> = emptyList(),
    ) {
        /** latest wins; a tie goes to the higher [id], then the higher [mark] */
        fun beats(o: Clock): Boolean =
            compareValuesBy(this, o, Clock::ts, Clock::id, Clock::mark) > 0
    }

    val clocks = HashMap<String, Clock>()
    val checkIns = HashMap<String, Long>()

    /**
     * Per member: when an alert was last posted, and the highest clock stamp one was posted for.
     */
    val posted = HashMap<String, Pair<Long, Long>>()

    val isEmpty: Boolean get() = clocks.isEmpty() && checkIns.isEmpty() && posted.isEmpty()

    /** Bare member id, without the "web-" prefix */
    private fun plain(id: String) = id.removePrefix("web-")

    /** Stores a recent clock if it beats the one held; returns whether it is kept */
    fun take(
        member: String,
        id: String,
        mark: String,
        ts: Long,
        deadline: Long,
        spot: Spot?,
        now: Long,
        highRisk: Boolean,
    ): Boolean {
        val m = plain(member)
        if (!keeps(ts, now, highRisk)) return false
        var c = Clock(m, id, mark, ts, deadline, if (!highRisk && deadline != 0L) spot else null, now)
        // A clock equal in ts, id and mark does not beat itself, so a repeated delivery returns
        // false.
        clocks[m]?.let { if (!c.beats(it)) return false }
        // A check-in already newer than this clock means it was answered, so the spot is dropped
        // here just as checkIn would drop it.
        if ((checkIns[m] ?: Long.MIN_VALUE) > ts) c = c.copy(spot = null)
        clocks[m] = c
        // over the limit: evict the oldest clock, which may be the one just taken
        if (clocks.size > MAX_RECORDS)
            // Ties on ts fall to the lower member id, so which clock is evicted does not depend on
            // map order.
            clocks.values.minWithOrNull(compareBy(Clock::ts, Clock::member))
                ?.let { clocks.remove(it.member) }
        // This is false when the new clock was the one evicted.
        return m in clocks
    }

    /** Records a check-in newer than the last one; a check-in after the clock clears its spot */
    fun checkIn(member: String, ts: Long, now: Long, highRisk: Boolean): Boolean {
        val m = plain(member)
        // Check-ins must be strictly newer, so a repeated one returns false and changes nothing.
        if (!keeps(ts, now, highRisk) || ts <= (checkIns[m] ?: Long.MIN_VALUE)) return false
        checkIns[m] = ts
        // A check-in with the same ts as the clock keeps the spot, which matches armed, where an
        // equal stamp does not disarm.
        clocks[m]?.let { c -> if (ts > c.ts) clocks[m] = c.copy(spot = null) }
        return true
    }

    /** A clock with a deadline and no check-in since it was set */
    fun armed(member: String): Boolean {
        val c = clocks[plain(member)] ?: return false
        return c.deadline != 0L && (checkIns[c.member] ?: Long.MIN_VALUE) <= c.ts
    }

    fun clock(member: String): Clock? = clocks[plain(member)]

    sealed class State {
        data class Running(val deadline: Long) : State()
        data class RanOut(val deadline: Long) : State()
        data class CheckedIn(val at: Long, val deadline: Long) : State()
    }

    /**
     * What can be shown for a member's clock, judged against its own deadline; a finished
     * clock is shown for 12 hours past the deadline.
     */
    fun state(member: String, now: Long): State? {
        val c = clocks[plain(member)]?.takeIf { it.deadline != 0L } ?: return null
        // 43_200_000 ms is 12 hours. For example, a deadline of 1_000 still shows at now =
        // 43_201_000.
        val keep = now - c.deadline <= 43_200_000L
        val ci = checkIns[c.member]
        if (ci != null && ci > c.ts)
            // A check-in after the clock was set but before its deadline shows nothing. One at or
            // after the deadline shows for 12 hours counted from the deadline, not from the
            // check-in.
            return if (ci >= c.deadline && keep) State.CheckedIn(ci, c.deadline) else null
        return when {
            now < c.deadline -> State.Running(c.deadline)
            keep -> State.RanOut(c.deadline)
            else -> null
        }
    }

    /** Forgets the member's clock and check-in; returns whether there was either */
    fun drop(member: String): Boolean {
        val m = plain(member)
        val had = m in clocks || m in checkIns
        clocks.remove(m)
        checkIns.remove(m)
        return had
    }

    /**
     * Ages out old records and members outside the group, and drops spots when at high risk or
     * once known for [positionMs]. Returns whether anything changed.
     */
    fun sweep(now: Long, highRisk: Boolean, positionMs: Long? = null, inGroup: (String) -> Boolean): Boolean {
        // Change is detected by comparing the saved form before and after, so a rounding-only
        // difference in a spot is not seen.
        val before = getSaved()
        clocks.entries.removeAll { (m, c) -> !keeps(c.ts, now, highRisk) || !inGroup(m) }
        for ((m, c) in clocks.entries.toList())
            // Reads as highRisk || (positionMs set && aged). Age counts from learned, the local
            // receipt time, not from the sender's ts.
            if (c.spot != null && (highRisk || positionMs != null && now - c.learned >= positionMs))
                clocks[m] = c.copy(spot = null)
        checkIns.entries.removeAll { (m, ts) -> !keeps(ts, now, highRisk) || !inGroup(m) }
        // Post records age from the last post, always by KEEP_MS, whatever the risk level.
        posted.entries.removeAll { (m, p) -> now - p.first >= KEEP_MS || !inGroup(m) }
        return getSaved() != before
    }

    /** Adds [keeper] to [me]'s clock [clockId]; returns whether it was added */
    fun addKeeper(me: String, clockId: String, keeper: String): Boolean {
        val m = plain(me)
        val k = plain(keeper)
        val c = clocks[m] ?: return false
        // Keepers attach only to the clock id given, never to the owner, and never twice.
        if (c.id == clockId && k != m && k !in c.keepers) {
            clocks[m] = c.copy(keepers = c.keepers + k)
            return true
        }
        return false
    }

    /** Keepers of [me]'s clock that pass [member] */
    fun keptBy(me: String, member: (String) -> Boolean): List<String> =
        clocks[plain(me)]?.keepers?.filter(member) ?: emptyList()

    /**
     * When an alert for [c] may be posted: null for a late one whose stamp was already posted
     * for, otherwise no sooner than [ALERT_GAP_MS] after the last post.
     */
    fun postableAt(c: Clock, late: Boolean, now: Long): Long? {
        val last = posted[c.member] ?: return now
        // With a last post at 1_000_000, the next one is no sooner than 1_600_000. A late alert
        // for an already-posted stamp gets null.
        return if (late && c.ts <= last.second) null
        else maxOf(now, last.first + ALERT_GAP_MS)
    }

    /** Records a post at [now] for [c]'s member */
    fun didPost(c: Clock, now: Long): Boolean {
        // The stamp is kept as a maximum, so an older clock posted later never lowers it.
        posted[c.member] = now to maxOf(c.ts, posted[c.member]?.second ?: Long.MIN_VALUE)
        return true
    }

    /** Others' armed clocks not yet alerted, by deadline, each with when it is due */
    fun alerts(now: Long, me: String): List<Pair<Clock, QuietClock.Due>> =
        clocks.values
            .filter { it.member != plain(me) && !it.alerted && armed(it.member) }
            .sortedBy { it.deadline }
            .map { it to QuietClock.due(it.deadline, it.learned, now) }

    /** Set `mark`'s local flags, only while it is still the clock we look at */
    fun note(member: String, mark: String, alerted: Boolean? = null, scheduled: Boolean? = null): Boolean {
        val c = clocks[plain(member)] ?: return false
        // The mark check stops flags meant for a superseded clock from landing on its successor.
        if (c.mark != mark) return false
        val n = c.copy(alerted = alerted ?: c.alerted, scheduled = scheduled ?: c.scheduled)
        clocks[plain(member)] = n
        return n != c
    }

    fun getSaved(): List<String> {
        val out = ArrayList<String>()
        for (c in clocks.values.sortedBy(Clock::member)) {
            val s = c.spot
            // Fields are space-separated, so ids and marks must hold no spaces. Each record has 13
            // fields, with "-" for an absent spot part or no keepers.
            out += "c ${c.member} ${c.id} ${c.mark} ${c.ts} ${c.deadline} ${c.learned} " +
                "${if (c.alerted) 1 else 0} ${if (c.scheduled) 1 else 0} " +
                "${fiveDecimals(s?.lat)} ${fiveDecimals(s?.lon)} ${s?.accuracy ?: "-"} " +
                c.keepers.joinToString(",").ifEmpty { "-" }
        }
        // Sorting makes the output deterministic, which equals and hashCode rely on.
        for ((m, ci) in checkIns.entries.sortedBy { it.key }) out += "i $m $ci"
        for ((m, a) in posted.entries.sortedBy { it.key }) out += "a $m ${a.first} ${a.second}"
        return out
    }

    /**
     * The round trip rounds spot coordinates to five decimals.
     */
    fun copy() = parse(getSaved())

    override fun equals(other: Any?) = other is QuietBook && other.getSaved() == getSaved()
    override fun hashCode() = getSaved().hashCode()

    companion object {
        /** Most clocks held at once */
        const val MAX_RECORDS = 100

        /** 36 hours */
        const val KEEP_MS = 129_600_000L

        /** 24 hours */
        const val KEEP_HIGH_RISK_MS = 86_400_000L

        /** 10 minutes */
        const val ALERT_GAP_MS = 600_000L

        /** Whether a record stamped [ts] is still kept at [now] */
        fun keeps(ts: Long, now: Long, highRisk: Boolean) =
            now - ts < (if (highRisk) KEEP_HIGH_RISK_MS else KEEP_MS)

        /**
         * Whether a verified clock with [deadline] is the one [state] shows as running or ran out.
         */
        fun keeps(state: State?, deadline: Long, verified: Boolean): Boolean =
            verified && deadline != 0L &&
                (if (state is State.Running) state.deadline == deadline
                else state is State.RanOut && state.deadline == deadline)

        fun parse(saved: List<String>): QuietBook {
            val b = QuietBook()
            for (line in saved) {
                val f = line.split(' ')
                when {
                    (f.size == 12 || f.size == 13) && f[0] == "c" -> {
                        // A field that does not parse skips the whole line.
                        val ts = f[4].toLongOrNull() ?: continue
                        val d = f[5].toLongOrNull() ?: continue
                        val learned = f[6].toLongOrNull() ?: continue
                        // Keys are taken as written, without stripping "web-" or applying
                        // MAX_RECORDS. A later line for the same member overwrites an earlier one,
                        // and an invalid spot becomes null.
                        b.clocks[f[1]] = Clock(
                            f[1], f[2], f[3], ts, d, f[9].toDoubleOrNull()?.let { lat ->
                                f[10].toDoubleOrNull()?.let { lon ->
                                    Spot(lat, lon, f[11].toIntOrNull()).takeIf { it.isValid() }
                                }
                            }, learned, f[7] == "1", f[8] == "1",
                            if (f.size < 13 || f[12] == "-") emptyList()
                            else f[12].split(',').filter(String::isNotEmpty),
                        )
                    }
                    f.size == 3 && f[0] == "i" ->
                        f[2].toLongOrNull()?.let { b.checkIns[f[1]] = it }
                    f.size == 4 && f[0] == "a" -> {
                        val at = f[2].toLongOrNull() ?: continue
                        val ci = f[3].toLongOrNull() ?: continue
                        b.posted[f[1]] = at to ci
                    }
                }
            }
            return b
        }

        /** A coordinate with five decimals, or "-" when absent */
        private fun fiveDecimals(d: Double?) =
            d?.let { String.format(Locale.ROOT, "%.5f", it) } ?: "-"
    }
}
