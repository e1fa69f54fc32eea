package it.blackout.mesh

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.generators.SCrypt

/**
 * One room, one code. The code is stretched with scrypt into the group key; the
 * mailbox id is derived from that key by HMAC.
 *
 *  - [mailbox]  what the relay sees (16 bits)
 *  - [key]      AES-256-GCM key for message bodies
 *
 * The fixed code [PUBLIC_CODE] makes a room anyone can enter; its mailbox and key
 * are derived by the very same route as any other.
 */
class GroupCrypto private constructor(private val keyBytes: ByteArray, mailbox: Int?) {
    constructor(code: String) : this(deriveKey(code), null)

    /**
     * Derived instances pass the room's mailbox on, so receipts, intros and rekeys share the relay
     * mailbox instead of deriving one from their own key.
     */
    val mailbox: Int = mailbox ?: deriveMailbox(keyBytes)
    private val key = SecretKeySpec(keyBytes, "AES")
    private val rnd = SecureRandom()

    /** Receipts have their own key, derived from the group's. */
    fun receipts(): GroupCrypto = GroupCrypto(deriveReceiptKey(keyBytes), mailbox)

    /** One more key beside the group's, derived the same way, for intros. */
    fun intros(): GroupCrypto = GroupCrypto(deriveIntroKey(keyBytes), mailbox)

    /** And one for new keys of this room, derived the same way. */
    fun rekeys(): GroupCrypto = GroupCrypto(hkdf(keyBytes, "darkproof-rekey-v1"), mailbox)

    /**
     * An id for this room, derived from the GROUP KEY with its own label, so it names
     * the room without giving away the code or the key.
     */
    fun groupId(): String {
        val m = Mac.getInstance("HmacSHA256")
        m.init(SecretKeySpec(keyBytes, "HmacSHA256"))
        // Sixteen bytes give 32 hex characters.
        return m.doFinal("darkproof-group-id-v1".toByteArray()).copyOf(16)
            .joinToString("") { "%02x".format(it) }
    }

