/*
 * Wires MeshRouter instances together in memory. Each node's send calls the named peer's receive
 * directly, and deliver records what reaches each node by name. Tests link nodes with peerUp on
 * both sides and publish packets. They check that every other node gets each packet once with one
 * hop less, and that a node linked later gets only held packets still worth passing on.
 */
package it.blackout.mesh

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

/** Links: a packet crosses a chain of copies once each, losing a hop at each, and what a copy missed reaches it when it links. */
class MeshTest {
    /**
     * Shared by all nodes of one test. A new test-class instance per test starts each test empty.
     */
    private val delivered = HashMap<String, MutableList<Packet>>()
    private val routers = HashMap<String, MeshRouter>()

    private fun node(name: String) = MeshRouter(
        send = { peer, p -> routers[peer]!!.receive(name, p) },
        deliver = { delivered.getOrPut(name) { ArrayList() } += it },
        minCipher = MeshRouter.MIN_SEALED,
    ).also { routers[name] = it }

    private fun link(a: String, b: String) { routers[a]!!.peerUp(b); routers[b]!!.peerUp(a) }

    private fun packet(ttl: Int = 5, size: Int = 120) = Packet(Packet.newId(), System.currentTimeMillis(), ttl, ByteArray(size) { it.toByte() })

    @Test fun aPacketCrossesTheChainOnceEach() {
        listOf("a", "b", "c").forEach(::node)
        // In this loop of three, c hears the packet from both a and b, yet it is delivered only
        // once.
        link("a", "b"); link("b", "c"); link("c", "a")
        routers["a"]!!.publish(packet())
        // b receives it after one hop, with ttl 5 down to 4.
        assertEquals(listOf(4), delivered["b"]!!.map { it.ttl })
        assertEquals(1, delivered["c"]!!.size)
        // The publisher never delivers its own packet to itself.
        assertEquals(null, delivered["a"])
    }

    @Test fun aLateCopyGetsWhatWasHeldAndNothingShortOrSpent() {
        listOf("a", "b").forEach(::node)
        routers["a"]!!.publish(packet())
        routers["a"]!!.publish(packet(ttl = 1))
        // receive refuses a packet shorter than MIN_SEALED and returns false.
        assertFalse(routers["b"]!!.receive("x", packet(size = MeshRouter.MIN_SEALED - 1)))
        link("a", "b")
        // Once linked, b gets only the ttl-5 packet, now at 4. The ttl-1 packet and the refused
        // short one are not handed over.
        assertEquals(listOf(4), delivered["b"]!!.map { it.ttl })
    }
}
