/*
 * Builds an mDNS response holding PTR, SRV and address records, and a PTR query, through Dns. It
 * parses both back to check that the response flag, the SRV port and target, and the address bytes
 * survive, and that a packet cut short is not read.
 */
package it.blackout.desktop

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** Links: the mDNS answer a copy sends names its service's port and address for the other to read. */
class DnsTest {
    @Test fun anAnswerReadsBackWithItsPortAndAddress() {
        val service = Dns.name("abc._darkproof._tcp.local")
        val host = Dns.name("abc.local")
        val bytes = Dns.response(listOf(
            Dns.Ptr(Dns.name("_darkproof._tcp.local"), 120, service),
            Dns.Srv(service, 120, 7777, host),
            Dns.Addr(host, 120, byteArrayOf(127, 0, 0, 1)),
        ))
        // parse gives null for a packet it cannot read, so !! turns a failed read into a test
        // failure.
        val m = Dns.parse(bytes)!!
        assertEquals(true, m.response)
        val srv = m.records.filterIsInstance<Dns.Srv>().single()
        assertEquals(7777 to host, srv.port to srv.target)
        assertEquals(listOf<Byte>(127, 0, 0, 1), m.records.filterIsInstance<Dns.Addr>().single().address.toList())
    }

    @Test fun aTruncatedPacketIsNotRead() {
        val bytes = Dns.query(Dns.Question(Dns.name("_darkproof._tcp.local"), Dns.PTR))
        assertEquals(1, Dns.parse(bytes)!!.questions.size)
        // Given a length three bytes short of the packet, parse reads only that prefix, which ends
        // inside the question, and gives null.
        assertNull(Dns.parse(bytes, bytes.size - 3))
    }
}
