package it.blackout.mesh

import java.io.ByteArrayOutputStream

// Meshtastic's ToRadio/FromRadio, encoded and decoded by hand.
object Meshtastic {
    const val PAYLOAD_MAX = 233
    // first private portnum
    private const val PRIVATE_APP = 256L
    private const val BROADCAST = 0xffffffffL
    private const val HOP_LIMIT = 3L

    fun fits(p: Packet) = p.encode().size <= PAYLOAD_MAX

    fun varint(v: Long): ByteArray {
        var x = v; val o = ByteArrayOutputStream()
        // Seven bits per byte, lowest first, with 0x80 marking that more bytes follow; 300 encodes
        // as 0xAC 0x02.
        while (x >= 0x80) { o.write(((x and 0x7F) or 0x80).toInt()); x = x ushr 7 }
        o.write(x.toInt()); return o.toByteArray()
    }
    /**
     * The tag is field shl 3 or wire type: 0 for varint, 2 for length-prefixed, 5 for four
     * little-endian bytes.
     */
    private fun vf(f: Int, v: Long) = varint(f.toLong() shl 3) + varint(v)
    private fun bf(f: Int, b: ByteArray) = varint((f.toLong() shl 3) or 2) + varint(b.size.toLong()) + b
    private fun f32(f: Int, v: Long) = varint((f.toLong() shl 3) or 5) +
        byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte())
    fun wantConfig(nonce: Long) = vf(3, nonce)

    // ToRadio{ packet = MeshPacket{ to = broadcast, decoded = Data{ portnum, payload },
    // id, hop_limit } }
    fun toRadioPacket(payload: ByteArray, packetId: Long): ByteArray {
        val data = vf(1, PRIVATE_APP) + bf(2, payload)
        return bf(1, f32(2, BROADCAST) + bf(4, data) + f32(6, packetId) + vf(9, HOP_LIMIT))
    }

    // minimal protobuf reader: reports varint and length-delimited fields to [on],
    // skips fixed-width ones and stops at any other wire type.
    private fun walk(b: ByteArray, on: (Int, Long, ByteArray?) -> Unit) {
        var i = 0
        // Reading past the end of b throws, and so does a length that overruns it; parseFromRadio
        // catches both.
        fun rv(): Long { var s = 0; var r = 0L; while (true) { val x = b[i++].toInt(); r = r or (((x and 0x7F).toLong()) shl s); if ((x and 0x80) == 0) return r; s += 7 } }
        while (i < b.size) {
            val t = rv(); val f = (t ushr 3).toInt()
            when ((t and 7).toInt()) {
                0 -> on(f, rv(), null)
                1 -> i += 8
                2 -> { val n = rv().toInt(); on(f, 0, b.copyOfRange(i, i + n)); i += n }
                5 -> i += 4
                else -> return
            }
        }
    }

    // bytes of the last length-delimited occurrence of [field] at the top level of b
    fun fieldBytes(b: ByteArray, field: Int): ByteArray? {
        var r: ByteArray? = null
        // A later occurrence overwrites an earlier one.
        walk(b) { f, _, x -> if (f == field && x != null) r = x }; return r
    }

    class FromRadio(val payload: ByteArray?, val configComplete: Long?)
    fun parseFromRadio(b: ByteArray): FromRadio {
        var payload: ByteArray? = null; var done: Long? = null
        try { walk(b) { f, v, x ->
            if (f == 7) done = v
            if (f == 2 && x != null) {
                // MeshPacket.decoded -> Data{ portnum = 1, payload = 2 }
                val d = fieldBytes(x, 4) ?: return@walk
                var port = 0L; walk(d) { pf, pv, _ -> if (pf == 1) port = pv }
                // Packets on any other port leave payload null.
                if (port == PRIVATE_APP) payload = fieldBytes(d, 2)
            }
        } } catch (e: Exception) { return FromRadio(null, null) }
        return FromRadio(payload, done)
    }
}
