package it.blackout.mesh

import java.security.MessageDigest
import kotlin.math.abs

/**
 * A group's keys, one [Epoch] per generation, together with who may rotate them, which
 * branch of a forked line counts, and the message timer each generation carries.
 */
class Keyring {

    /** One generation of the group's keys. A forked line has several of these at the same [number]. */
    class Epoch(
        val number: Long,
        /** When the rotation that formed it was made. */
        val made: Long,
        val secret: ByteArray,
        /** The signed roster. Empty for an epoch kept for reading only. */
        val members: List<String> = emptyList(),
        val admins: List<String> = emptyList(),
        /** The code this rotation moves the group to, if any. */
        val code: String? = null,
        /** The door the removal came through, if this epoch came from one. */
        val via: String? = null,
        /** Who this rotation removes, if it is a removal. */
        val removes: String? = null,
        /** Who formed this epoch. */
        val by: String? = null,
        /** Where the maker stood in the order of the generation before. */
        val rank: Int = Int.MAX_VALUE,
        @Volatile var messageKeys: MessageKeys? = null,
        /** When we took it. */
        val taken: Long = made,
        /** The timer as the rotation carried it, in seconds. */
        val timerRaw: Int? = null,
        val timerSetHere: Boolean = false,
        timer: Int? = null,
        timerBy: String? = null,
        timerCounts: Boolean = false,
    ) {
        /** The timer in force for this epoch, as [Keyring] works it out. */
        @Volatile
        var timer: Int? = timer
            internal set

        @Volatile
        var timerBy: String? = timerBy
            internal set

        /** Whether the timer this epoch carries was set by someone allowed to set it. */
        @Volatile
        var timerCounts: Boolean = timerCounts
            internal set

        /**
         * Derived from the secret alone, so epochs sharing a secret share these keys and the hash.
         */
        val group: GroupCrypto = GroupCrypto.fromSecret(secret)
        val receipts: GroupCrypto = group.receipts()
        val intros: GroupCrypto = group.intros()
        val hash: String = sha256(secret)
        /** Names the epoch: the number alone does not, since forks share it. */
        val id: String = sha256("$hash|$number|${by ?: ""}|${code ?: ""}|${removes ?: ""}".toByteArray())

        /** When we kept it: the later of formation and taking. */
        val since: Long get() = maxOf(made, taken)

        /** The same epoch with an empty roster, kept for reading only. */
        fun forReadingOnly(): Epoch = Epoch(
            number, made, secret, emptyList(), admins, code, via, removes, by, rank,
            messageKeys, taken, timerRaw, timerSetHere, null, null, timerCounts,
        )

        /**
         * The sub-keys' roster comes first, so a reading-only copy, which keeps its message keys,
         * still lists its senders.
         */
        val roster: List<String> get() = messageKeys?.members ?: members

        /**
         * A "web-" sender matches the roster entry without the prefix.
         */
        fun lists(sender: String) = sender.removePrefix("web-") in roster

        /** Opens a packet with the sub-keys where they are here, otherwise as a signed packet
         *  from someone on the roster. */
        fun open(p: Packet): GroupCrypto.Opened? {
            val keys = messageKeys
            if (keys != null) {
                group.header(p)?.let { (i, n) ->
                    keys.key(i, n)?.let { mk ->
                        group.openWith(mk, i, n, p)?.let { o ->
                            // The slot a packet names must belong to its sender.
                            if (keys.members.getOrNull(i) != o.message.sender.removePrefix("web-"))
                                return null
                            o.leaf = Leaf(this, i, n)
                            o.opener = this
                            return o
                        }
                    }
                }
            }
            // Without sub-keys, or when they do not open it, only a signed packet from someone on
            // the roster is accepted.
            return group.openSigned(p)?.takeIf { lists(it.message.sender) }
                ?.also { it.opener = this }
        }

        /** A receipt, and only from someone on the roster. */
        fun openReceipt(p: Packet): GroupCrypto.Opened? =
            receipts.openSigned(p)?.takeIf { lists(it.message.sender) }

        companion object {
            /** Builds an epoch with its keys derived from the rotation's secret. */
            fun fresh(
                number: Long,
                made: Long,
                secret: ByteArray,
                members: List<String>,
                admins: List<String>,
                code: String? = null,
                via: String? = null,
                removes: String? = null,
                by: String? = null,
                rank: Int = Int.MAX_VALUE,
                taken: Long = made,
                timerRaw: Int? = null,
                timerSetHere: Boolean = false,
                timer: Int? = null,
                timerCounts: Boolean = false,
            ) = Epoch(
                number, made, MessageKeys.outer(secret), members, admins, code, via, removes, by,
                rank, MessageKeys.of(secret, members), taken, timerRaw, timerSetHere, timer, null,
                timerCounts,
            )

            private fun sha256(b: ByteArray): String =
                MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
        }
    }

