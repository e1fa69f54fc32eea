/*
 * Seals a message with GroupCrypto under one group code into a packet and passes it through encode
 * and decode. It then opens the packet with a new GroupCrypto built from the same code. A
 * different code, or a change of one byte in the cipher text, opens nothing.
 */
package it.blackout.mesh

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** Chat: a message sealed under a group's code opens for that group only, and not once altered. */
class SealTest {
    private fun sealed(g: GroupCrypto, text: String): Packet {
        val id = Packet.newId(g.mailbox)
        val ts = System.currentTimeMillis()
        val cipher = g.seal(id, ts, "dev1", "Ann", text) { ByteArray(64) { 7 } }
        // The packet carries hideTime's value in place of ts, and a ttl of 16.
        return Packet(id, g.hideTime(ts, cipher), 16, cipher)
    }

    @Test fun aMemberOpensWhatAnotherSealed() {
        val code = Invite.newCode()
        val p = sealed(GroupCrypto(code), "water at the school")
        // A separate GroupCrypto opens it, so the code is all that sealer and opener share.
        val m = GroupCrypto(code).open(Packet.decode(p.encode())!!)!!
        assertEquals("water at the school" to "Ann", m.text to m.name)
    }

    @Test fun anotherGroupOrAnAlteredPacketOpensNothing() {
        val g = GroupCrypto(Invite.newCode())
        val p = sealed(g, "hello")
        assertNull(GroupCrypto(Invite.newCode()).open(p))
        // Adding 1 to the last cipher byte is enough for open to refuse the packet.
        val bent = p.cipher.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertNull(g.open(Packet(p.id, p.ts, p.ttl, bent)))
    }
}
