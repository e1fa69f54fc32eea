package it.blackout.mesh

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * The Wi-Fi mesh links.
 *
 * Opens TCP sockets to phones on the same network, exchanges a HELLO carrying the node id, then reads
 * and writes length-prefixed Packets and reports peers up and down to [MeshRouter].
 *
 * Two ways to link, both feeding the same [Link]:
 *
 *  - LAN: every phone listens ([listen]) and others dial it ([dial]).
 *  - manual: a typed host and port that is redialed until stopped (see [connectManually]).
 */
class WifiLinks(
    private val nodeId: String,
    private val router: () -> MeshRouter?,
    private val changed: () -> Unit,
    private val local: (InetAddress) -> Boolean = { true },
) {
    /** Accepted sockets still waiting for their HELLO, with the remote address of each. */
    private val waiting = LinkedHashMap<Socket, String>()

    /** A link: a socket to a specific phone with the HELLO already completed. [id] is its id in the mesh. */
    private class Link(val id: String, val node: String, val socket: Socket, val out: DataOutputStream, val dialed: Boolean) {
        /** Own thread to send, so a slow or hanging phone doesn't hold up any other link. */
        val writer: ExecutorService = Executors.newSingleThreadExecutor()
        /** When the link was opened. */
        val since: Long = System.currentTimeMillis()
        /** Bytes handed to [send] but not yet written to this socket. [queuedAll] is their sum over all links. */
        var queued: Long = 0
        /** Cut for queueing too much; its bytes no longer count. */
        var cut: Boolean = false
    }

    // At most 48 accepted sockets are served at once; a slot is taken before [admit] and given
    // back when [serve] returns.
    private val slots = Semaphore(48)
    // Stop generation: every [stop] bumps it, and [serve] abandons any socket whose captured value
    // no longer matches.
    private val stops = AtomicInteger()
    @Volatile private var stopped = false

    /** When [makeRoom] last dropped a random link to rotate. */
    private var rotatedAt = 0L
    private val links = ConcurrentHashMap<String, Link>()      // link id -> link
    private val byNode = ConcurrentHashMap<String, Link>()     // node id -> link to that peer
    private val sockets: ConcurrentHashMap.KeySetView<Socket, Boolean> = ConcurrentHashMap.newKeySet()
    private val count = AtomicInteger()
    /** host:port being dialed right now. */
    private val dialing: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    /** host:port dialed and past the HELLO, not dialed again while the link lasts. */
    private val dialedUp: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    private val listening = AtomicBoolean()
    private val manualGen = AtomicInteger()
    private val queues = Any()
    private var queuedAll = 0L

    private val watchdog = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "wifi-watchdog").apply { isDaemon = true } }

    /** Port this station listens on; 0 while it is not listening. */
    val port get() = server?.localPort ?: 0
    @Volatile private var server: ServerSocket? = null
    @Volatile var manual: String? = null
        private set
    // last problem to show the user; empty when there is none
    @Volatile var note = ""
        private set
    fun linkCount() = links.size
    fun nodes() = byNode.keys.toSet()
    fun linkedAt(node: String, host: String): Boolean {
        val a = try { InetAddress.getByName(host) } catch (_: IOException) { return false }
        return links.values.any { it.node == node && it.socket.inetAddress == a }
    }

    /**
     * Opens the listening port: [preferred] first, any free port if that fails.
     *
     * Returns the port that peers dial; 0 if both fail.
     */
        fun listen(preferred: Int = PORT): Int {
        if (!listening.compareAndSet(false, true)) return port    // already listening
        stopped = false
        val gen = stops.get()
        val ss = try { bind(preferred) } catch (_: IOException) {
        try { bind(0) } catch (_: IOException) {
        listening.set(false)
        update("can't open a connection on this network")
        return 0
        }
        }
        server = ss
        thread(isDaemon = true, name = "wifi-listen") {
        try {
        while (true) {
        val s = ss.accept()
        // only addresses allowed by [local], and only while a slot is free
        if (!local(s.inetAddress) || !slots.tryAcquire()) {
        quiet(s)
        continue
        }

        admit(s)
        thread (isDaemon = true, name = "wifi-in") {
        try {
        serve(s, false, gen)
        } finally { slots.release() } }
        }
        } catch (_: IOException) {
        } finally {
        quiet(ss)
        server = null
        listening.set(false)
        changed()
        }
        }

        // May differ from [preferred] when the fallback to any free port was used.
        return ss.localPort
        }

        /** A server socket bound on all interfaces. No address reuse on Windows. */
        private fun bind(port: Int): ServerSocket {
        val ss = ServerSocket()
        // Elsewhere reuse lets a restarted listener rebind the port while old connections linger;
        // on Windows it would let another socket bind the same port.
        ss.reuseAddress = !(System.getProperty("os.name") ?: "").startsWith("Windows")
        ss.bind(InetSocketAddress(port))
        return ss
        }

        /**
        * Records an accepted socket as waiting for its HELLO; [LinkLimits.giveWay] may pick a waiting
        * socket to close to make way for it.
        */
        private fun admit(s: Socket) {
            val a = s.inetAddress?.hostAddress.orEmpty()
            val gone = synchronized(waiting) {
                val i = LinkLimits.giveWay(waiting.values.toList(), a, LinkLimits.WAITING, LinkLimits.WAITING_PER_ADDRESS)
                // giveWay's -2 drops index 0, the oldest waiting socket, since LinkedHashMap keeps
                // insertion order; -1 drops none.
                val drop = when (i) { -2 -> 0; -1 -> -1; else -> i }
                val o = if (drop >= 0) waiting.keys.elementAt(drop).also { waiting.remove(it) } else null
                waiting[s] = a
                o
            }
            if (gone != null) quiet(gone)
            }

        /** Dials [host]:[port] once, unless it is off the allowed network, already linked or too many dials are running. */
        fun dial(host: String, port: Int) {
        if (stopped) return
        val gen = stops.get()
        val at = try { InetAddress.getByName(host) } catch (_: IOException) { return }
        if (!local(at)) return
        val key = "$host:$port"
        // already linked, already dialing, or too many dials at once
        if (key in dialedUp || dialing.size >= LinkLimits.DIALS || !dialing.add(key)) return
        thread(isDaemon = true, name = "wifi-dial") {
        val s = Socket()
        try {
        s.connect(InetSocketAddress(at, port), 5000)
        // Once the HELLO is done the key moves from dialing to dialedUp; the finally clears both,
        // so the address can be dialed again once the link ends or fails.
        serve(s, true, gen) { dialedUp += key; dialing.remove(key) }
        } catch (_: IOException) {
        quiet(s)
        } finally {
        dialing.remove(key)
        dialedUp.remove(key)
        }
        }
        }

        /**
         * Links to a typed address and keeps redialing it whenever the link is down, until
         * [stopManual] or another call to this.
         */
        fun connectManually(host: String, port: Int) {
        val gen = manualGen.incrementAndGet()
        stopped = false
        val since = stops.get()
        manual = "$host:$port"; update("")
        thread(isDaemon = true, name = "wifi-manual") {
        var node: String? = null
        while (manualGen.get() == gen) {
        // dial only while not linked to the node that answered last time
        val n = node
        // Redial only when the node that last answered at this host is no longer linked from that
        // host's address.
        if (n == null || !linkedAt(n, host)) {
        val s = Socket()
        try {
        s.connect(InetSocketAddress(host, port), 5000)
        // [stopManual] or a newer call may have come in while connecting.
        if (manualGen.get() != gen) { quiet(s); break }
        // serve blocks for the whole life of the link, so the loop redials only after the link
        // drops.
        serve(s, true, since) { node = it }
        } catch (_: IOException) {
        quiet(s)
        if (manualGen.get() == gen) update("can't reach $host:$port, retrying")
        }
        }
        // The pause also follows a dropped link; a cancelled loop exits without sleeping.
        if (manualGen.get() == gen) Thread.sleep(RETRY_MS)
        }
        }
        }

        fun stopManual() { manualGen.incrementAndGet(); manual = null; update("") }

         /** Stops listening, dialing and the manual link, and closes every socket. */
        fun stop() {
            stopped = true
            stops.incrementAndGet()    // links still coming up see the new generation and give up
            stopManual()
            server?.let { quiet(it) }
            sockets.forEach { quiet(it) }
            update("")
            }

        /**
        * Makes room for a new link from [from]: [LinkLimits.giveWay] picks a link to close, or none;
        * when all are taken, a random one is dropped at most every 30 seconds.
        * Returns false if there is no room.
        */
        private fun makeRoom(from: InetAddress): Boolean {
            // Oldest first, so the index from giveWay points into this order.
            val all = links.values.sortedBy { it.since }
            val i = LinkLimits.giveWay(all.map { it.socket.inetAddress?.hostAddress.orEmpty() }, from.hostAddress.orEmpty(), MAX_LINKS, LinkLimits.PER_ADDRESS)
           val v = when (i) {
            -2 -> {
            val now = System.currentTimeMillis()
            // Only called under the byNode lock in [serve], which also serializes access to
            // rotatedAt.
            if (now - rotatedAt < 30_000L) return false
            rotatedAt = now
            all.randomOrNull() ?: return false
            }
            -1 -> return true
            else -> all[i]
            }
            // byNode is left alone here; closing the socket makes that link's own [serve] fail,
            // and its finally hands over byNode and reports the peer down.
            links.remove(v.id); quiet(v.socket)
            return true
        }

        /**
        * Sends the packet to [peer], a link id. Nothing happens if there is no such link.
        * The write runs on the link's own writer thread.
        */
        fun send(peer: String, p: Packet) {
        val l = links[peer] ?: return
        val b = p.encode()
        val n = b.size.toLong()
        fun done() {
        synchronized(queues) {
        // A cut link already had its bytes taken off by [cut], so they are not subtracted twice.
        if (!l.cut) { l.queued -= n; queuedAll -= n }
        }
        }
        val sick = ArrayList<Link>()
        synchronized(queues) {
        if (l.cut) return
        // A link over 12 MiB is cut, which also skips the loop below.
        if (l.queued + n > MAX_QUEUED_LINK) sick += cut(l)
        // over the global limit: cut the links with the most queued until it fits
        while (!l.cut && queuedAll + n > MAX_QUEUED_ALL) {
        val big = links.values.filter { !it.cut }.maxByOrNull { it.queued } ?: break
        sick += cut(big)
        }
        if (!l.cut) { l.queued += n; queuedAll += n }
        }
        // sockets are closed outside the lock
        sick.forEach { quiet(it.socket) }
        if (l in sick) return
        try { l.writer.execute { try {
        // Frame is a 4-byte big-endian length followed by the encoded packet.
        l.out.writeInt(b.size); l.out.write(b); l.out.flush()
        } catch (_: IOException) {
        quiet(l.socket)
        } finally { done() } } }
        // writer already shut down
        catch (_: RejectedExecutionException) { done() }
        }

        /** Marks a link cut and takes its queued bytes off the total. */
        private fun cut(l: Link): Link {
        // Zeroing queued keeps queuedAll equal to the sum over uncut links.
        l.cut = true; queuedAll -= l.queued; l.queued = 0
        return l
        }

        /**
        * Runs one socket: HELLO exchange, registering the link, then reading packets into the router
        * until the socket fails. [hello] gets the node id of the other end.
        */
        private fun serve(s: Socket, dialed: Boolean, gen: Int, hello: (String) -> Unit = {}) {
        val r = router() ?: run { synchronized(waiting) { waiting.remove(s) }; quiet(s); return }
        sockets += s
        // closes the socket if no link is up in time
        var link: Link? = null
        // Fires after HELLO_WAIT_MS unless a link was registered by then.
        val helloCut = watchdog.schedule(Runnable { if (link == null) quiet(s) }, HELLO_WAIT_MS.toLong(), TimeUnit.MILLISECONDS)
        try {
        if (stops.get() != gen) return
        s.tcpNoDelay = true
        // Bounds the HELLO reads; set back to 0 below so an established link can stay silent.
        s.soTimeout = HELLO_WAIT_MS
        val out = DataOutputStream(BufferedOutputStream(s.getOutputStream()))
        // HELLO frame length is the 4 HELLO bytes plus the UTF-8 id, e.g. id "abc" gives 7.
        out.writeInt(HELLO.size + nodeId.toByteArray(Charsets.UTF_8).size)
        out.write(HELLO); out.write(nodeId.toByteArray(Charsets.UTF_8)); out.flush()
        val inp = DataInputStream(BufferedInputStream(s.getInputStream()))
        val n = inp.readInt()

        // Accepts 5 to 68 bytes, i.e. a node id of 1 to 64 bytes.
        if (n > HELLO.size + 64 || n < HELLO.size + 1) return
        val hi = ByteArray(n); inp.readFully(hi)
        if (!hi.copyOf(HELLO.size).contentEquals(HELLO)) return
        val node = String(hi, HELLO.size, n - HELLO.size, Charsets.UTF_8)
        // Dialed itself, e.g. through its own address.
        if (node == nodeId) return
        // Past the HELLO, so [admit] can no longer pick this socket to close.
        synchronized(waiting) { waiting.remove(s) }
        hello(node)
        s.soTimeout = 0

        val l = Link("wifi:$node#${count.incrementAndGet()}", node, s, out, dialed)
        synchronized(byNode) {
        // Rechecked under the lock so a stop during the HELLO registers nothing.
        if (stops.get() != gen) return
        val old = byNode[node]
        // a second link to the same node from the same address replaces the first, if DuplicateLinks says so
        val samePhone = old == null || old.socket.inetAddress == s.inetAddress
        if (old != null && samePhone && !DuplicateLinks.keepNew(nodeId, node, dialed, old.dialed, l.since - old.since)) return
        // A same-address replacement closes the old link below, so no extra room is needed for it.
        if (old == null || !samePhone) {
        if (!makeRoom(s.inetAddress)) return    // full
        }
        link = l
        links[l.id] = l
        // A link from a different address stays in links, but byNode keeps pointing at the older
        // one.
        if (samePhone) { byNode[node] = l; old?.let { quiet(it.socket) } }
        }
        r.peerUp(l.id, "wifi:@" + s.inetAddress?.hostAddress); changed()

        while (true) {
        val m = inp.readInt()
        // A length outside 1..MAX_FRAME ends the link; a frame that fails to decode is skipped.
        if (m < 1 || m > MAX_FRAME) break
        val raw = ByteArray(m); inp.readFully(raw)
        Packet.decode(raw)?.let { r.receive(l.id, it) }
        }
        } catch (_: IOException) {
        } finally {
        // The link is finished either way; the watchdog must not close a later socket's work.
        helloCut.cancel(false)
        synchronized(waiting) { waiting.remove(s) }
        quiet(s)
        sockets -= s
        link?.let { l ->
        synchronized(byNode) {
        // hand the node over to another link to it, if there is one
        if (byNode[l.node] === l) {
        links.values.firstOrNull { it !== l && it.node == l.node }?.let { byNode[l.node] = it }
            ?: byNode.remove(l.node)
        }
        links.remove(l.id)
        }
        // Writes still queued run against the closed socket, fail, and give their bytes back
        // through done().
        l.writer.shutdown()
        r.peerDown(l.id)
        changed()
        }
        }
    }

    fun statusLine(): String {
        val parts = ArrayList<String>()
        // Shows "off" while not listening, even if dialed or manual links are up.
        parts += if (server == null) "off" else when (links.size) {
            0 -> "no phones yet"
            1 -> "1 phone linked"
            else -> "${links.size} phones linked"
        }
        manual?.let { parts += "address $it" }
        if (note.isNotEmpty()) parts += note
        return "Wi-Fi network: " + parts.joinToString(" \u00b7 ")
    }

    private fun update(n: String) {
        note = n
        changed()
    }

    private fun quiet(c: Closeable) {
        try { c.close() } catch (_: IOException) {}
    }

    companion object {
        const val PREFIX = "wifi:"
        const val PORT = 7777

        /** Largest packet frame accepted, in bytes. */
        const val MAX_FRAME = 16064
        const val MAX_LINKS = 32
        private const val MAX_QUEUED_LINK = 12L shl 20   // 12 MiB on one link
        private const val MAX_QUEUED_ALL = 32L shl 20    // 32 MiB all together
        private const val RETRY_MS = 5_000L

        /** How long a socket may take to complete the HELLO, in milliseconds. */
                const val HELLO_WAIT_MS = 10_000

        private val HELLO = "DPW1".toByteArray()

        /**
         * Link ids are built as "wifi:<node>#<n>".
         */
        fun owns(peer: String) = peer.startsWith(PREFIX)

        /**
        * Whether the address is on the local network: a local range per [LinkLimits.local], or the
        * subnet of one of this device's interfaces that is up.
        */
        fun onLan(a: InetAddress): Boolean {
        if (LinkLimits.local(a.address)) return true
        // Checked after LinkLimits.local, so loopback passes only if that call already accepted
        // it.
        if (a.isLoopbackAddress || a.isAnyLocalAddress) return false
        return try {
        NetworkInterface.getNetworkInterfaces()?.asSequence().orEmpty()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.interfaceAddresses.asSequence() }
        .any { ia ->
        val mine = ia?.address?.address ?: return@any false
        // An IPv4 and an IPv6 address never match, since their byte arrays differ in size.
        sameNet(mine, a.address, ia.networkPrefixLength.toInt())
        }
        } catch (_: IOException) { false }
        }

        private fun sameNet(x: ByteArray, y: ByteArray, bits: Int): Boolean {
        // A prefix of 0 or longer than the address never matches.
        if (x.size != y.size || bits <= 0 || bits > x.size * 8) return false
        for (i in 0 until bits) {
        val mask = 0x80 shr (i % 8)
        if ((x[i / 8].toInt() xor y[i / 8].toInt()) and mask != 0) return false
        }
        return true
        }
    }
}