    sealed class Taken {
        object Ignored : Taken()
        /** A removal naming us. */
        class Removed(val number: Long, val rank: Int, val by: String) : Taken()
        /** A removal reached us before we held any keys, and the group is closed to us. */
        object Closed : Taken()
        /** A new epoch was added; [moveTo] is the code to follow, if any. */
        class Added(val epoch: Epoch, val moveTo: String?, val back: Boolean) : Taken()
        /** A rotation we could not open but should have been part of. */
        class LeftOut(val number: Long, val rank: Int) : Taken()
    }

    data class Timer(val seconds: Int?, val by: String?, val counts: Boolean = false)

    private val list = ArrayList<Epoch>()

    @get:Synchronized
    @set:Synchronized
    var closed = false

    /** Marks of parts already opened, so none is opened twice. */
    private val parts = RecentIds(MAX_PARTS)
    private var partsChanged = false
    /** Per maker, when parts of theirs failed to open. */
    private val unopened = HashMap<String, ArrayDeque<Long>>()
    /** Per maker, when keys of theirs were taken. */
    private val lately = HashMap<String, ArrayDeque<Long>>()
    private val answered = HashMap<String, Long>()

    /**
     * Returns false only for an id already held; a new epoch counts as added even when the limits
     * below then drop it.
     */
    @Synchronized fun add(e: Epoch): Boolean {
        if (list.any { it.id == e.id }) return false
        list += e
        // Limits the reading-only epochs one maker can keep here.
        if (e.members.isEmpty() && e.by != null) {
            val returns = list.filter { it.members.isEmpty() && it.by == e.by }
            // Drops the last in order of that maker's reading-only epochs, which may be the one
            // just added; at most four are kept per maker.
            if (returns.size > MAX_READING_PER_MAKER) list.remove(returns.maxWith(order))
        }
        // Past the limit the last epoch in order goes, a reading-only one where there is one.
        if (list.size > MAX_EPOCHS) {
            val stale = list.filter { it.members.isEmpty() }
            // With more than 64 epochs, the current one, first in order, is never the one dropped.
            list.remove((stale.ifEmpty { list }).maxWith(order))
        }
        retime()
        return true
    }