    /** Domain context bound into every signature: a signature made for this group is
     *  not valid for any other, even for identical bytes. */
    private val context: ByteArray = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(keyBytes, "HmacSHA256"))
        doFinal("darkproof-sig-context-v1".toByteArray())
    }

    /** The first 16 bytes of [context], in hex. */
    val tag: String = context.copyOf(16).joinToString("") { "%02x".format(it) }

    /** What is actually signed: domain ‖ group ‖ id ‖ timestamp ‖ plaintext body.
     *  Id links it to the packet, timestamp keeps an old message from passing as a
     *  new one, the group keeps it in its room. */
    fun signed(id: String, ts: Long, body: ByteArray): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        out.write("darkproof-sig-v1".toByteArray())
        out.write(context)
        // The id is read as hex pairs. A non-hex character throws.
        out.write(id.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
        // DataOutputStream writes straight into out without buffering, so the eight big-endian
        // bytes land before the body.
        DataOutputStream(out).writeLong(ts)
        out.write(body)
        return out.toByteArray()
    }

    /** The same, for a packet sealed under a message key. The signed bytes include its
     *  header, and the label differs so the two kinds of signature are NOT interchangeable. */
    fun signedWith(index: Int, counter: Int, id: String, ts: Long, body: ByteArray): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        out.write("darkproof-sig-mk-v1".toByteArray())
        out.write(context)
        out.write(id.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
        DataOutputStream(out).writeLong(ts)
        out.write(header(index, counter))
        out.write(body)
        return out.toByteArray()
    }

    /** Sender index and a 16-bit counter, three bytes. */
    private fun header(index: Int, counter: Int): ByteArray =
        byteArrayOf(index.toByte(), (counter ushr 8).toByte(), counter.toByte())

    /** Signs the padded body, then seals signature ‖ body under the group key;
     *  the result is iv ‖ ciphertext. */
    fun seal(
        id: String,
        ts: Long,
        sender: String,
        name: String,
        text: String,
        photo: ByteArray? = null,
        extra: ByteArray? = null,
        iv: ByteArray = ByteArray(12).also(rnd::nextBytes),
        pad: Pad = Pad.SIZE,
        about: About? = null,
        voice: ByteArray? = null,
        fifth: ByteArray? = null,
        sign: (ByteArray) -> ByteArray,
    ): ByteArray {
        val fields = fields(sender, name, text, photo, extra, about, voice, fifth)
        // sealWith pads from 113, three more than here, for its three-byte header. That way both
        // kinds of packet pad by the same rule.
        val body = fields + ByteArray(Packet.padding(Packet.OVERHEAD + fields.size, pad))
        val signature = sign(signed(id, ts, body))
        // parsed splits at a fixed 64 bytes, so any other signature length would shift the body.
        require(signature.size == 64) { "signature must be r ‖ s" }

        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        c.updateAAD((id + "|" + ts).toByteArray())
        return iv + c.doFinal(signature + body)
    }

    /** Mask for the three header bytes, keyed by the group key and the packet's IV. */
    private fun headerMask(iv: ByteArray) =
        MessageKeys.hmac(keyBytes, "darkproof-header-v1".toByteArray() + iv)

    /** Sender index and counter, unmasked from the header, or null when the packet
     *  is too short to carry one. */
    fun header(p: Packet): Pair<Int, Int>? {
        // Twelve bytes of IV, three of masked header and the sixteen-byte GCM tag are the least a
        // sealed packet can hold; anything shorter cannot be one.
        if (p.cipher.size < 15 + 16) return null
        val iv = p.cipher.copyOf(12)
        val m = headerMask(iv)
        val index = (p.cipher[12].toInt() xor m[0].toInt()) and 0xff
        // Infix calls bind left to right, so this is ((x xor m) and 0xff) shl 8, the high byte of
        // the counter.
        val counter = ((p.cipher[13].toInt() xor m[1].toInt()) and 0xff shl 8) or
                      ((p.cipher[14].toInt() xor m[2].toInt()) and 0xff)
        return index to counter
    }

    /**
     * Seal under a message key and say which it is, in a masked three-byte header.
     *
     * The AAD carries the plain header, so tampering with it FAILS the open rather
     * than opening under a different state. The signed bytes include the header too.
     */
    fun sealWith(
        mk: ByteArray, index: Int, counter: Int,
        id: String, ts: Long, sender: String, name: String, text: String,
        photo: ByteArray? = null,
        iv: ByteArray = ByteArray(12).also(rnd::nextBytes),
        pad: Pad = Pad.SIZE,
        about: About? = null, voice: ByteArray? = null, fifth: ByteArray? = null,
        sign: (ByteArray) -> ByteArray,
    ): ByteArray {
        val fields = fields(sender, name, text, photo, null, about, voice, fifth)
        val body = fields + ByteArray(Packet.padding(Packet.OVERHEAD + 3 + fields.size, pad))
        val signature = sign(signedWith(index, counter, id, ts, body))
        require(signature.size == 64) { "signature must be r ‖ s" }

        val header = header(index, counter)
        val mask = headerMask(iv)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(mk, "AES"), GCMParameterSpec(128, iv))
        c.updateAAD((id + "|" + ts).toByteArray() + header)

        // The header travels masked; the AAD binds its plain value.
        val hidden = ByteArray(3) { (header[it].toInt() xor mask[it].toInt()).toByte() }
        // The layout is IV in bytes 0 to 11, masked header in 12 to 14, then ciphertext and tag.
        return iv + hidden + c.doFinal(signature + body)
    }

    /**
     * Open under a message key the caller supplies, for the given header values.
     * Null when the open or the parse fails.
     */
    fun openWith(mk: ByteArray, index: Int, counter: Int, p: Packet, at: Long? = null): Opened? =
        try {
            val ts = at ?: realTime(p.ts, p.cipher)
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(mk, "AES"),
                GCMParameterSpec(128, p.cipher, 0, 12))
            c.updateAAD((p.id + "|" + ts).toByteArray() + header(index, counter))
            // The ciphertext starts after the IV and the masked header. The AAD header comes from
            // the arguments, so values other than the sealed ones fail the tag.
            val plain = c.doFinal(p.cipher, 15, p.cipher.size - 15)
            parsed(p.id, ts, plain) { signedWith(index, counter, p.id, ts, it) }
        } catch (_: Exception) { null }

    /** Splits signature ‖ body and reads the fields; [covered] gives the bytes the
     *  signature is over, whose SHA-256 becomes the digest. */
    private fun parsed(
        id: String,
        ts: Long,
        plain: ByteArray,
        covered: (ByteArray) -> ByteArray = { signed(id, ts, it) },
    ): Opened? =
        try {
            // The 64-byte signature plus the three two-byte length prefixes of sender, name and
            // text come to at least 70 bytes.
            if (plain.size < 70) null
            else {
                val body = plain.copyOfRange(64, plain.size)
                with(DataInputStream(ByteArrayInputStream(body))) {
                    val sender = getStr()
                    val name = getStr()
                    val text = getBytes()
                    // Optional fields are read only when a length prefix fits. A truncated one
                    // reads as absent, so the open does not fail.
                    val fourth = if (available() >= 2) runCatching { getBytes() }.getOrNull() else null
                    // An empty fourth field is only the placeholder that keeps the fifth in place,
                    // so it counts as no extra.
                    val extra = fourth?.takeIf { it.isNotEmpty() }
                    // A photo is a 1 marker byte followed by the image.
                    val photo = extra
                        ?.takeIf { it.size > 1 && it[0] == Photo.JPEG && it.size - 1 <= Photo.MAX_BYTES }
                        ?.copyOfRange(1, extra.size)
                    val voice = Voice.of(extra, text)
                    // A fifth field can only follow a fourth. fields writes an empty fourth
                    // whenever a fifth is present.
                    val fifth = if (fourth != null && available() >= 2) runCatching { getBytes() }.getOrNull() else null
                    val about = About.read(fifth, text)
                    val notice = Notice.read(fifth, ts)
                    val finder = FinderNote.read(fifth, text)
                    val said = String(text, Charsets.UTF_8)
                    val shown = if (notice is Notice.Clock) QuietClock.shown(said, notice.deadline, ts) else said
                    val message = Message(
                        id, ts, sender, name, shown,
                        photo = photo,
                        about = about,
                        voice = voice,
                        notice = notice,
                        finder = finder,
                    )
                    Opened(
                        message,
                        plain.copyOf(64),
                        MessageDigest.getInstance("SHA-256").digest(covered(body)),
                        extra,
                        if (about == null) null else fifth,
                        fifth?.takeIf { it.isNotEmpty() },
                        said,
                    )
                }
            }
        } catch (_: Exception) { null }

    class Opened(
        val message: Message,
        val signature: ByteArray,
        val digest: ByteArray,
        val extra: ByteArray?,
        // The raw fifth field, kept when it was read as an About.
        val aboutField: ByteArray? = null,
        val fifth: ByteArray? = null,
        val said: String = message.text,
        ) {
        var leaf: Leaf? = null
        var opener: Keyring.Epoch? = null

        /** Hash of the body we opened AND the signature on it: two different signatures
         *  over the same body give two different keys. */
        val key: String
            get() {
                val h = MessageDigest.getInstance("SHA-256")
                h.update(digest)
                val both = h.digest(signature)
                // The result is the message id, a colon and 32 hex characters.
                return message.id + ":" + both.take(16).joinToString("") { "%02x".format(it) }
            }

        /** Short form: the start of the id and the first 8 bytes of the digest. */
        val mark: String
            get() = message.id.take(16) + ":" + digest.take(8).joinToString("") { "%02x".format(it) }
    }

    /** The low 20 bits of the timestamp are mixed with a per-ciphertext mask (from its IV) so an
     *  observer cannot bucket packets by time from the wire. The GCM AAD still commits the
     *  real value, so the relay cannot alter it and keep the body opening. */
    private fun timeMask(cipher: ByteArray): Long {
        val m = Mac.getInstance("HmacSHA256")
        m.init(SecretKeySpec(keyBytes, "HmacSHA256"))
        m.update("darkproof-time-v1".toByteArray())
        val d = m.doFinal(cipher.copyOf(12))
        // Twenty-four bits are read and then cut to 20. The mask depends only on the key and the
        // 12-byte IV.
        val low = ((d[0].toLong() and 0xff) shl 16) or ((d[1].toLong() and 0xff) shl 8) or (d[2].toLong() and 0xff)
        return low and ((1L shl 20) - 1)
    }

    // hideTime moves the high bits back by TIME_WINDOW and masks the low 20 bits; realTime undoes it.
    fun hideTime(ts: Long, cipher: ByteArray): Long = (ts shr 20 shl 20) - TIME_WINDOW + ((ts and ((1L shl 20) - 1)) xor timeMask(cipher))
    /**
     * This inverts hideTime exactly. TIME_WINDOW is 2^20, so shifting it back leaves the low 20
     * bits alone, and the same IV gives the same mask for the XOR. For example, ts 0x12345678 goes
     * on the wire as 0x12200000 + (0x45678 xor mask).
     */
    private fun realTime(wire: Long, cipher: ByteArray): Long = (wire shr 20 shl 20) + TIME_WINDOW + ((wire and ((1L shl 20) - 1)) xor timeMask(cipher))

    /** Opens under the group key: first at the unmasked time, then at the wire time as sent. */
    fun openSigned(p: Packet): Opened? =
        openAt(p, realTime(p.ts, p.cipher)) ?: openAt(p, p.ts)

    private fun openAt(p: Packet, ts: Long): Opened? =
        try {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, p.cipher, 0, 12))
            c.updateAAD((p.id + "|" + ts).toByteArray())
            // Packets sealed under the group key carry no header, so the ciphertext starts right
            // after the IV.
            val plain = c.doFinal(p.cipher, 12, p.cipher.size - 12)
            parsed(p.id, ts, plain)
        } catch (_: Exception) { null }

    fun open(p: Packet): Message? = openSigned(p)?.message

    companion object {
        /** Derived keys by normalized code, since scrypt is slow; callers get copies. */
        private val keys = HashMap<String, ByteArray>()

        /**
         * Equal to 1 shl 20, the span of the masked low bits, so moving the high part by it never
         * carries into the low 20 bits.
         */
        const val TIME_WINDOW = 1048576L
        const val PUBLIC_CODE = "blackout-public"

        fun fromSecret(secret: ByteArray): GroupCrypto {
            // AES-256 needs exactly 32 bytes. The copy keeps later changes to the caller's array
            // out of this instance.
            require(secret.size == 32)
            return GroupCrypto(secret.copyOf(), null)
        }

        fun deriveKey(code: String): ByteArray {
            // NFC makes composed and decomposed spellings of one code give the same key.
            val nfc = Normalizer.normalize(code, Normalizer.Form.NFC)
            // A copy is returned so a caller that overwrites its key cannot change the cached one.
            // Two threads may derive the same code at once; both store the same value.
            synchronized(keys) { keys[nfc] }?.let { return it.copyOf() }
            // N=32768, r=8 needs about 128·r·N = 32 MiB per derivation.
            val k = SCrypt.generate(nfc.toByteArray(), "darkproof-group-v2".toByteArray(), 32768, 8, 1, 32)
            synchronized(keys) { keys[nfc] = k }
            return k.copyOf()
        }

        fun deriveMailbox(groupKey: ByteArray): Int =
            Mac.getInstance("HmacSHA256").run {
                init(SecretKeySpec(groupKey, "HmacSHA256"))
                doFinal("darkproof-relay-mailbox-v1".toByteArray())
            }.let { ((it[0].toInt() and 0xff) shl 8) or (it[1].toInt() and 0xff) }

        /**
         * This computes the same value as hkdf(groupKey, "darkproof-receipt-v1").
         */
        fun deriveReceiptKey(groupKey: ByteArray): ByteArray {
            val prk = Mac.getInstance("HmacSHA256").run {
                init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
                doFinal(groupKey)
            }
            return Mac.getInstance("HmacSHA256").run {
                init(SecretKeySpec(prk, "HmacSHA256"))
                update("darkproof-receipt-v1".toByteArray())
                doFinal(byteArrayOf(1))
            }
        }

        fun deriveIntroKey(groupKey: ByteArray): ByteArray = hkdf(groupKey, "darkproof-intro-v1")

        /** One block of HKDF-SHA256 with an all-zero salt: 32 bytes. */
        internal fun hkdf(k: ByteArray, info: String): ByteArray {
            val prk = Mac.getInstance("HmacSHA256").run {
                init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
                doFinal(k)
            }
            return Mac.getInstance("HmacSHA256").run {
                init(SecretKeySpec(prk, "HmacSHA256"))
                update(info.toByteArray())
                doFinal(byteArrayOf(1))
            }
        }

        /** sender ‖ name ‖ text, then a fourth field (photo, voice or extra) and a fifth,
         *  each with a two-byte length. */
        internal fun fields(
            sender: String,
            name: String,
            text: String,
            photo: ByteArray?,
            extra: ByteArray?,
            about: About?,
            voice: ByteArray? = null,
            raw: ByteArray? = null,
        ): ByteArray {
            // Matches the 14000-byte limit the reader applies to photos.
            require(!(photo != null && photo.size > Photo.MAX_BYTES)) { "photo too big" }
            require(!(voice != null && (photo != null || extra != null))) { "a photo or a voice note, never both" }
            require(!(voice != null && (text != "\uD83C\uDFA4 Voice note" || Voice.split(voice) == null))) {
                "not a voice note readers accept"
            }
            val t = text.toByteArray()
            require(!(about is About.Reaction && (photo != null || extra != null || voice != null || !ReactionList.accepts(t)))) {
                "not a reaction"
            }
            val fifth = about?.field ?: raw
            return ByteArrayOutputStream().also { b ->
                b.putStr(sender)
                b.putStr(name)
                b.putBytes(t)
                // The marker byte tells the reader which kind the fourth field is: 1 for a photo,
                // 2 for a voice note.
                if (photo != null) b.putBytes(byteArrayOf(Photo.JPEG) + photo)
                else if (voice != null) b.putBytes(byteArrayOf(2) + voice)
                else if (extra != null) b.putBytes(extra)
                // An empty fourth field keeps the fifth in its place.
                else if (fifth != null) b.putBytes(ByteArray(0))
                if (fifth != null) b.putBytes(fifth)
            }.toByteArray()
        }

        private fun ByteArrayOutputStream.putStr(s: String) = putBytes(s.toByteArray())

        private fun ByteArrayOutputStream.putBytes(b: ByteArray) {
            // The length has to fit the two-byte prefix.
            require(b.size <= 65535) { "field too long" }
            write(b.size ushr 8)
            write(b.size and 0xff)
            write(b)
        }

        @Throws(IOException::class)
        private fun DataInputStream.getStr(): String = String(getBytes(), Charsets.UTF_8)

        @Throws(IOException::class)
        private fun DataInputStream.getBytes(): ByteArray =
            ByteArray(readUnsignedShort()).also { readFully(it) }
    }
}
