package it.blackout.desktop

import java.io.ByteArrayOutputStream

/**
 * A minimal DNS message writer and reader for A, PTR, TXT and SRV records.
 *
 * Reading is bounded: the packet length, the number of entries, the length of a name and the
 * number of compression pointers followed are all capped, and anything malformed yields null.
 */
object Dns {

    class Question(val name: List<String>, val type: Int)

    sealed class Record(val name: List<String>, val ttl: Long)

    /** An address (A) record. */
    class Addr(name: List<String>, ttl: Long, val address: ByteArray) : Record(name, ttl)

    class Ptr(name: List<String>, ttl: Long, val target: List<String>) : Record(name, ttl)

    class Srv(name: List<String>, ttl: Long, val port: Int, val target: List<String>) : Record(name, ttl)

    /** A TXT record without content; written as a single empty string. */
    class Txt(name: List<String>, ttl: Long) : Record(name, ttl)

    class Message(val response: Boolean, val questions: List<Question>, val records: List<Record>)

    const val A = 1
    const val PTR = 12
    const val TXT = 16
    const val SRV = 33
    const val ANY = 255

    /** The largest packet length that is read. */
    const val MAX_PACKET = 9000

    // a packet with more questions and records than this is rejected
    private const val MAX_ENTRIES = 256
    private const val FLUSH = 0x8000

    /** A query holding the given questions. */
    fun query(vararg questions: Question): ByteArray = message(false, questions.toList(), emptyList())

    /** A response carrying [records] in its answer section. */
    fun response(records: List<Record>): ByteArray = message(true, emptyList(), records)

    /** Splits a dotted name into its labels, ignoring a trailing dot. */
    fun name(s: String): List<String> = s.trimEnd('.').split('.')

    /** Compares two names label by label, ignoring case. */
    fun same(a: List<String>, b: List<String>): Boolean =
        a.size == b.size && a.indices.all { a[it].equals(b[it], ignoreCase = true) }

    private fun message(response: Boolean, questions: List<Question>, records: List<Record>): ByteArray =
        ByteArrayOutputStream().also { o ->
            fun u16(v: Int) { o.write(v ushr 8); o.write(v) }
            fun name(n: List<String>) {
                for (l in n) {
                    val b = l.toByteArray()
                    // Labels from doubled dots, or longer than 63 bytes in UTF-8, throw.
                    require(b.size in 1..63) { "label length" }
                    o.write(b.size); o.write(b)
                }
                o.write(0)
            }
            u16(0)           // id
            // 0x8400 is the response bit 0x8000 plus the authoritative bit 0x0400.
            u16(if (response) 0x8400 else 0)   // response, authoritative
            // Every record goes in the answer section; authority and additional are always empty.
            u16(questions.size); u16(records.size); u16(0); u16(0)
            for (q in questions) {
                name(q.name); u16(q.type); u16(1)
            }
            for (r in records) {
                // Data is built apart first so its length can be written ahead of it.
                val d = ByteArrayOutputStream()
                fun dname(n: List<String>) { for (l in n) { val b = l.toByteArray(); d.write(b.size); d.write(b) }; d.write(0) }
                fun d16(v: Int) { d.write(v ushr 8); d.write(v) }
                when (r) {
                    is Ptr -> dname(r.target)
                    is Srv -> { d16(0); d16(0); d16(r.port); dname(r.target) }
                    is Txt -> d.write(0)     // one empty string
                    is Addr -> d.write(r.address)
                }
                name(r.name)
                u16(when (r) { is Ptr -> PTR; is Srv -> SRV; is Txt -> TXT; is Addr -> A })
                u16(if (r is Ptr) 1 else FLUSH or 1)     // class IN, with the cache-flush bit on all but PTR
                u16((r.ttl ushr 16).toInt())               // TTL, high half then low half
                // toInt keeps the low 32 bits and u16 writes their low half: a TTL of 120 gives
                // 0x0000 then 0x0078.
                u16(r.ttl.toInt())
                u16(d.size()); o.write(d.toByteArray())
            }
        }.toByteArray()