    /** Works out the timer in force for each epoch, from the lowest number up. An epoch's own
     *  timer counts only when it was set by an admin of the generation before; otherwise it
     *  inherits the timer of the epoch it follows. */
    private fun retime() {
        val cur = currentOrNull() ?: return
        // Lowest number first, so each ancestor's timer is settled before the epochs that follow
        // it.
        for (e in list.sortedBy { it.number }) {
            val fork = e.members.isEmpty()
            if (fork && !standsIn(e)) {
                e.timer = null; e.timerBy = null; e.timerCounts = false; continue
            }
            val onLine = list.any { it.number == e.number - 1 && it.members.isNotEmpty() }
            val line = if (onLine) counting(e.number - 1, cur) else emptyList()
            if (fork) e.timerCounts = e.timerRaw != null
            else if (onLine) e.timerCounts = e.timerRaw != null && line.any { (e.by ?: "") in it.admins }
            // Standing reading-only epochs one below that carry a timer of their own are also
            // candidates for the ancestor.
            val these = list.filter {
                it.number == e.number - 1 && it.members.isEmpty() && it.timerRaw != null && standsIn(it)
            }
            val anc = (line + these).minWithOrNull(order)
            val raw = e.timerRaw
            if (e.timerCounts && raw != null) {
                if (e.timerSetHere) e.timerBy = e.by
                else if (anc != null) {
                    // Repeating the timer found below keeps whoever set it.
                    e.timerBy = if (anc.timer == raw) anc.timerBy else if (anc.timer == null) null else e.by
                }
                e.timer = raw
                continue
            }
            // With no ancestor, the timer stays as it was built.
            if (anc != null) {
                e.timer = anc.timer
                e.timerBy = anc.timerBy
            }
        }
    }

    /** Whether a reading-only epoch still stands in the group's order: it won at its number,
     *  its maker has not been removed since, and its maker is an admin both of the member epoch
     *  it lost to and of the generation before. */
    private fun standsIn(e: Epoch): Boolean {
        // An epoch with no maker never stands.
        val who = e.by ?: return false
        if (e.members.isNotEmpty() || !won(e) || outSince(who, e.number)) return false
        val line = list.filter { it !== e && it.number == e.number && it.members.isNotEmpty() }
            .minWithOrNull(order) ?: return false
        if (who !in line.admins) return false
        val parent = list.filter { it.number == e.number - 1 && it.members.isNotEmpty() }.minWithOrNull(order)
        return when (val r = parent) {
            // With no member epoch one below, only an epoch made by an admin of the generation
            // before stands.
            null -> e.rank == BY_ADMIN
            else -> who in r.admins
        }
    }

    /** The winning epoch at each number, lowest number first. */
    @Synchronized fun lineEpochs(): List<Epoch> =
        list.filter { it.members.isNotEmpty() || standsIn(it) }.groupBy { it.number }.toSortedMap()
            .values.map { it.minWith(order) }

    @Synchronized fun timer(): Timer {
        val cur = currentOrNull()
        return if (cur != null) Timer(cur.timer, cur.timerBy, cur.timerCounts) else Timer(null, null)
    }

    /** The timer of every epoch, by epoch id. */
    @Synchronized fun timers(): Map<String, Timer> =
        list.associateBy({ it.id }) { Timer(it.timer, it.timerBy, it.timerCounts) }

    /** Whether [maker] is an admin of the generation a rotation follows. */
    @Synchronized fun setsTimer(r: Rekey, maker: String): Boolean {
        val cur = currentOrNull() ?: return false
        return counting(r.epoch - 1, cur).any { maker in it.admins }
    }

    /** Every member of any epoch. */
    @Synchronized fun everyone(): Set<String> =
        list.flatMapTo(HashSet()) { it.members }

    /**
     * On some roster and not removed by any winning epoch.
     */
    @Synchronized fun inGroup(id: String) = list.any { id in it.members } && list.none { it.removes == id && won(it) }

    @Synchronized fun openedParts(): List<String> = parts.toList()

    @Synchronized fun restoreParts(marks: Collection<String>) {
        marks.forEach { parts.add(it) }
    }

    /** Whether the opened parts changed since last asked. */
    @Synchronized fun partsToSave(): Boolean {
        val c = partsChanged
        partsChanged = false
        return c
    }

    /** Whether [maker] has had too many parts fail to open within the hour, or, while joining,
     *  everybody together has. */
    private fun triedOut(maker: String, now: Long, joining: Boolean): Boolean {
        // abs counts failures stamped ahead of now as well as behind.
        fun recent(q: ArrayDeque<Long>) = q.count { abs(now - it) < HOUR_MS }
        if ((unopened[maker]?.let { recent(it) } ?: 0) >= MAX_UNOPENED_PER_HOUR) return true
        // While joining, 16 misses across all makers within the hour stop further opens.
        if (joining && unopened.values.sumOf { recent(it) } >= MAX_UNOPENED_JOINING) return true
        return false
    }

