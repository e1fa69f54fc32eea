package it.blackout.mesh

import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * Pure contract of the Blackout BLE transport.
 */
object BleProtocol {
    /** RX: the remote writes framed packets. */
    val RX: UUID = UUID.fromString("33826aba-0bb0-4dfe-9c1a-86e48726ed62")
    /** TX: this node notifies framed packets to the peer. */
    val TX: UUID = UUID.fromString("94eb2c34-0e66-4bea-864c-d02a7694a3d5")
    /**
     * Standard Client Characteristic Configuration descriptor; the peer writes it on TX to turn
     * notifications on.
     */
    val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /** First byte of the hello payload. */
    const val VERSION = 1
    /** Frame types: the 3-byte header is the type byte, then the payload length
     * as two big-endian bytes. */
    const val HELLO = 1
    const val PACKET = 2

    /** Legal node-id lengths are 1..64 bytes. */
    private const val MAX_NODE_ID = 64
    /** Longest payload a packet frame may carry; a longer length is rejected as corrupt. */
    private const val MAX_PACKET = 16_018

    val SERVICE: UUID = UUID.fromString("bec33cd5-a64e-4e1a-b8c1-868db67d0df3")

    /** Two handshakes this close together are the same moment. */
    const val SAME_TIME_MS = 10_000L
    /** Without a hello in this window the peer counts as deaf to us. */
    const val HELLO_WAIT_MS = 10_000L
    const val SETUP_WAIT_MS = 30_000L
    /** HelloGate answers and resyncs at most this often. */
    const val REPEAT_MS = 60_000L
    /** Outbox limits per link. */
    const val MAX_QUEUE_BYTES = 1 shl 20
    const val MAX_QUEUE_FRAMES = 1_000
    /** The 3-byte frame header, not counted in the freed bytes. */
    private const val HEAD = 3

    const val ROOM_BYTES = 480 * 2048
    const val ROOM_PACKETS = 500

    /**
     * The length takes two bytes, so a 300-byte packet payload gets the header 02 01 2C.
     */
    fun frame(type: Int, payload: ByteArray): ByteArray =
        byteArrayOf(type.toByte(), (payload.size ushr 8).toByte(), payload.size.toByte()) + payload

    fun hello(nodeId: String): ByteArray =
        frame(HELLO, byteArrayOf(VERSION.toByte()) + nodeId.toByteArray(Charsets.US_ASCII))

    /** Node-id from a hello payload, or null for an illegal version or length. */
    fun parseHello(payload: ByteArray): String? {
        // The payload needs the version byte plus 1..64 id bytes, so 2..65 bytes in all.
        if (payload.size < 2 || payload[0] != VERSION.toByte() || payload.size - 1 > MAX_NODE_ID) return null
        val id = payload.copyOfRange(1, payload.size)
        // ASCII printable only: a control character would make an invisible identity.
        return if (id.all { it >= 0x20 && it < 0x7f }) String(id, Charsets.US_ASCII) else null
    }

    /** Notification chunk size: MTU minus the 3-byte ATT header, kept within 20..512. */
    fun chunkSize(mtu: Int): Int = (mtu - 3).coerceIn(20, 512)

    /**
     * A 50-byte frame at size 20 gives chunks of 20, 20 and 10 bytes; an empty frame gives no
     * chunks.
     */
    fun chunks(frame: ByteArray, size: Int): List<ByteArray> =
        (0..frame.lastIndex step size).map { frame.copyOfRange(it, minOf(it + size, frame.size)) }

    /** Who keeps its central link between two nodes. Unsigned lexicographic
     * comparison of the ASCII ids; both sides compute it, so for distinct ids
     * they get opposite answers. */
    fun keepMyCentralLink(myId: String, remoteId: String): Boolean {
        val a = myId.toByteArray(Charsets.US_ASCII)
        val b = remoteId.toByteArray(Charsets.US_ASCII)
        // Equal ids make both sides answer false. When one id is a prefix of the other, the
        // shorter one sorts first.
        return compareBytes(a, b) < 0
    }

