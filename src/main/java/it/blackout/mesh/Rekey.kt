package it.blackout.mesh

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

/**
 * Wire format of a group rekey packet: a fresh group secret sealed separately for each
 * recipient, sent as type [TYPE] or, when a member is removed, as type [REMOVAL].
 */
class Rekey(
    val epoch: Long,
    val made: Long,
    val maker: ByteArray, // 33 bytes
    val admins: List<String>, // current admin ids (hex) after this rekey
    val answers: String?, // 16 hex chars; written as zero bytes when null
    val parts: List<Pair<String, ByteArray>>, // recipient id (hex) → sealed (secret ‖ code)
    val removal: Boolean = false, // sent as type REMOVAL
    val members: List<String> = parts.map { it.first }, // member ids (hex), by default the recipients
) {
    // Canonical bytes: every field above in order, lists as given.
    fun encode(): ByteArray {
        val out = ByteArrayOutputStream()
        val d = DataOutputStream(out)
        d.writeByte(if (removal) REMOVAL.toInt() else TYPE.toInt())
        d.writeLong(epoch)
        d.writeLong(made)
        d.write(maker)
        // The count is one byte, and decode rejects more than 100.
        d.writeByte(admins.size)
        for (id in admins) d.write(hex(id))
        // decode reads eight zero bytes back as null.
        d.write(answers?.let { hex(it) } ?: ByteArray(8))
        d.writeShort(members.size)
        for (id in members) d.write(hex(id))
        // decode rejects more than PARTS_PER_PACKET parts.
        d.writeShort(parts.size)
        for ((id, box) in parts) {
            d.write(hex(id))
            d.writeShort(box.size)
            d.write(box)
        }
        return out.toByteArray()
    }

    companion object {
        const val TYPE: Byte = 0x06
        const val REMOVAL: Byte = 0x07
        const val PARTS_PER_PACKET = 10
        private const val MAX_CODE = 200
        private const val HEX = "0123456789abcdef"

        // Number of packets a rekey for n members is split into: 1 up to 10, 3 up to 30, else 10.
        fun packets(n: Int): Int =
            if (n <= 10) 1 else if (n <= 30) 3 else 10

        // Round-robin by position into packets(size) buckets.
        fun <T> split(items: List<T>): List<List<T>> {
            val k = packets(items.size)
            // Item j goes to bucket j % k in input order. For example, 12 members give k = 3, and
            // bucket 0 holds positions 0, 3, 6 and 9. whole compares whole lists, so this order
            // must match on both sides.
            return (0 until k).map { i -> items.filterIndexed { j, _ -> j % k == i } }
        }

        /**
         * Each pair of hex chars becomes one byte, so 16 chars give 8 bytes. decode reads every id
         * as 8 bytes.
         */
        fun hex(id: String) = id.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            .also { require(it.size == 8 || it.size == 16) }

        private fun str(b: ByteArray): String {
            val c = CharArray(b.size * 2)
            for (i in b.indices) {
                val v = b[i].toInt() and 0xff
                c[2 * i] = HEX[v ushr 4]
                c[2 * i + 1] = HEX[v and 0xf]
            }
            return String(c)
        }

        /**
         * Any short read or other throw becomes null through runCatching. The early returns leave
         * decode itself.
         */
        fun decode(e: ByteArray): Rekey? = runCatching {
            val d = DataInputStream(ByteArrayInputStream(e))
            val typ = d.readByte()
            if (typ != TYPE && typ != REMOVAL) return null
            val epoch = d.readLong()
            val made = d.readLong()
            val maker = ByteArray(33).also { d.readFully(it) }
            val na = d.readUnsignedByte().let { n ->
                if (n > 100) return null
                List(n) { ByteArray(8).also { b -> d.readFully(b) }.let(::str) }
            }
            val answers = ByteArray(8).also { d.readFully(it) }.let(::str)
                .takeIf { it != "0000000000000000" }
            val nm = d.readUnsignedShort().let { n ->
                if (n > 100) return null
                List(n) { ByteArray(8).also { b -> d.readFully(b) }.let(::str) }
            }
            val np = d.readUnsignedShort().let { n ->
                if (n > PARTS_PER_PACKET) return null
                List(n) {
                    val id = ByteArray(8).also { b -> d.readFully(b) }.let(::str)
                    val box = ByteArray(d.readUnsignedShort()).also { b -> d.readFully(b) }
                    id to box
                }
            }
            // ByteArrayInputStream reports exactly the bytes left, so this requires the buffer to
            // be fully consumed.
            if (d.available() != 0) return null // trailing bytes
            // A removal always carries answers, and the parts must be exactly one packet
            // of the canonical split of the members.
            if (typ == REMOVAL && answers == null) return null
            if (!whole(nm, np.map { it.first })) return null
            Rekey(epoch, made, maker, na, answers, np, typ == REMOVAL, nm)
        }.getOrNull()

        // True iff the part ids equal one bucket of the canonical split of members.
        fun whole(members: List<String>, parts: List<String>): Boolean =
            split(members).any { it == parts }

        // Plaintext of one part's sealed box: secret ‖ code.
        fun box(secret: ByteArray, code: String?): ByteArray =
            secret + (code?.toByteArray() ?: ByteArray(0))

        // Opens a part's plaintext under the packet type: a plain rekey is exactly the
        // 32-byte secret, a removal must carry a generated code after it.
        fun unbox(plain: ByteArray, removal: Boolean): Pair<ByteArray, String?>? {
            // Exactly 32 bytes is a plain rekey, and 33 to 232 bytes is a removal with a code. A
            // mismatch with the packet type gives null.
            if (plain.size !in 32..32 + MAX_CODE || (plain.size > 32) != removal) return null
            if (!removal) return plain.copyOf(32) to null
            // A fresh decoder reports malformed UTF-8 as an error instead of replacing it, so bad
            // bytes give null.
            val code = runCatching {
                Charsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(plain, 32, plain.size - 32)).toString()
            }.getOrNull() ?: return null
            if (!Invite.isGeneratedCode(code)) return null
            return plain.copyOf(32) to code
        }

        // Key-derivation info for the parts: a fixed label followed by the group id.
        fun info(groupId: String): ByteArray = "darkproof-rekey-v1".toByteArray() + hex(groupId)

        // Binds a sealed part to its packet and recipient.
        fun aad(packetId: String, member: String): ByteArray = hex(packetId) + hex(member)
    }
}