    private fun didNotOpen(maker: String, now: Long) {
        // Past 400 makers the whole record is cleared, which bounds memory but forgets every
        // count.
        if (unopened.size > 400) unopened.clear()
        val q = unopened.getOrPut(maker) { ArrayDeque() }
        q.addLast(now)
        // Only four entries matter for the limit, so no more are kept.
        while (q.size > MAX_UNOPENED_PER_HOUR) q.removeFirst()
    }

    /** Whether a generation at [number] made at [made] has been superseded for longer than [KEEP_MS]. */
    private fun past(number: Long, made: Long, now: Long): Boolean =
        list.filter { it.number > number }.minOfOrNull { it.since }?.let { maxOf(it, made) < now - KEEP_MS } ?: false

    /**
     * Throws when no epoch is held.
     */
    @Synchronized fun current() = currentOrNull()!!

    /**
     * Highest number first, a move before a plain rotation, then the lowest rank.
     */
    @Synchronized fun currentOrNull(): Epoch? = list.minWithOrNull(order)

    /** The first epoch in order that moves the group to a code. */
    @Synchronized fun lastMove(): Epoch? = list.filter { it.code != null }.minWithOrNull(order)

    /** Whether [e] won at its number and is the latest move, or stands beside another move at
     *  its number. */
    @Synchronized fun leads(e: Epoch): Boolean {
        if (!won(e)) return false
        return lastMove() === e || list.any { it !== e && it.code != null && it.number == e.number }
    }

    /** Who the moves at [number] remove, counting only moves by makers not themselves removed
     *  there that either won or come from a current admin. */
    private fun goneAt(number: Long): Set<String> {
        val cur = currentOrNull() ?: return emptySet()
        val gone = HashSet<String>()
        // Taken in order, so once a move removes a maker, that maker's own moves further down no
        // longer count.
        for (e in list.filter { it.code != null && it.number == number }.sortedWith(order))
            if (e.by !in gone && (won(e) || e.by in cur.admins)) e.removes?.let { gone += it }
        return gone
    }

    /** Whether [who] was removed by a winning epoch numbered [from] or higher. */
    private fun outSince(who: String?, from: Long) =
        who != null && list.any { it.removes == who && it.number >= from && won(it) }

    /** Current members that a move has removed. */
    @Synchronized fun stillToRemove(): List<String> {
        val cur = currentOrNull() ?: return emptyList()
        val gone = list.filter { it.code != null }.map { it.number }.distinct()
            .flatMap { goneAt(it) }.toSet()
        return cur.members.filter { it in gone }
    }

    /** Admins of the other epochs at the current number who are neither current admins nor removed. */
    @Synchronized fun rivalAdmins(): List<String> {
        val cur = currentOrNull() ?: return emptyList()
        val gone = goneAt(cur.number)
        return (list.filter { it.number == cur.number && it !== cur && it.by !in gone }
            .flatMap { it.admins }.distinct() - cur.admins.toSet() - gone)
    }

    @Synchronized fun movedOn(r: Rekey, maker: String): Boolean {
        val cur = currentOrNull() ?: return false
        // outSince from 0 means any winning removal of the maker, at any number.
        return r.removal && maker in cur.admins && !outSince(maker, 0)
    }

