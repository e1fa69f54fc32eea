package it.blackout.desktop

import java.io.IOException
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.StandardSocketOptions
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Multicast DNS responder and prober for a DNS-SD service (`_darkproof._tcp` by default).
 * It joins 224.0.0.251:5353 on every usable IPv4 multicast interface, keeps announcing
 * this peer, and reports the peers it finds through [found].
 *
 * The port is bound with address and port reuse, so this never holds :5353 exclusively.
 */
class Mdns(
    /** This peer's node name; it must never be reported as its own peer. */
    private val node: String,
    /** The TCP port this peer listens on, as seen from outside. */
    private val port: Int,
    /** Called when a peer is found: node and address and port. */
    private val found: (node: String, host: String, port: Int) -> Unit,
    /** Called when a peer says goodbye. */
    private val gone: (node: String) -> Unit = {},
    type: String = SERVICE,
) {

    private val service = Dns.name("$type.local")
    private val instance = listOf(node) + service
    private val host = listOf("darkproof-$node", "local")

    @Volatile private var socket: MulticastSocket? = null
    private var timer: ScheduledExecutorService? = null
    private val joined = HashMap<String, NetworkInterface>()

    /** DARKPROOF_DEBUG=1, as in [it.blackout.mesh.WifiLink]. */
    private val debug = System.getenv("DARKPROOF_DEBUG") == "1"

    // Answers go out at most once per 50 ms.
    private var lastAnswer = 0L

    // When each peer was last asked for its SRV record.
    private val asked = HashMap<String, Long>()

    @Synchronized
    fun start(): Boolean {
        // A second start while running only reports success.
        if (socket != null) return true
        val s = try {
            MulticastSocket(null).apply {
                reuseAddress = true
                // SO_REUSEPORT is not supported everywhere, so a failure here is ignored and only
                // address reuse applies.
                runCatching { setOption(StandardSocketOptions.SO_REUSEPORT, true) }
                bind(InetSocketAddress(PORT))
                // mDNS packets carry an IP TTL of 255.
                timeToLive = 255
                // Loopback lets other instances on the same host hear this one.
                runCatching { setOption(StandardSocketOptions.IP_MULTICAST_LOOP, true) }
            }
        } catch (e: IOException) {
            return false
        }
        socket = s
        thread(name = "mdns-listen", isDaemon = true) { listen(s) }
        val pool = Executors.newSingleThreadScheduledExecutor { Thread(it, "mdns").apply { isDaemon = true } }
        // Join the group on new interfaces every 30 s.
        pool.scheduleWithFixedDelay({ quietly { join(s) } }, 0, 30, TimeUnit.SECONDS)
        // Announce twice shortly after start.
        for (delay in longArrayOf(200, 1200)) {
            pool.schedule({ quietly { announce(120) } }, delay, TimeUnit.MILLISECONDS)
        }
        // Ask three times early, then every 20 s.
        for (delay in longArrayOf(300, 1300, 3300)) pool.schedule({ quietly { ask() } }, delay, TimeUnit.MILLISECONDS)
        // The periodic query starts 10 s in, after the three early ones.
        pool.scheduleWithFixedDelay({ quietly { ask() } }, 10, 20, TimeUnit.SECONDS)
        timer = pool
        return true
    }

    @Synchronized
    fun stop() {
        val s = socket ?: return
        // This must run before socket is cleared, since send returns without sending once socket
        // is null.
        quietly { announce(0) } // a TTL 0 says goodbye, so peers do not wait for it to expire
        socket = null
        timer?.shutdownNow()
        timer = null
        s.close()
        synchronized(joined) { joined.clear() }
    }

    // Swallowing every exception matters for the fixed-delay tasks: one that throws would cancel
    // all of its later runs.
    private fun quietly(f: () -> Unit) {
        try {
            f()
        } catch (e: Exception) {
        }
    }

    /** Multicast interfaces that are up, not loopback and not point-to-point, each with
     * its first IPv4 address. With DARKPROOF_DEBUG=1 loopback counts too, so two copies on one
     * machine find each other over it (the links accept loopback peers then). */
    private fun interfaces(): List<Pair<NetworkInterface, Inet4Address>> =
        (NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) } ?: emptyList())
            .mapNotNull { nif ->
                val usable = runCatching {
                    // These checks can throw; an interface that fails them is treated as unusable.
                    nif.isUp && (debug && nif.isLoopback || nif.supportsMulticast() && !nif.isLoopback && !nif.isPointToPoint)
                }.getOrDefault(false)
                if (!usable) return@mapNotNull null
                // Interfaces without an IPv4 address are skipped.
                Collections.list(nif.inetAddresses).filterIsInstance<Inet4Address>().firstOrNull()
                    ?.let { nif to it }
            }

    /** Joins the group on interfaces that appeared since the last pass. */
    private fun join(s: MulticastSocket) = synchronized(joined) {
        for ((nif, _) in interfaces()) {
            // Entries are keyed by interface name and are never removed while running, so each
            // interface is joined at most once.
            if (joined.containsKey(nif.name)) continue
            quietly {
                s.joinGroup(InetSocketAddress(GROUP, PORT), nif)
                joined[nif.name] = nif
            }
        }
    }

    private fun send(make: (Inet4Address) -> ByteArray) {
        val s = socket ?: return
        val on = synchronized(joined) { joined.keys.toSet() }
        for ((nif, address) in interfaces()) {
            // Only joined interfaces are used, so nothing goes out before the first join pass.
            if (nif.name !in on) continue
            quietly {
                val data = make(address)
                synchronized(s) { // choosing the interface and sending must not interleave with another send
                    s.networkInterface = nif
                    s.send(DatagramPacket(data, data.size, GROUP, PORT))
                }
            }
        }
    }

    private fun records(a: Inet4Address, ttl: Long, types: Boolean = false) = buildList {
        if (types) add(Dns.Ptr(TYPES, ttl, service))
        // A TTL of 0 makes these goodbyes; otherwise PTR and TXT live 4500 s.
        add(Dns.Ptr(service, if (ttl == 0L) 0L else 4500L, instance))
        add(Dns.Srv(instance, ttl, port, host))
        add(Dns.Txt(instance, if (ttl == 0L) 0L else 4500L))
        add(Dns.Addr(host, ttl, a.address))
    }

    /** Sends this peer's records on every joined interface; a TTL of 0 says goodbye. */
    private fun announce(ttl: Long) = send { a -> Dns.response(records(a, ttl)) }

    /** Asks for the instances of the service (PTR query). */
    private fun ask() = send { Dns.query(*arrayOf(Dns.Question(service, Dns.PTR))) }

    private fun listen(s: MulticastSocket) {
        // Datagrams larger than 9000 bytes are truncated to the buffer.
        val buf = ByteArray(Dns.MAX_PACKET)
        while (!s.isClosed) {
            val packet = DatagramPacket(buf, buf.size)
            try {
                s.receive(packet)
            } catch (e: IOException) {
                if (s.isClosed) return
                continue
            }
            // Only IPv4 senders are handled.
            val from = packet.address as? Inet4Address ?: continue
            val m = Dns.parse(packet.data, packet.length) ?: continue
            quietly { if (m.response) learn(m, from) else answer(m) }
        }
    }

    /** Answers a query for any of this peer's names with all its records. The service
     * type PTR is only included when the query enumerates service types. */
    private fun answer(m: Dns.Message) {
        val types = asks(m, TYPES, Dns.PTR)
        // Nothing is sent unless the query asks for one of this peer's names with a matching type
        // or ANY.
        if (!types && !asks(m, service, Dns.PTR)) {
            if (!asks(m, instance, Dns.SRV, Dns.TXT)) {
                if (!asks(m, host, Dns.A)) return
            }
        }
        val moment = System.nanoTime() / 1_000_000
        synchronized(this) {
            // Queries arriving within 50 ms of the last answer get no reply. The monotonic clock
            // keeps wall-clock jumps from blocking or releasing answers.
            if (moment - lastAnswer < 50) return
            lastAnswer = moment
        }
        send { a -> Dns.response(records(a, 120, types)) }
    }

    private fun learn(m: Dns.Message, from: Inet4Address) {
        // SRV records map other peers to their ports.
        val ports = m.records.filterIsInstance<Dns.Srv>().mapNotNull { learnOther(it.name)?.let { n -> n to it } }
            .toMap()
        for (ptr in m.records.filterIsInstance<Dns.Ptr>()) {
            if (!Dns.same(ptr.name, service)) continue
            val nodeId = learnOther(ptr.target) ?: continue
            if (ptr.ttl == 0L) {
                gone(nodeId) // goodbye: the peer left
                continue
            }
            // An SRV in the same message already gives this peer's port, so no follow-up query is
            // needed.
            if (ports.containsKey(nodeId)) continue
            val now = System.currentTimeMillis()
            val due = synchronized(asked) {
                // Ask each peer for its SRV at most once per 3 s; the map is wiped once it
                // holds more than 512 entries.
                if (asked.size > 512) asked.clear()
                // With no earlier entry, last is 0, so the first query to a peer is always due.
                val last = asked[nodeId] ?: 0
                (now - last > 3000).also { if (it) asked[nodeId] = now }
            }
            if (due) send { Dns.query(*arrayOf(Dns.Question(listOf(nodeId) + service, Dns.SRV))) }
        }
        for ((nodeId, srv) in ports) {
            // An SRV with TTL 0 is a goodbye, and a port outside 1..65535 is unusable. Neither is
            // reported.
            if (srv.ttl <= 0 || srv.port !in 1..65535) continue
            // The host is the packet's source address, not any A record in the message.
            found(nodeId, from.hostAddress, srv.port)
        }
    }

    /** The node name of another peer's service instance, or null if the name is not an
     * instance of the service, is invalid, or is this node's own. */
    private fun learnOther(name: List<String>): String? {
        // Only names that are exactly one label followed by the service name count. For example,
        // "x" + "_darkproof._tcp.local" is accepted, and a deeper name is not.
        val target = if (name.size == service.size + 1 && Dns.same(name.drop(1), service)) name else null
        val nodeId = target?.firstOrNull() ?: return null
        if (nodeId.isEmpty() || nodeId.toByteArray(Charsets.UTF_8).size > MAX_NODE) return null
        // DNS names compare without case, so this node is recognised in any casing.
        return if (nodeId.equals(node, ignoreCase = true)) null else nodeId
    }

    companion object {
        const val SERVICE = "_darkproof._tcp"
        const val PORT = 5353

        // Longest node name accepted from other peers, in UTF-8 bytes.
        private const val MAX_NODE = 64

        // The mDNS IPv4 group 224.0.0.251.
        val GROUP: InetAddress = InetAddress.getByAddress(byteArrayOf(224.toByte(), 0, 0, 0xfb.toByte()))
        private val TYPES = Dns.name("_services._dns-sd._udp.local")

        /** Whether the message asks for [n] with one of [types] or with ANY (255). */
        private fun asks(m: Dns.Message, n: List<String>, vararg types: Int): Boolean =
            m.questions.any { Dns.same(it.name, n) && (it.type == Dns.ANY || it.type in types) }
    }
}
