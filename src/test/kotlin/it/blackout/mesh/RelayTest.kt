/*
 * Turns a packet for the public mailbox into a Nostr event signed with a random 32-byte secret,
 * and wraps it in an EVENT relay message. Nostr.received reads it back and Nostr.signed checks it.
 * An event whose signature comes from another key parses but is not signed, and changed content is
 * not read at all.
 */
package it.blackout.mesh

import java.security.SecureRandom
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Relays: an Everyone packet posted as a signed event comes back from a relay as the same packet, signed. */
class RelayTest {
    private val secret = ByteArray(32).also(SecureRandom()::nextBytes)
    /**
     * The id is made for Nostr.PUBLIC_MAILBOX, so this is an Everyone packet.
     */
    private val packet = Packet(Packet.newId(Nostr.PUBLIC_MAILBOX), System.currentTimeMillis(), 16, ByteArray(120) { it.toByte() })

    @Test fun anEventCarriesThePacketAndItsSignature() {
        val e = Nostr.event(packet, secret)
        // The relay message is a JSON array holding the type, a subscription id and the event.
        val got = Nostr.received("""["EVENT","sub1",$e]""")!!
        assertContentEquals(packet.encode(), got.packet.encode())
        assertTrue(Nostr.signed(got.subject!!))
    }

    @Test fun anEventWhoseSignatureDoesNotMatchIsNotSigned() {
        val e = Nostr.event(packet, secret)
        val other = Nostr.event(packet, ByteArray(32).also(SecureRandom()::nextBytes))
        // Swapping in another key's signature leaves the event readable, but signed turns false.
        e.put("sig", other.getString("sig"))
        assertFalse(Nostr.signed(Nostr.received("""["EVENT","sub1",$e]""")!!.subject!!))
        // put changes e and returns it. Content that is not an encoded packet makes received give
        // null.
        assertEquals(null, Nostr.received("""["EVENT","sub1",${e.put("content", "!!")}]"""))
    }
}