    /** Takes a rotation from [maker]: opens the part addressed to [me] with [open] and adds the
     *  epoch it carries, or says why not. */
    @Synchronized fun take(
        r: Rekey, maker: String, me: String, door: String, oldDoor: Boolean, removedAt: Pair<Long, Int>?,
        now: Long = System.currentTimeMillis(),
        pinned: Boolean = true,
        removedBy: String? = null,
        named: Boolean = pinned,
        inUse: Collection<String> = emptyList(),
        timer: Int? = null,
        open: (ByteArray) -> ByteArray,
    ): Taken {
        val seniority = rank(r, maker)
        val mine = r.parts.firstOrNull { it.first == me }
        // We are listed but were given no part, so the rotation is not ours to read.
        if (mine == null && me in r.members) return Taken.Ignored
        // Once removed, we take only a removal that carries a part for us and outranks the one
        // that removed us.
        if (removedAt != null && (!r.removal || mine == null || !undoes(r, seniority, removedAt, removedBy)))
            return Taken.Ignored
        val admins = admit(r, maker, if (oldDoor) door else null, now, pinned) ?: return Taken.Ignored
        val cur = currentOrNull()
        val below = oldDoor && overrules(r, maker, door)
        // Returns before the checks on our own part, so a removal naming us counts even when it
        // carries no part for us.
        if (r.removal && r.answers == me && cur != null && (r.epoch >= cur.number || below) && !outranked(r, maker))
            return Taken.Removed(r.epoch, seniority, maker)
        if (mine == null) {
            // A removal with no part for us, while we hold no keys, closes the group to us only
            // when it named us.
            return if (r.removal && cur == null && named) {
                closed = true
                Taken.Closed
            } else Taken.Ignored
        }
        // An older plain rotation whose generation was superseded more than KEEP_MS ago is not
        // kept, even for reading.
        if (!r.removal && cur != null && r.epoch < cur.number && past(r.epoch, r.made, now)) return Taken.Ignored
        val level = standing(r, maker)
        // Checked before opening, so a replayed part never reaches open and is never counted as a
        // failure.
        val mark = partMark(mine.second, maker, r)
        if (parts.contains(mark)) return Taken.Ignored
        // Once tried out, open is not called and the miss is not counted again below; a newer
        // rotation can still come back as LeftOut.
        val tried = !triedOut(maker, now, cur == null)
        return (if (tried) open(mine.second) else null)?.let { Rekey.unbox(it, r.removal) }?.let { (secret, code) ->
            if (code != null && code in inUse) return Taken.Ignored
            // Marked only after it opened, so a part that failed can be tried again once the
            // hourly limit clears.
            parts.add(mark)
            partsChanged = true
            // An older plain rotation is kept for reading only and inherits no timer.
            val forReadingOnly = cur != null && r.epoch < cur.number && !r.removal
            // With no keys, the maker must be an admin in the rotation itself. After that, any
            // removal may set the timer, and any other rotation only from an admin of the
            // generation before.
            val mayTime = timer != null && (if (cur == null) maker in r.admins else r.removal || level == BY_ADMIN)
            val inherited = cur?.let { counting(r.epoch - 1, it).firstOrNull()?.timer }
            val e = Epoch.fresh(
                r.epoch, r.made, secret, r.members, admins, code,
                via = if (r.removal) door else null,
                removes = if (r.removal) r.answers else null,
                by = maker, rank = level, taken = now, timerRaw = timer,
                timer = if (forReadingOnly) null else inherited, timerCounts = mayTime,
            )
            // Worked out before add, because add can change the current epoch and with it which
            // generation counts as the one before.
            val counted = !exempt(r, maker)
            // A duplicate id returns Ignored with the mark already added, so that part is never
            // opened again.
            if (!add(if (forReadingOnly) e.forReadingOnly() else e)) return Taken.Ignored
            if (counted) arrived(maker, now)
            val follow = code != null && (leads(e) || below && won(e))
            if (follow) dropAbove(e.number)
            Taken.Added(e, if (follow) code else null, removedAt != null)
        } ?: run {
            // A miss is counted only when open actually ran.
            if (tried) didNotOpen(maker, now)
            if (!r.removal && !oldDoor && cur != null && (r.epoch > cur.number ||
                    r.epoch == cur.number && cur.code == null && level <= cur.rank))
                Taken.LeftOut(r.epoch, level)
            else Taken.Ignored
        }
    }