    /** Null for a packet that cannot be read. */
    fun parse(b: ByteArray, len: Int = b.size): Message? = try { read(b, minOf(len, b.size)) } catch (e: RuntimeException) { null }

    private class Bad : RuntimeException()

    private fun read(b: ByteArray, len: Int): Message? {
        /**
         * Twelve bytes is the fixed header.
         */
        if (len < 12 || len > MAX_PACKET) return null
        /**
         * Reads are checked against len, so bytes past it are never used.
         */
        fun u8(at: Int): Int { if (at < 0 || at >= len) throw Bad(); return b[at].toInt() and 0xFF }
        fun u16(at: Int): Int = (u8(at) shl 8) or u8(at + 1)
        // returns the labels and the offset just past the name as it appears at at0,
        // following compression pointers
        fun name(at0: Int): Pair<List<String>, Int> {
            // after stays -1 until the first pointer; the name then ends two bytes past that
            // pointer, since later labels lie elsewhere.
            val out = ArrayList<String>(); var at = at0; var after = -1
            var hops = 0; var total = 0
            while (true) {
                val l = u8(at)
                if (l == 0) return out to (if (after >= 0) after else at + 1)
                if (l and 0xC0 == 0xC0) {
                    if (after < 0) after = at + 2
                    // a bounded number of pointers, so a loop of them ends
                    hops++; if (hops > 16) throw Bad()
                    // The offset is 14 bits: bytes C0 0C jump to offset 12, just past the header.
                    at = ((l and 0x3F) shl 8) or u8(at + 1); continue
                }
                // the reserved label types 0x40 and 0x80 are rejected
                if (l and 0xC0 != 0) throw Bad()
                if (at + 1 + l > len) throw Bad()
                // a name is at most 255 octets
                total += l + 1; if (total > 255) throw Bad()
                out.add(String(b, at + 1, l)); at += 1 + l
            }
        }
        val flags = u16(2)
        // only standard queries and their responses
        if (flags and 0x7800 != 0) return null
        /**
         * Answer, authority and additional records are read as one list.
         */
        val nq = u16(4); val nr = u16(6) + u16(8) + u16(10)
        if (nq + nr > MAX_ENTRIES) return null
        var p = 12; val questions = ArrayList<Question>(nq); val records = ArrayList<Record>()
        /**
         * The class is read only to bounds-check it; the next question starts four bytes past the
         * name.
         */
        repeat(nq) { val (n, a) = name(p); questions.add(Question(n, u16(a))); u16(a + 2); p = a + 4 }
        repeat(nr) {
            val (n, a) = name(p); val type = u16(a)
            // The 32-bit TTL is rebuilt unsigned in a Long, so it is never negative.
            val ttl = (u16(a + 4).toLong() shl 16) or u16(a + 6).toLong()
            val dl = u16(a + 8); val d = a + 10
            if (d + dl > len) throw Bad()
            when (type) {
                // A records whose data is not four bytes, and unknown types, are dropped.
                A -> if (dl == 4) records.add(Addr(n, ttl, b.copyOfRange(d, d + 4)))
                // The target is read against the whole packet, so it may point to earlier names.
                PTR -> records.add(Ptr(n, ttl, name(d).first))
                TXT -> records.add(Txt(n, ttl))
                // Priority, weight and port take six bytes, and at least one more is needed for
                // the target.
                SRV -> { if (dl < 7) throw Bad(); records.add(Srv(n, ttl,
                    u16(d + 4), name(d + 6).first)) }   // priority and weight are skipped
            }
            // The next record starts after the declared data length, even where less was read, so
            // skipped types still advance.
            p = d + dl
        }
        /**
         * The top flag bit marks a response.
         */
        return Message(flags and 0x8000 != 0, questions, records)
    }
}
