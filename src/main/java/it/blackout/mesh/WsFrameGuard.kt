package it.blackout.mesh

import java.io.IOException

/**
 * Watches the frames as the relay sends them. The bytes are watched without
 * the payload ever being looked at: a relay sending an endless fragmented
 * message is cut off once the message grows past [max].
 *
 * Every byte the relay sends is watched from the start. The server's HTTP
 * answer has to switch protocols (status 101) and stay within a bounded size;
 * any other answer is refused. Control frames are skipped without being
 * counted; every data frame is measured and skipped, never read, and a control
 * frame may interleave a fragmented message, as the RFC allows. The payload is
 * never copied and never looked at.
 */
class WsFrameGuard(private val max: Long = MAX) {
    private var upgraded = false
    private var httpBytes = 0
    private var line = AT_START
    private var firstLine = true
    private val code = StringBuilder()

    private val head = ByteArray(14)
    private var have = 0
    private var skip = 0L
    private var message = 0L
    private var endsMessage = false

    /** Reads the relay's HTTP Upgrade answer, one byte at a time. */
    private fun http(x: Int) {
        if (++httpBytes > MAX_HTTP) throw IOException("relay's HTTP answer is too long")
        if (firstLine && code.length < 16 && x != '\r'.code && x != '\n'.code)
            code.append(x.toChar())
        when {
            // A newline with at most a CR before it on its line ends an empty line, which closes
            // the headers. An empty first line yields no status and is refused.
            x == '\n'.code && line != IN_LINE -> {
                // the header block is over: only a relay that switched protocols
                // to a websocket gets past here
                val s = code.toString()
                val status = when {
                    // In "HTTP/1.1 101 Switching Protocols" the code sits at indexes 9 to 11.
                    s.startsWith("HTTP/1.") && s.length >= 12 -> s.substring(9, 12)
                    s.startsWith("ICY ") && s.length >= 7 -> s.substring(4, 7)
                    else -> ""
                }
                if (status != "101") throw IOException("relay didn't upgrade the link")
                upgraded = true
            }
            x == '\n'.code -> { line = AT_START; firstLine = false }
            x == '\r'.code && line == AT_START -> line = AFTER_CR
            else -> line = IN_LINE
        }
    }

    /** @throws IOException when the relay's stream breaks the rules of the framing. */
    fun look(b: ByteArray, off: Int, n: Int) {
        var i = off
        val end = off + n
        while (i < end) {
            // Bytes that follow the 101 answer in the same buffer go straight on to the frame
            // reader.
            if (!upgraded) { http(b[i++].toInt() and 0xFF); continue }
            if (skip > 0) {
                val s = minOf(skip, (end - i).toLong()); i += s.toInt(); skip -= s
                // Only a final data frame resets the count, so a control frame inside a fragmented
                // message leaves it running.
                if (skip == 0L && endsMessage) message = 0   // message done, the framing resets
                continue
            }
            head[have++] = b[i++]
            // The header length is fixed once the second byte is in, so it never exceeds the 14
            // bytes of head.
            if (have >= 2 && have == needed()) frame()
        }
    }

    /** The header length of the frame being read, once enough of it is in hand. */
    private fun needed(): Int {
        var n = 2
        n += when (head[1].toInt() and 0x7F) { 126 -> 2; 127 -> 8; else -> 0 }
        if (head[1].toInt() and 0x80 != 0) n += 4        // a masked frame carries a four-byte key
        return n
    }

    private fun frame() {
        if (head[0].toInt() and 0x70 != 0) throw IOException("relay frame uses an extension that was not agreed")
        // lengths are read from unsigned bytes; a 64-bit length with the top
        // bit set comes out negative
        val len: Long = when (val p = head[1].toInt() and 0x7F) {
            126 -> ((head[2].toLong() and 0xFF) shl 8) or (head[3].toLong() and 0xFF)
            127 -> (0 until 8).fold(0L) { a, k -> (a shl 8) or (head[2 + k].toLong() and 0xFF) }
            else -> p.toLong()
        }
        if (len < 0) throw IOException("relay frame length is out of range")
        val data = head[0].toInt() and 0x0F < 8           // a data frame carries the payload of a message
        // Comparing against max minus message keeps the sum from overflowing. With max at
        // 1,048,576 and 1,000,000 already counted, a 48,577-byte frame is refused and a
        // 48,576-byte one passes.
        if (data) { if (len > max - message) throw IOException("relay message is too long"); message += len }
        endsMessage = data && head[0].toInt() and 0x80 != 0
        // A zero-length final frame never reaches the skip branch, so its count resets here.
        have = 0; skip = len; if (skip == 0L && endsMessage) message = 0
    }
    companion object { const val MAX = 1L shl 20
        // the whole HTTP answer is bounded, headers included
        private const val MAX_HTTP = 1 shl 19
        private const val AT_START = 0
        private const val AFTER_CR = 1
        private const val IN_LINE = 2 }
}
