/*
 * Queues mesh packets for posting to relays, tracks each post until relays answer, and remembers
 * which packet keys are already on relays. Packets enter through offer: fresh own packets go to
 * the own lane, and everything else waits in candidates behind a jittered due time. toCheck hands
 * out candidates in batches, and checked moves the ones relays lack into own or missing. next
 * serves own first, then missing when bridged; posted turns the handed item into a flight keyed by
 * event id. answer, expire and fromRelay close flights, either marking the key sent or requeuing
 * it for up to TRIES attempts.
 */
package it.blackout.mesh

import kotlin.random.Random

class RelayOutbox(
    sentIds: Collection<String> = emptyList(),
    private val now: () -> Long = System::currentTimeMillis,
    private val jitter: () -> Long = { Random.nextLong(JITTER_MS) }
) {
    private val own = Lane(OWN_MAX)
    private val candidates = Lane(CANDIDATES_MAX, QUEUE_BYTES)
    private val missing = Lane(MISSING_MAX, QUEUE_BYTES)
    private val flying = HashSet<String>()
    // Only seeded ids containing ':' are kept.
    private val sent = RecentIds(SENT_MAX, sentIds.filter { ':' in it })
    private val onRelays = bounded<Boolean>(ON_RELAYS_MAX)
    // Above FLIGHTS_MAX the eldest flight is dropped, and if it was still open its key leaves
    // flying so the packet can be offered again.
    private val flights = object : LinkedHashMap<String, Flight>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Flight>?) =
            if (size <= FLIGHTS_MAX) false else {
                eldest?.value?.let { if (!it.over) flying.remove(it.item.key) }
                true
            }
    }
    private val tries = bounded<Int>(2_000)
    private val due = bounded<Long>(5_000)
    // Carries items from next or toCheck to posted or checked, so mine and from survive the round
    // trip.
    private val handed = bounded<Item>(HANDED_MAX)
    // Maps each link to the turn number it was last served at; lower means waiting longer.
    private val served = HashMap<String, Long>()
    private var turns = 0L
    private val newestFirst = compareByDescending<Item> { it.packet.ts }.thenBy { it.key }

    @Volatile
    var changed = false
        private set

    // Insertion-ordered map that drops its eldest entry once it holds more than max entries.
    private fun <V> bounded(max: Int) = object : LinkedHashMap<String, V>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, V>?) = size > max
    }

    @Synchronized
    fun offer(p: Packet, mine: Boolean, from: String = "") {
        val t = now()
        val k = MeshRouter.key(p)
        // Already sent, in flight or seen on a relay: nothing to do.
        if (k in sent || k in flying || k in onRelays) return
        // 604_800_000 ms is seven days; older packets are never queued.
        if (p.ts < t - 604_800_000L) return
        // A fresh offer resets the retry count.
        tries.remove(k)
        val i = Item(p, k, mine, if (mine) "" else from)
        // Own packets older than FRESH_MS fall through to candidates with mine still true;
        // getOrPut keeps an earlier due time on re-offer.
        if (mine && p.ts > t - FRESH_MS) put(own, i)
        else if (k !in missing && k !in own && put(candidates, i))
            due.getOrPut(k) { t + jitter() }
    }

    @Synchronized
    fun next(bridged: Boolean): Pair<Packet, Boolean>? {
        // Own packets always win; missing is served only while bridged.
        val i = newest(own) ?: (if (bridged) turn(missing) else null) ?: return null
        handed[i.key] = i
        return i.packet to i.mine
    }

    private fun old(q: Lane) {
        val cut = now() - 604_800_000L
        q.queue.values.filter { it.packet.ts < cut }.forEach { q.remove(it.key) }
    }

    private fun newest(q: Lane): Item? {
        old(q)
        val i = q.queue.values.maxByOrNull { it.packet.ts } ?: return null
        q.remove(i.key)
        return i
    }

    // Takes turns between links: the one served longest ago goes first, then the newest packet.
    private fun turn(q: Lane): Item? {
        old(q)
        // Links not yet seen get new, higher turn numbers in newest-packet order. Example: with
        // A=5 known, new B (ts 100) and C (ts 90) become 6 and 7, so A goes before B, and B before
        // C.
        q.queue.values.filter { it.from !in served }.sortedWith(newestFirst)
            .forEach { if (it.from !in served) served[it.from] = ++turns }
        val i = q.queue.values.minWithOrNull(
            compareBy<Item> { served[it.from] ?: 0L }.then(newestFirst)
        ) ?: return null
        q.remove(i.key)
        served[i.from] = ++turns
        if (served.size > LINKS_MAX)
            // Past LINKS_MAX, links with nothing left in the lane are forgotten.
            served.keys.retainAll(q.queue.values.mapTo(HashSet()) { it.from })
        return i
    }

    @Synchronized
    fun posted(eventId: String, p: Packet, fromOwn: Boolean, relays: Set<String>) {
        val k = MeshRouter.key(p)
        // Without a handed item the packet counts as foreign with no link.
        val i = handed.remove(k) ?: Item(p, k, fromOwn, "")
        flights[eventId] = Flight(i, relays, now())
        flying.add(k)
    }

    @Synchronized
    fun answer(relay: String, ok: Nostr.Ok): String? {
        // Unknown or evicted event ids are ignored.
        val f = flights[ok.eventId] ?: return null
        if (ok.accepted) {
            flights.remove(ok.eventId)
            flying.remove(f.item.key)
            return told(f.item)
        }
        f.refused.add(relay)
        // The flight fails once every relay posted to has refused; with an empty relay set the
        // first refusal fails it.
        if (!f.over && f.refused.containsAll(f.relays)) fail(f)
        return null
    }

    @Synchronized
    fun expire() {
        val t = now()
        // Timed-out flights stay in the map, marked over, until evicted.
        flights.values.filter { !it.over && t - it.at >= ANSWER_MS }.forEach { fail(it) }
    }

    private fun fail(f: Flight) {
        f.over = true
        flying.remove(f.item.key)
        // A key confirmed meanwhile is not requeued.
        if (f.item.key in sent) return
        val n = (tries[f.item.key] ?: 0) + 1
        tries[f.item.key] = n
        // After TRIES failures the packet is dropped; tries keeps at most 2_000 keys.
        if (n >= TRIES) return
        // Own items go back to own, the rest to missing, which only bridged calls to next drain.
        put(if (f.item.mine) own else missing, f.item)
    }

    // Received events that do not reach give null.
    fun fromRelay(r: Nostr.Received) = if (r.reaches) fromRelay(r.packet) else null

    @Synchronized
    fun fromRelay(p: Packet): String? {
        val k = MeshRouter.key(p)
        // Recorded even when nothing is queued, so later offers of this key are skipped.
        onRelays[k] = true
        val i = own.queue[k] ?: candidates.queue[k] ?: missing.queue[k]
            ?: flights.values.firstOrNull { it.item.key == k && !it.over }?.item
        return i?.let { told(it) }
    }

    // Own packets first, then one packet per link in each round, newest first.
    @Synchronized
    fun toCheck(n: Int): List<Packet> {
        val t = now()
        // Items with no due entry count as due.
        val lane = candidates.queue.values.filter { (due[it.key] ?: 0L) <= t }
        val groups = lane.filter { !it.mine }.groupBy { it.from }
            .map { it.value.sortedWith(newestFirst) }
        // Round r takes the r-th newest packet of each link. Example: A with 3 packets and B with
        // 1 give [A1, B1], [A2], [A3].
        val fair = (0 until (groups.maxOfOrNull { it.size } ?: 0)).asSequence()
            .flatMap { r -> groups.mapNotNull { it.getOrNull(r) }.sortedWith(newestFirst) }
        // Own candidates (those too old for the own lane) come before any foreign ones.
        val picked = (lane.filter { it.mine }.sortedWith(newestFirst).asSequence() + fair)
            .take(n).toList()
        picked.forEach {
            candidates.remove(it.key)
            due.remove(it.key)
            handed[it.key] = it
        }
        return picked.map { it.packet }
    }

    @Synchronized
    fun checked(batch: List<Packet>): List<String> {
        val out = ArrayList<String>()
        for (p in batch) {
            val k = MeshRouter.key(p)
            val i = handed.remove(k) ?: Item(p, k, false, "")
            // Keys seen on relays are marked sent; the rest are requeued unless already sent or
            // flying.
            if (k in onRelays) told(i)?.let { out.add(it) }
            else if (k !in sent && k !in flying) put(if (i.mine) own else missing, i)
        }
        return out
    }

    @Synchronized
    fun sentList(): List<String> {
        // Reading the list clears changed, so callers see new sends only once.
        changed = false
        return sent.toList()
    }

    @Synchronized
    fun isSent(id: String) = sent.toList().any { it.startsWith("$id:") }

    @Synchronized
    fun isSent(p: Packet) = MeshRouter.key(p) in sent

    @Synchronized
    fun queued() = own.queue.size + candidates.queue.size + missing.queue.size

    @Synchronized
    fun queuedBytes() = own.bytes + candidates.bytes + missing.bytes

    private fun markSent(k: String): Boolean {
        // A duplicate key changes nothing; a new one leaves every lane.
        if (!sent.add(k)) return false
        changed = true
        own.remove(k)
        candidates.remove(k)
        missing.remove(k)
        return true
    }

    // Yields an id only for own packets marked sent by this call.
    private fun told(i: Item) = if (markSent(i.key) && i.mine) i.packet.id else null

    private fun put(q: Lane, i: Item): Boolean {
        // Replacing a key already in the lane skips eviction; a null loser rejects the new item
        // and put returns false.
        if (i.key !in q) while (q.queue.size >= q.max || q.bytes + i.size > q.maxBytes)
            q.remove(loser(q, i)?.key ?: return false)
        q.add(i)
        return true
    }

    // Picks what to evict: the oldest packet of a link holding over a quarter of the lane,
    // else the oldest foreign packet; null when the new item should be dropped instead.
    private fun loser(q: Lane, i: Item): Item? {
        val others = q.queue.values.filter { !it.mine }
        // A lane of own packets only: a foreign item is rejected, and an own item evicts the
        // oldest only if that is older.
        if (others.isEmpty()) {
            if (!i.mine) return null
            val oldest = q.queue.values.minByOrNull { it.packet.ts } ?: return null
            return oldest.takeIf { it.packet.ts < i.packet.ts }
        }
        // Fairness is measured in items when the count cap is hit, else in bytes.
        val byCount = q.queue.size >= q.max
        val held = HashMap<String, Long>()
        for (x in others) held[x.from] = (held[x.from] ?: 0L) + if (byCount) 1L else x.size.toLong()
        if (!i.mine) held[i.from] = (held[i.from] ?: 0L) + if (byCount) 1L else i.size.toLong()
        val fattest = held.maxByOrNull { it.value }
        val cap = if (byCount) q.max.toLong() else q.maxBytes
        // Example: with max 5_000, a link holding over 1_250 items loses its oldest, unless it is
        // the new item's link and that oldest is not older than the new item, in which case the
        // new item is dropped.
        if (fattest != null && fattest.value > cap / 4) {
            val v = others.filter { it.from == fattest.key }.minByOrNull { it.packet.ts }
            if (v != null)
                return if (i.mine || fattest.key != i.from || v.packet.ts < i.packet.ts) v else null
        }
        // Own items always evict; foreign ones only displace an older packet.
        return others.minByOrNull { it.packet.ts }
            ?.takeIf { i.mine || it.packet.ts < i.packet.ts }
    }

    private class Lane(val max: Int, val maxBytes: Long = Long.MAX_VALUE) {
        val queue = HashMap<String, Item>()
        var bytes = 0L
            private set

        operator fun contains(k: String) = k in queue
        fun add(i: Item) {
            // Removing first keeps bytes exact when a key is re-added.
            remove(i.key)
            queue[i.key] = i
            bytes += i.size
        }

        fun remove(k: String): Item? = queue.remove(k)?.also { bytes -= it.size }
    }

    internal class Item(val packet: Packet, val key: String, val mine: Boolean, val from: String) {
        /**
         * Cipher length plus a fixed 18, counted against maxBytes.
         */
        val size = (18 + packet.cipher.size).toLong()
    }

    private class Flight(val item: Item, val relays: Set<String>, val at: Long) {
        /**
         * Relays that refused this event; over is set once the flight has failed.
         */
        val refused = HashSet<String>()
        var over = false
    }

    companion object {
        const val OWN_MAX = 500
        const val CANDIDATES_MAX = 5_000
        const val MISSING_MAX = 2_000
        const val SENT_MAX = 3_000
        const val ON_RELAYS_MAX = 5_000
        const val FLIGHTS_MAX = 300
        const val QUEUE_BYTES = 8L * 1024 * 1024
        /**
         * FRESH_MS is 40 minutes; ANSWER_MS and JITTER_MS are 30 seconds.
         */
        const val FRESH_MS = 2_400_000L
        const val ANSWER_MS = 30_000L
        const val TRIES = 3
        const val JITTER_MS = 30_000L
        private const val LINKS_MAX = 256
        private const val HANDED_MAX = 200
    }
}