    private fun compareBytes(a: ByteArray, b: ByteArray): Int {
        for (i in 0 until minOf(a.size, b.size)) {
            val d = (a[i].toInt() and 0xff) - (b[i].toInt() and 0xff)
            if (d != 0) return d
        }
        return a.size - b.size
    }

    /** Both links already belong to the same node: decide who closes. */
    enum class Twin { BOTH_STAY, CLOSE_NEW, CLOSE_OLD }

    /**
     * The SAME_TIME_MS window is strict: apartMs equal to it counts as a separate moment. When the
     * peer dialed us, the id order is not consulted.
     */
    fun twin(myId: String, remoteId: String, newCentral: Boolean, oldCentral: Boolean, apartMs: Long, sameDevice: Boolean): Twin =
        when {
            // Opposite directions at the same moment: the id order decides.
            newCentral != oldCentral && apartMs < SAME_TIME_MS ->
                if (newCentral == keepMyCentralLink(myId, remoteId)) Twin.CLOSE_OLD else Twin.CLOSE_NEW
            // The new link is ours as central: close the old one if both came
            // at the same moment, otherwise the new one.
            newCentral -> if (apartMs < SAME_TIME_MS) Twin.CLOSE_OLD else Twin.CLOSE_NEW
            // The peer dialed us: close the new link only for the same device.
            sameDevice -> Twin.CLOSE_NEW
            else -> Twin.BOTH_STAY
        }

    /** Throttles hello answers and resyncs to once per REPEAT_MS each. */
    class HelloGate {
        // The sentinel is far enough in the past that the first call of a fresh
        // gate is always outside the envelope.
        private var answeredAt = Long.MIN_VALUE / 2
        /**
         * Half of Long.MIN_VALUE keeps nowMs minus the sentinel from overflowing, as it would with
         * MIN_VALUE itself for any positive nowMs.
         */
        private var resyncedAt = Long.MIN_VALUE / 2

        /** Whether to answer and whether to resync now; resync only with an empty queue. */
        fun repeated(nowMs: Long, queueEmpty: Boolean): Pair<Boolean, Boolean> {
            val answer = nowMs - answeredAt >= REPEAT_MS
            if (answer) answeredAt = nowMs
            // A busy queue does not use up the resync window, so the resync comes on the first
            // call with an empty queue.
            val resync = queueEmpty && nowMs - resyncedAt >= REPEAT_MS
            if (resync) resyncedAt = nowMs
            return answer to resync
        }
    }

    /** Outgoing frames, handed to the radio in chunks by peek and commit. */
    class Outbox(private val maxBytes: Int = MAX_QUEUE_BYTES, private val maxFrames: Int = MAX_QUEUE_FRAMES) {
        // Hello frames are never dropped to make room; packet frames are.
        private val frames = ArrayDeque<Pair<ByteArray, Boolean>>() // frame, is-hello
        /**
         * pos only grows through commit and goes back to 0 when the head frame leaves.
         */
        private var pos = 0                                        // sent offset in the head frame
        /**
         * Bytes handed out by the last peek; they are still unsent until commit.
         */
        private var peeked = 0
        var bytes = 0
            private set
        // Packet frames sent or dropped since the last freed() call.
        private var freedBytes = 0                                 // payload bytes without headers
        private var freedPackets = 0

        val count: Int get() = frames.size
        fun isEmpty() = frames.isEmpty()

        fun add(frame: ByteArray, hello: Boolean = false) {
            frames.addLast(frame to hello); bytes += frame.size
            while (bytes > maxBytes || frames.size > maxFrames) {
                // The head frame stays once it is partly sent.
                val i = ((if (pos > 0 || peeked > 0) 1 else 0) until frames.size).firstOrNull { !frames[it].second }
                    ?: break // only hello frames left
                val dropped = frames.removeAt(i).first.size
                // A dropped packet frame counts as freed just like a sent one, less its header.
                bytes -= dropped; freedBytes += dropped - HEAD; freedPackets++
            }
        }