    /** Whether a removal undoes the one that removed us at [at]. */
    private fun undoes(r: Rekey, seniority: Int, at: Pair<Long, Int>, by: String?): Boolean =
        if (r.epoch == at.first) seniority < at.second
        else r.epoch < at.first && by != null && seniority < place(r.epoch - 1, by)

    /** Whether a removal below the move that left through [door] outranks every later move. */
    private fun overrules(r: Rekey, maker: String, door: String): Boolean {
        val left = list.filter { it.code != null && it.via == door }.minWithOrNull(order) ?: return false
        if (!r.removal || r.epoch >= left.number) return false
        val mine = rank(r, maker)
        // A later move with no maker blocks it. So does a later move whose maker places at or
        // above this maker one generation below.
        return mine != Int.MAX_VALUE && list.none {
            it.code != null && it.number > r.epoch && (it.by == null || place(r.epoch - 1, it.by) <= mine)
        }
    }

    @Synchronized fun dropAbove(number: Long) {
        list.removeAll { it.number > number }
        retime()
    }

    @Synchronized fun removedBefore(id: String, ts: Long) =
        list.any { it.removes == id && ts > it.made && won(it) }

    /** Whether [id] is on no member roster, or was removed by a winning epoch (after [ts] if [had]). */
    @Synchronized fun shutOut(id: String, ts: Long, had: Boolean): Boolean {
        val lists = list.filter { it.members.isNotEmpty() }
        // With no member rosters held, only a winning removal shuts someone out.
        if (lists.isNotEmpty() && lists.none { id in it.members }) return true
        return list.any { it.removes == id && won(it) && (!had || ts > it.made) }
    }

    /** Whether [id] is on the winning roster of every generation from [e] up to the current
     *  one, and has not been removed. */
    @Synchronized fun listsThrough(id: String, e: Epoch): Boolean {
        val who = id.removePrefix("web-")
        val cur = currentOrNull() ?: return false
        // e must be held itself, be a member epoch, and be no higher than the current one.
        if (list.none { it === e } || e.members.isEmpty() || e.number > cur.number) return false
        var n = e.number
        while (n <= cur.number) {
            // A generation with no member epoch breaks the line.
            val d = list.filter { it.number == n && it.members.isNotEmpty() }.minWithOrNull(order)
                ?: return false
            if (who !in d.members) return false
            n++
        }
        return list.none { it.removes == who && won(it) }
    }

    /** Whether no other epoch at the same number comes before [e] in order. */
    @Synchronized fun won(e: Epoch) = list.none { it !== e && it.number == e.number && order.compare(it, e) < 0 }

    @Synchronized fun rank(r: Rekey, maker: String): Int = place(r.epoch - 1, maker)

    /** The best index of [id] among the admins of the counting epochs at [number]. */
    private fun place(number: Long, id: String): Int {
        val cur = currentOrNull() ?: return Int.MAX_VALUE
        // Without this, counting would fall back to the current epoch and give a maker a place in
        // a generation we never held.
        if (list.none { it.number == number }) return Int.MAX_VALUE
        return counting(number, cur).map { it.admins.indexOf(id) }.filter { it >= 0 }.minOrNull() ?: Int.MAX_VALUE
    }

    /** [BY_ADMIN] when [maker] is an admin of the generation before, the rank for removals. */
    @Synchronized fun standing(r: Rekey, maker: String): Int {
        // For a removal, the standing is its plain rank.
        if (r.removal) return rank(r, maker)
        // With no keys, the rotation's own admin list decides.
        val cur = currentOrNull() ?: return if (maker in r.admins) BY_ADMIN else Int.MAX_VALUE
        return if (counting(r.epoch - 1, cur).any { maker in it.admins }) BY_ADMIN
            else Int.MAX_VALUE
    }

    /** Whether a move at the same number was made by someone of higher rank. */
    @Synchronized fun outranked(r: Rekey, maker: String): Boolean {
        val mine = rank(r, maker)
        return list.any { it.code != null && it.number == r.epoch && it.rank < mine }
    }

