package it.blackout.mesh

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.SecureRandom

/**
 * Busta Blackout v1: magic(1) | id(8) | ts(8) | ttl(1) | ciphertext.
 *
 * `id` è un seme casuale di 8 byte in esadecimale; con [newId] (mailbox) i 2 byte alti
 * portano il **mailbox**.
 *
 * `ttl` è un hop-limit: quanti relay la busta può ancora attraversare (al massimo 64).
 */
class Packet(
    val id: String,
    val ts: Long,
    val ttl: Int,
    val cipher: ByteArray
) {
    fun encode(): ByteArray {
        val out = ByteArrayOutputStream()
        val d = DataOutputStream(out)
        d.writeByte(MAGIC)
        // Expects 16 hex digits, which become the 8 id bytes of the header.
        d.write(id.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
        d.writeLong(ts)
        d.writeByte(ttl)
        d.write(cipher)
        return out.toByteArray()
    }

    fun withTtl(t: Int) = Packet(id, ts, t, cipher)

    companion object {
        private const val MAGIC = 0xB3
        private const val HEADER = 1 + 8 + 8 + 1
        const val MAX_CIPHER = 16_000
        const val OVERHEAD = 110

        /**
         * Quanti byte di padding aggiungere a una busta di `size` byte sotto gradazione [pad]:
         *  - NONE: 0.
         *  - SIZE: porta la taglia alla prima finestra di [SIZES] che la contiene (0 se nessuna).
         *  - FULL: porta la taglia a header + [MAX_CIPHER] byte.
         */
        fun padding(size: Int, pad: Pad): Int = when (pad) {
            Pad.NONE -> 0
            // Example: a 100-byte envelope gets 18 + 16000 - 100 = 15918 bytes.
            Pad.FULL -> (HEADER + MAX_CIPHER - size).coerceAtLeast(0)
            // Example: 200 bytes pads by 33 to reach 233. Above 16018 no window fits, so the
            // result is 0.
            Pad.SIZE -> (SIZES.firstOrNull { it >= size } ?: size) - size
        }

        fun newId(): String {
            val b = ByteArray(8); SecureRandom().nextBytes(b)
            return b.joinToString("") { "%02x".format(it) }
        }

        /** Seme con il [mailbox] (0x0000..0xFFFF) nei 2 byte alti. */
        fun newId(mailbox: Int): String = "%04x".format(mailbox and 0xFFFF) + newId().substring(4)

        // The first 4 hex digits are the 2 high id bytes.
        fun mailbox(id: String): Int = id.substring(0, 4).toInt(16)

        fun decode(raw: ByteArray): Packet? {
            // Rejects a wrong magic byte, an empty ciphertext (18 bytes or fewer) and anything
            // over 18 + 16000 bytes.
            if (raw.size <= HEADER || raw.size > HEADER + MAX_CIPHER || raw[0] != MAGIC.toByte()) return null
            return try {
                // Offset 1 skips the magic byte already checked.
                val d = DataInputStream(ByteArrayInputStream(raw, 1, raw.size - 1))
                val idBytes = ByteArray(8); d.readFully(idBytes)
                val id = idBytes.joinToString("") { "%02x".format(it) }
                val ts = d.readLong()
                // Read unsigned, so 0..255 before the 64 check.
                val ttl = d.readUnsignedByte()
                if (ttl > 64) null  // TTL fuori range → busta malformata
                else Packet(id, ts, ttl, raw.copyOfRange(HEADER, raw.size))
            } catch (_: Exception) { null }
        }

        // Finestre del padding a taglia.
        val SIZES = intArrayOf(163, 233, 512, 1024, 2048, 4096, 8192, 16018)
    }
}
