/*
 * Turns bytes into two lowercase hex digits each, high half first, and back again.
 */
package it.blackout.mesh

// Lowercase hex encoding and decoding.
object Hex {
    private const val DIGITS = "0123456789abcdef"

    fun encode(b: ByteArray): String {
        val c = CharArray(b.size * 2)
        for (i in b.indices) {
            // Masking with 0xFF lifts a negative byte into 0..255, so -1 becomes 255 and is
            // written ff.
            val v = b[i].toInt() and 0xFF
            c[2 * i] = DIGITS[v ushr 4]
            c[2 * i + 1] = DIGITS[v and 0xF]
        }
        return String(c)
    }

    fun decode(s: String): ByteArray {
        // The size rounds down, so an odd string's last character is ignored.
        val out = ByteArray(s.length / 2)
        for (i in out.indices) {
            out[i] = ((Character.digit(s[2 * i], 16) shl 4) or Character.digit(s[2 * i + 1], 16)).toByte()
        }
        return out
    }
}