    /** The admins a rotation from [maker] brings in, or null when it is not admitted. */
    @Synchronized fun admit(
        r: Rekey, maker: String, oldDoor: String?, now: Long = System.currentTimeMillis(), pinned: Boolean = true,
    ): List<String>? {
        // Example: made 600_000 ms after now is still admitted; 600_001 ms after is not.
        if (r.epoch !in 1..MAX_EPOCH || r.made < 0 || r.made > now + MAX_AHEAD_MS || r.members.size > MAX_MEMBERS) return null
        // With no keys we take the rotation's own admins. That holds only when it came through no
        // old door, was pinned, and the group is not closed to us.
        val cur = currentOrNull() ?: return if (oldDoor == null && pinned && !closed) r.admins else null
        // At most 1000 generations past the current one.
        if (r.epoch > cur.number + MAX_JUMP) return null
        // A removed maker may not rotate.
        if (list.any { it.removes == maker && won(it) && (!r.removal || it.number == r.epoch - 1 || (oldDoor == null && it.number > r.epoch)) }) return null
        if (r.removal && list.none { it.number == r.epoch - 1 }) return null
        val before = counting(r.epoch - 1, cur)
        val byAdmin = before.any { maker in it.admins }
        if (r.removal && (!byAdmin || r.answers in r.members)) return null
        if (oldDoor != null) {
            val left = list.filter { it.code != null && it.via == oldDoor }.minWithOrNull(order)
                ?: return null
            // Through an old door, a removal must sit at or below the move that left through it,
            // and strictly below only when it overrules. Any other rotation must sit strictly
            // below that move.
            if (if (r.removal) !(r.epoch <= left.number && (r.epoch >= left.number || overrules(r, maker, oldDoor))) else r.epoch >= left.number) return null
        }
        if (!byAdmin && (tooSoon(maker, r.made) || manyLately(maker, now))) return null
        val knownMaker = list.any { maker in it.members }
        // For an older generation, a known maker who is not an admin gets the admins of the
        // generation before, not the ones the rotation names.
        if (r.epoch < cur.number) return if (knownMaker) (if (byAdmin) r.admins else before[0].admins) else null
        // A non-admin may rotate only as a member of the generation before, and without changing
        // its roster.
        if (!byAdmin && (maker !in before[0].members || r.members.toSet() != before[0].members.toSet())) return null
        return if (byAdmin) r.admins else before[0].admins
    }

    /** The current epoch first, then the rest. */
    @Synchronized fun all(): List<Epoch> {
        val c = currentOrNull() ?: return emptyList()
        return listOf(c) + list.filter { it !== c }
    }

    /** Drops the epochs superseded for longer than [KEEP_MS], with their siblings at the same
     *  number, and returns them. */
    @Synchronized fun expire(now: Long): List<Epoch> {
        val c = currentOrNull() ?: return emptyList()
        // Superseded time is the earliest since of any higher epoch, but never before e was made.
        // Example: e made at 500 with a higher epoch since 1_000 goes once now exceeds 1_000 +
        // 604_800_000.
        val old = list.filter { e ->
            e !== c && (list.filter { it.number > e.number }.minOfOrNull { it.since }
                ?.let { maxOf(it, e.made) < now - KEEP_MS } ?: false)
        }
        // When an expired epoch won at its number, every sibling at that number goes with it.
        val gone = old + list.filter { e -> e !== c && e !in old && old.any { it.number == e.number && won(it) } }
        list.removeAll(gone.toSet())
        return gone
    }

    private fun manyLately(maker: String, now: Long) =
        (lately[maker]?.count { now - it < HOUR_MS } ?: 0) >= MAX_KEYS_PER_HOUR