        /** Packet frames sent or dropped since the last call: payload bytes and count. */
        fun freed(): Pair<Int, Int> {
            val r = freedBytes to freedPackets
            freedBytes = 0; freedPackets = 0
            return r
        }

        /** Up to `size` bytes of the head frame, without removing it. */
        fun peek(size: Int): ByteArray? {
            val (head, _) = frames.firstOrNull() ?: return null
            val end = minOf(pos + size, head.size)
            // Repeated peeks return the same chunk and only the last one's size counts, so a
            // failed write can be retried.
            peeked = end - pos
            return head.copyOfRange(pos, end)
        }

        /** Mark the peeked chunk as sent — only after a confirmed write. */
        fun commit() {
            val (head, _) = frames.firstOrNull() ?: return
            // A commit with no peek before it moves nothing forward.
            pos += peeked; peeked = 0
            if (pos >= head.size) {
                val (_, hello) = frames.removeFirst(); bytes -= head.size; pos = 0
                if (!hello) { freedBytes += head.size - HEAD; freedPackets++ }
            }
        }

        fun clear() {
            frames.clear(); bytes = 0; pos = 0; peeked = 0
            freedBytes = 0; freedPackets = 0
        }
    }

    /** Reassembles frames from incoming chunks. */
    class Reader {
        private val buf = ByteArrayOutputStream()

        fun feed(chunk: ByteArray): List<Pair<Int, ByteArray>> {
            buf.write(chunk)
            val bytes = buf.toByteArray()
            val out = mutableListOf<Pair<Int, ByteArray>>()
            var i = 0
            // The loop stops when fewer than 3 bytes remain, since a header cannot be read yet.
            while (bytes.size - i >= 3) {
                val type = bytes[i].toInt() and 0xff
                val len = ((bytes[i + 1].toInt() and 0xff) shl 8) or (bytes[i + 2].toInt() and 0xff)
                val max = when (type) { HELLO -> MAX_NODE_ID + 1; PACKET -> MAX_PACKET; else -> throw IllegalArgumentException("frame type $type") }
                // Zero-length frames are rejected too. The check runs as soon as the header is in,
                // before the payload arrives.
                if (len !in 1..max) throw IllegalArgumentException("frame length $len")
                if (bytes.size - i - 3 < len) break // incomplete, wait for the rest
                out.add(type to bytes.copyOfRange(i + 3, i + 3 + len))
                i += 3 + len
            }
            buf.reset()
            // A frame split across chunks keeps its partial bytes here until the rest comes.
            buf.write(bytes, i, bytes.size - i) // the incomplete tail belongs to the next chunk
            return out
        }
    }

    /** The one outstanding readRemoteRssi of a side. */
    class RssiSlot {
        /** 0 = free; otherwise: reading sent at this time. */
        var outAt: Long = 0
            private set
        private var lostAt: Long = 0

        companion object {
            const val WAIT_MS = 2_000L
            const val LOST_MS = 10_000L
        }

        /** May a new reading be sent now? */
        fun mayRead(now: Long) = outAt == 0L && (lostAt == 0L || now - lostAt >= LOST_MS || now < lostAt)

        fun sent(now: Long) { outAt = now; lostAt = 0 }

        /** Watchdog: the reading carries its own timestamp, so only the one
         * whose timeout fired times out. */
        fun timedOut(at: Long, now: Long): Boolean {
            // A stale watchdog whose reading was already answered or replaced leaves the slot
            // alone.
            if (outAt != at || at == 0L) return false
            outAt = 0; lostAt = now
            return true
        }

        /** Callback arrived: did it deliver an RSSI of its own? */
        fun answered(): Boolean {
            // A late callback after a timeout delivers nothing of its own, but it ends the LOST_MS
            // pause.
            if (outAt == 0L) { lostAt = 0; return false }
            outAt = 0
            return true
        }
    }
}
