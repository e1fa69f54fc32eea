package it.blackout.mesh

/**
 * How much the spool may hold: bytes and entries across
 * everything, and a much smaller budget just for messages for a
 * door we don't hold.
 *
 * Everything below is a pure decision — nothing here touches a
 * database — so the caps and the order items leave in are written
 * down in one place.
 */
object StoreCap {

    /** What a held entry is, which decides what stays the longest:
     *  under [overflow] they leave in this order. */
    enum class Kind {
        /**
         * Declaration order is the leaving order: overflow sorts by ordinal, so moving a constant
         * changes which kind goes first.
         */
        UNREADABLE,
        DOOR,
        PUBLIC,
        GROUP,
    }

    class Entry(val id: String, val ts: Long, val size: Int, val kind: Kind)

    /**
     * 40 × 1024 × 1024 = 41,943,040 bytes; caps are exceeded only when strictly greater.
     */
    const val MAX_BYTES = 40L * 1024 * 1024
    const val MAX_COUNT = 20_000
    const val DOOR_BYTES = 4L * 1024 * 1024
    const val DOOR_COUNT = 1000

    /**
     * What has to leave so the spool fits. First the oldest door
     * entries past the door budget; then, if the whole is still
     * too big, by kind — unreadable, door, public, group — oldest
     * first within each.
     */
    fun overflow(
        entries: Collection<Entry>, maxBytes: Long = MAX_BYTES,
        maxCount: Int = MAX_COUNT, doorBytes: Long = DOOR_BYTES,
        doorCount: Int = DOOR_COUNT,
    ): List<String> {
        val out = ArrayList<String>()
        val door = entries.filter { it.kind == Kind.DOOR }
        var doorTotal = door.sumOf { it.size.toLong() }
        var doorLeft = door.size
        // Ties on ts fall back to id, so the same input always yields the same list.
        if (doorTotal > doorBytes || doorLeft > doorCount) for (e in door.sortedWith(compareBy({ it.ts }, { it.id }))) {
            // Stops as soon as both door limits hold; for example, 5 MB of door entries with the
            // oldest at 1.5 MB loses only that one.
            if (doorTotal <= doorBytes && doorLeft <= doorCount) break
            out += e.id; doorTotal -= e.size; doorLeft--
        }
        val gone = out.toHashSet()
        // Door entries already chosen are left out, so the second pass neither counts nor lists
        // them twice.
        val keep = if (gone.isEmpty()) entries else entries.filter { it.id !in gone }
        var total = keep.sumOf { it.size.toLong() }
        var left = keep.size
        if (total <= maxBytes && left <= maxCount) return out
        // Door entries that stayed can still leave here, after every unreadable one.
        for (e in keep.sortedWith(compareBy({ it.kind.ordinal }, { it.ts }, { it.id }))) {
            if (total <= maxBytes && left <= maxCount) break
            out += e.id; total -= e.size; left--
        }
        return out
    }

    /** Whether a door holds more than it may: past 2,000 entries
     *  or 8 MB. */
    fun doorFull(count: Int, bytes: Long) = count > 2000 || bytes > 8L * 1024 * 1024

    /**
     * The kind of a door's piece: DOOR, unless it's ours or we're
     * a member, then GROUP.
     */
    fun door(mine: Boolean, member: Boolean): Kind = when {
        !mine && !member -> Kind.DOOR
        else -> Kind.GROUP
    }

    /**
     * Where an arriving piece lands: UNREADABLE when it couldn't
     * be read, PUBLIC when [understood], otherwise GROUP.
     */
    fun received(ok: Boolean?, understood: Boolean = false): Kind = when {
        // Only an explicit false counts as unreadable; null falls through like true.
        ok == false -> Kind.UNREADABLE
        understood -> Kind.PUBLIC
        else -> Kind.GROUP
    }

    /** The identity a piece is held under: its id when [first],
     *  otherwise its router key. */
    fun name(p: Packet, first: Boolean): String =
        if (first) p.id else MeshRouter.key(p)

    /** What goes in the gossip header: the name cut to sixteen
     *  characters. */
    fun packetId(name: String): String = name.take(16)

    /** One held piece, told without what's in it: its id, when it
     *  came, who holds it, and whether it's ours. */
    class Held(val id: String, val ts: Long, val holder: String, val own: Boolean = false)

    /**
     * What to drop so no more than [max] pieces are held. Holders
     * past a quarter of [max] lose their oldest first, the biggest
     * holder each time; only past that does the plain oldest go.
     * Our own go last.
     */
    fun everyone(entries: Collection<Held>, max: Int): List<String> {
        // How many must go; zero or less means nothing is dropped.
        var left = entries.size - max
        if (left <= 0) return emptyList()
        val byAge = compareBy<Held>({ it.ts }, { it.id })
        val others = entries.filter { !it.own }.sortedWith(byAge)
        val byHolder = HashMap<String, ArrayDeque<Held>>()
        // Each queue is oldest-first because others is already sorted by age.
        for (e in others) byHolder.getOrPut(e.holder) { ArrayDeque() }.addLast(e)
        // The same queues as byHolder, only for holders past a quarter of max
        val big = HashMap(byHolder.filterValues { it.size > max / 4 })
        val out = ArrayList<String>()
        val gone = HashSet<String>()
        var plain = 0
        // Never drops more than the pieces that aren't ours.
        while (left > 0 && out.size < others.size) {
            // Equal sizes go to the greater key, so the choice is repeatable.
            val top = big.entries.maxWithOrNull(
                compareBy<Map.Entry<String, ArrayDeque<Held>>>({ it.value.size }, { it.key })
            )
            val drop = if (top != null) {
                // the biggest holder's oldest
                top.value.removeFirst().also {
                    // A holder leaves big once it is down to the quarter, and never comes back.
                    if (top.value.size <= max / 4) big.remove(top.key)
                }
            } else {
                // Nobody past a quarter of max: plain oldest
                while (others[plain].id in gone) plain++
                others[plain].also { byHolder[it.holder]?.removeFirst() }
            }
            gone += drop.id; out += drop.id; left--
        }
        // Ours, only once everyone else is gone
        if (left > 0) entries.filter { it.own }.sortedWith(byAge).take(left).forEach { out += it.id }
        return out
    }
}