    private fun arrived(maker: String, now: Long) {
        if (lately.size > 400) lately.clear()
        val q = lately.getOrPut(maker) { ArrayDeque() }
        q.addLast(now)
        while (q.size > MAX_KEYS_PER_HOUR) q.removeFirst()
    }

    /** The member epochs at [number] in order, less those made by someone removed since,
     *  the winner always kept; the current epoch when there are none. */
    private fun counting(number: Long, cur: Epoch): List<Epoch> =
        list.filter { it.number == number && it.members.isNotEmpty() }.sortedWith(order)
            .filterIndexed { i, e -> i == 0 || !outSince(e.by, number) }
            .ifEmpty { listOf(cur) }

    /** Whether [maker] is exempt from the rate limit: no keys yet, or an admin of the generation before. */
    private fun exempt(r: Rekey, maker: String): Boolean {
        val cur = currentOrNull() ?: return true
        return counting(r.epoch - 1, cur).any { maker in it.admins }
    }

    /** Whether [maker] already made an epoch within the hour of [made]. */
    @Synchronized fun tooSoon(maker: String, made: Long) =
        list.any { it.by == maker && abs(it.made - made) < HOUR_MS }

    /** Whether a member sent a rotation for an older generation, made after the current one;
     *  answered at most once an hour per member. */
    @Synchronized fun behind(r: Rekey, maker: String, now: Long = System.currentTimeMillis()): Boolean {
        val c = currentOrNull() ?: return false
        if (r.removal || r.epoch >= c.number || r.made <= c.made || r.made > now + MAX_AHEAD_MS || maker !in c.members) return false
        // Answers each member at most once an hour; the record is cleared past 400 members.
        if (answered[maker]?.let { abs(now - it) < HOUR_MS } ?: false) return false
        if (answered.size > 400) answered.clear()
        answered[maker] = now
        return true
    }

    companion object {
        /**
         * 604,800,000 ms is seven days.
         */
        const val KEEP_MS = 604_800_000L
        const val HOUR_MS = 3_600_000L
        /**
         * Six hours.
         */
        const val MAX_DELAY_MS = 21_600_000L
        const val MAX_MEMBERS = 100
        private const val MAX_EPOCHS = 64
        private const val MAX_READING_PER_MAKER = 4
        private const val MAX_PARTS = 512
        private const val MAX_UNOPENED_PER_HOUR = 4
        private const val MAX_UNOPENED_JOINING = 16
        private const val MAX_KEYS_PER_HOUR = 4
        /**
         * Equals 2^53.
         */
        private const val MAX_EPOCH = 9_007_199_254_740_992L
        private const val MAX_JUMP = 1000L
        /**
         * Ten minutes.
         */
        private const val MAX_AHEAD_MS = 600_000L
        /** The standing of an admin of the generation before. */
        const val BY_ADMIN = Int.MAX_VALUE - 1

        /** Highest number first, then epochs with a code, then rank, hash, maker and code. */
        private val order: Comparator<Epoch> = compareByDescending<Epoch> { it.number }
            .thenBy { it.code == null }
            .thenBy { it.rank }
            .thenBy { it.hash }
            .thenBy { it.by ?: "" }
            .thenBy { it.code ?: "" }

        fun weeklyDue(made: Long, now: Long, delay: Long) = now >= made + KEEP_MS + delay

        /**
         * Example: made at 0 is overdue from 626_400_000, seven days and six hours later.
         */
        fun overdue(made: Long, now: Long) = now >= made + KEEP_MS + MAX_DELAY_MS

        /** A mark for a part, so the same part is never opened twice. */
        fun partMark(box: ByteArray, maker: String, r: Rekey): String =
            MessageDigest.getInstance("SHA-256").run {
                update(box)
                // The rotation's number, time and kind go into the mark, so the same box under
                // other rotation data gets another mark; 16 bytes give 32 hex characters.
                digest("|$maker|${r.epoch}|${r.made}|${if (r.removal) 1 else 0}".toByteArray())
            }.take(16).joinToString("") { "%02x".format(it) }
    }
}
