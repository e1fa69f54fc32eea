package it.blackout.mesh

import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * Store-and-forward relay with hard limits, so one flooding peer can't run the node out of memory.
 *
 * Every packet is forwarded to all peers; dedup stops it looping.
 *
 * The relay is capped three ways:
 *  - size: a packet whose ciphertext is shorter than `minCipher` is dropped at the door.
 *  - number: at most `maxStored` packets are kept.
 *  - time: a packet older than the retention window is dropped (and pruned when new ones arrive).
 */
class MeshRouter(
    private val send: (peerMac: String, packet: Packet) -> Unit,
    private val deliver: (packet: Packet) -> Unit,
    private val now: () -> Long = System::currentTimeMillis,
    private val retentionMs: Long = 7L * 24 * 60 * 60 * 1000,
    private val maxStored: Int = 500,
    /** A packet whose ciphertext is SHORTER than this is refused at the door. `0` disables the check. */
    private val minCipher: Int = 0,
    /** Most packets admitted per minute from one sender. 0 is off. */
    private val maxPerMinute: Int = 0,
    /** Whether this connection is exempt from the per-minute cap. */
    private val unlimited: (String) -> Boolean = { false },
    /** Called when a held packet arrives again with a higher ttl. */
    private val raised: (Packet) -> Unit = {},
) {
    companion object {
        const val MIN_SEALED = 98

        const val LINK_PER_MINUTE = 3000
        /** Hard ceiling on hops a packet may travel, regardless of what sender claimed. */
        const val MAX_TTL = 16
        /** Anything timestamped beyond this horizon from now is treated as forged. */
        const val MAX_FUTURE_MS = 10L * 60 * 1000

        /** Caps the ttl at [MAX_TTL]. */
        fun clamp(p: Packet): Packet = if (p.ttl > MAX_TTL) p.withTtl(MAX_TTL) else p

        /** Charge key for restored packets whose source is unknown. */
        const val RESTORED = "restored"

        private const val MAX_SEEN = 50_000

        /** Whether [ts] lies more than [MAX_FUTURE_MS] past [now]. */
        fun inFuture(ts: Long, now: Long) = ts > now + MAX_FUTURE_MS

        /**
         * Dedup key: the packet id plus the first 8 bytes, in hex, of SHA-256 over the
         * timestamp and the ciphertext.
         */
        fun key(p: Packet): String {
            val id = p.id
            val d = MessageDigest.getInstance("SHA-256")
            // The timestamp is hashed as 8 big-endian bytes, so the same ciphertext with a
            // different timestamp gets a different key.
            d.update(ByteBuffer.allocate(8).putLong(p.ts).array())
            // The key is the id, a colon, then 16 hex characters, e.g. "abc:" followed by 16
            // digits.
            return "$id:${d.digest(p.cipher).take(8).joinToString("") { "%02x".format(it) }}"
        }
    }

    private val peers = linkedSetOf<String>()
    private var seen = HashSet<String>()
    private var seenBefore = HashSet<String>()
    private var rotatedAt = now()
    /** dedup key -> held packet. Re-forwarded to newly connected peers. */
    private val stored = LinkedHashMap<String, Packet>()
    /** Peer each held packet first arrived from. */
    private val cameFrom = HashMap<String, String>()
    /** Held packets whose ttl was raised by a peer other than the one they came from. */
    private val raisedByOther = HashSet<String>()
    /** Number of held packets charged to each sender. */
    private val owed = HashMap<String, Int>()
    /** Per sender: start of the current minute and packets counted in it. */
    private val pace = HashMap<String, LongArray>()
    /** Peer address -> node name announced on that link. */
    private val senders = HashMap<String, String>()
    /** Held packet key -> sender it is charged to. */
    private val chargedTo = HashMap<String, String>()
    private var paceSwept = now()
    /** Room a flow-controlled peer has left, in bytes and packets. */
    private class Window(val maxBytes: Int, val maxPackets: Int) {
        var bytes = maxBytes
        var packets = maxPackets
        /** Arrival index of the last held packet dealt with for this peer. */
        var at = 0L
    }
    private val windows = HashMap<String, Window>()
    /** Held packet key -> arrival index; [arrivals] is the last index given out. */
    private var arrivals = 0L
    private val arrival = HashMap<String, Long>()

    @Synchronized
    fun peerCount(): Int = peers.size

    /**
     * Reloads packets kept across a restart, so a node rejoins the mesh with its cache — this or
     * the next hop can deliver what went out while it was down. Oldest are added first so eviction
     * under the cap drops the oldest. They are marked seen so they're not replayed.
     *
     * [from] gives, by dedup key, the peer each packet came from; empty when unknown.
     */
    @Synchronized
    fun restore(
        all: List<Packet>,
        seenKeys: Collection<String> = emptyList(),
        from: (key: String) -> String = { "" },
    ) {
        seen.addAll(seenKeys)
        val t = now()
        // Stored keys are filtered out before sorting, so a repeated restore doesn't double-charge
        // a packet.
        val known = all.filter { !inFuture(it.ts, t) && key(it) !in stored }.sortedBy { it.ts }
        // Every known packet is marked seen, including ones beyond the cap that won't be kept, so
        // they can't come back in.
        known.forEach { seen.add(key(it)) }
        // The list is sorted oldest first, so this keeps the newest `maxStored`.
        val fresh = known.takeLast(maxStored).map(::clamp)
        // A packet with no known source is charged to RESTORED, so the eviction rules still count
        // it.
        fresh.forEach { p -> val w = from(key(p)); keep(p, w, if (w.isEmpty()) RESTORED else sender(w)) }
        // keep() may have pruned an expired packet, so only what is still held is forwarded.
        fresh.forEach { p -> val key = key(p); if (key in stored) peers.forEach { peer -> if (cameFrom[key] != peer) forward(peer, p) } }
    }

    /** Stores a packet, marks it seen and forwards it to every peer. */
    @Synchronized
    fun publish(p: Packet, from: String = "") {
        val key = key(p)
        seen.add(key)
        // With the default empty `from`, the packet has no source and is charged to no sender.
        keep(p, from)
        peers.forEach { forward(it, p) }
    }

    /** Which peer a held packet arrived from. Empty when unknown; null when it is not held. */
    @Synchronized
    fun source(p: Packet): String? {
        val key = key(p)
        return if (key in stored) cameFrom[key].orEmpty() else null
    }

    @Synchronized
    fun peerDown(peer: String) {
        peers.remove(peer)
        senders.remove(peer)
        windows.remove(peer)
    }

    /**
     * A link came up. [sender] names the node on it; the per-minute cap is charged to that name.
     * With [roomBytes] and [roomPackets] the peer is flow controlled.
     */
    @Synchronized
    fun peerUp(peer: String, sender: String? = null, roomBytes: Int = 0, roomPackets: Int = 0) {
        peers.add(peer)
        // Pruning first means expired packets aren't replayed to the new peer.
        prune()
        if (sender != null) senders[peer] = sender
        // Zero room leaves a window kept from an earlier peerUp in place.
        if (roomBytes > 0 && roomPackets > 0) windows[peer] = Window(roomBytes, roomPackets)
        val w = windows[peer]
        // Resetting the index makes a reconnecting peer get every held packet again, in arrival
        // order.
        if (w != null) { w.at = 0; hand(peer, w) }
        else stored.forEach { (key, p) -> if (cameFrom[key] != peer || key in raisedByOther) forward(peer, p) }
    }

    /** A peer reports room for this much more. */
    @Synchronized
    fun room(peer: String, bytes: Int, packets: Int) {
        val w = windows[peer] ?: return
        w.bytes = minOf(w.bytes + bytes, w.maxBytes)
        w.packets = minOf(w.packets + packets, w.maxPackets)
        hand(peer, w)
    }

    /** Returns true if the packet was new and accepted (so the caller can deliver it upward). */
    @Synchronized
    fun receive(from: String, packet: Packet): Boolean {
        val t = now()
        if (packet.ts < t - retentionMs) return false // too old — don't cache or relay
        if (inFuture(packet.ts,t)) return false // timestamped too far ahead — see [inFuture]
        // Too short to be a sealed packet.
        if (packet.cipher.size < minCipher) return false
        val key = key(packet)
        // The previous generation is checked too, so a rotation doesn't let recent packets back
        // in.
        if (key in seen || key in seenBefore) {
            // Already seen: only a higher ttl for a held packet is taken and passed on.
            val had = stored[key] ?: return false
            // Clamping before the compare means a raise above MAX_TTL can't beat a held MAX_TTL.
            val p = clamp(packet)
            // The pace is only charged for an actual raise.
            if (p.ttl > had.ttl && paced(from,t)) {
                stored[key] = p
                raised(p)
                // This lets the raised packet go back to the peer it first came from.
                if (cameFrom[key]!=from) raisedByOther.add(key)
                peers.filter { it != from }.forEach { forward(it, p, key) }
            }
            return false
        }
        // The pace is checked before `seen.add`, so a refused packet isn't marked seen and can be
        // accepted later.
        if (!paced(from,t)) return false
        // Rotate the seen set so it stays bounded; the previous generation is still checked.
        if (t - rotatedAt > retentionMs || seen.size > MAX_SEEN) { seenBefore = seen; seen = HashSet(); rotatedAt = t }
        seen.add(key)
        val p = clamp(packet)
        keep(p, from)
        deliver(p)
        peers.filter { it != from }.forEach { forward(it, p) }
        return true
    }

    /** Per-minute cap on packets admitted from one sender; [unlimited] connections are exempt. */
    private fun paced(from: String, now: Long): Boolean {
        if (maxPerMinute <= 0 || unlimited(from)) return true
        // Sweep out counters idle for a minute.
        if (now - paceSwept >= 60_000) { pace.values.removeAll { now - it[0] >= 60_000 }; paceSwept = now }
        // The counter is keyed by node name, so several links from one node share a single
        // allowance.
        val w = pace.getOrPut(sender(from)) { longArrayOf(now, 0) }
        // The window is fixed and starts at the first packet. With `maxPerMinute` 3, the fourth
        // packet inside that minute is refused.
        if (now - w[0] >= 60_000) { w[0] = now; w[1] = 0 }
        w[1]++
        return w[1] <= maxPerMinute
    }

    // Node name announced on this link, or the address itself.
    private fun sender(from: String): String = senders[from] ?: from

    private fun forward(peer: String, p: Packet, raised: String? = null) {
        val w = windows[peer]
        if (w == null) { if (p.ttl > 1) send(peer, p.withTtl(p.ttl - 1)); return }
        // A raised packet this peer was already handed goes out again at once;
        // anything else waits its turn in the window.
        if (raised != null && (arrival[raised] ?: 0L) <= w.at) {
            // The packet is sent without a room check, so the counts can go below zero until
            // room() tops them up.
            if (p.ttl > 1) { w.bytes -= size(p); w.packets -= 1; send(peer, p.withTtl(p.ttl - 1)) }
            return
        }
        // Calling hand() instead of sending `p` keeps arrival order; `p` goes out when its turn
        // comes.
        hand(peer,w)
    }

    // A 100-byte ciphertext counts as 118.
    private fun size(p: Packet): Int = 18 + p.cipher.size

    /** Hands over, in arrival order, held packets this peer hasn't been given yet, while its window has room. */
    private fun hand(peer: String, w: Window) {
        // Arrival indices only grow, so `at` reaching `arrivals` means nothing newer is held.
        if (w.at >= arrivals) return // it has the lot — skip the scan
        for ((key, p) in stored) {   // oldest first
            val n = arrival[key] ?: continue
            if (n <= w.at) continue
            if (p.ttl <= 1) { w.at = n; continue } // no hops left — the index still moves
            // Not sent back where it came from, unless another peer raised it.
            if (cameFrom[key] == peer && key !in raisedByOther) { w.at = n; continue }
            // With nothing outstanding, even a packet larger than the window goes through.
            val depleted = w.bytes >= w.maxBytes && w.packets >= w.maxPackets
            // Returning rather than skipping keeps order: a smaller later packet waits behind this
            // one.
            if (!depleted && (w.packets < 1 || w.bytes < size(p))) return
            w.bytes -= size(p); w.packets -= 1
            w.at = n
            send(peer, p.withTtl(p.ttl - 1))
        }
    }

    private fun keep(p: Packet, from: String, pays: String = sender(from)) {
        val key = key(p)
        // Only a first insert gets an arrival index and a charge. A replaced packet keeps both.
        if (stored.put(key, p) == null) {
            arrivals++; arrival[key] = arrivals
            if (from.isNotEmpty()) cameFrom[key] = from
            if (pays.isNotEmpty()) { chargedTo[key] = pays; owed[pays] = (owed[pays] ?: 0) + 1 }
        }
        // This can drop the packet just kept, if it is expired or loses the eviction.
        prune()
    }

    /** Drops every held packet matching [which]; returns how many. */
    @Synchronized
    fun forgetWhere(which: (Packet) -> Boolean): Int {
        // The keys are copied first, because drop() changes `stored` while it is walked.
        val condemned = stored.filterValues(which).keys.toList()
        condemned.forEach(::drop)
        return condemned.size
    }

    /** Number of held packets. */
    @Synchronized
    fun kept(): Int = stored.size

    private fun drop(k: String) {
        stored.remove(k); raisedByOther.remove(k)
        arrival.remove(k)
        cameFrom.remove(k)
        chargedTo.remove(k)?.let { c -> val n = (owed[c] ?: 1) - 1; if (n > 0) owed[c] = n else owed.remove(c) }
    }

    private fun prune() {
        val cutoff = now() - retentionMs
        stored.filterValues { it.ts < cutoff }.keys.toList().forEach(::drop)
        // Evict one per pass while over the cap.
        while (stored.size > maxStored) {
            // With maxStored 500, a sender owing over 125 loses its oldest packet first.
            // Otherwise, if over 250 are charged, the oldest charged packet goes. Failing both,
            // the oldest overall goes.
            val hog = owed.maxByOrNull { it.value }
            val victim = when {
                // A sender holding over a quarter of the cap loses its oldest packet first.
                hog != null && hog.value > maxStored / 4 -> stored.keys.first { chargedTo[it] == hog.key }
                // Charged packets over half the cap: the oldest charged one goes.
                chargedTo.size > maxStored / 2 -> stored.keys.first { it in chargedTo }
                else -> stored.keys.first()
            }
            drop(victim)
        }
    }
}
