package it.blackout.mesh

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Per-message keys for group chat: one [SenderTree] per member, rooted in a
 * shared secret, and one key per message derived from a tree leaf.
 *
 * ### Shape
 * A member's index is its position in [members]; the tree at the same
 * position in [trees] belongs to that member.
 */
class MessageKeys internal constructor(
    val members: List<String>,
    private val trees: List<SenderTree>,
    private var next: Int = 0,
) {

    /** Position of [pub] in [members], or -1. */
    @Synchronized
    fun index(pub: String): Int = members.indexOf(pub)

    /**
     * The key for message [n] of member [senderIndex], or null when the member
     * or the leaf is unknown.
     */
    @Synchronized
    fun key(senderIndex: Int, n: Int): ByteArray? {
        // getOrNull also covers a negative index, so the -1 from index() gives null.
        val k = trees.getOrNull(senderIndex)?.key(n) ?: return null
        // The leaf is never used directly; the message key is HMAC-SHA256 of a fixed label under
        // it, 32 bytes.
        return hmac(k, "darkproof-message-v1".toByteArray())
    }

    /** Drop the leaf for message [n] of member [senderIndex]. */
    @Synchronized
    fun forget(senderIndex: Int, n: Int) {
        trees.getOrNull(senderIndex)?.forget(n)
    }

    /** The next message counter for our own sends; null once 65536 have been taken. */
    @Synchronized
    fun takeNext(): Int? {
        // Counters run 0 through 65535; the check precedes the increment, so next stops at 65536
        // and later calls yield null.
        if (next >= 65536) return null
        return next++
    }

    /** Serializes our own cursor, the members and the per-sender trees. */
    @Synchronized
    fun encode(): ByteArray {
        val bos = ByteArrayOutputStream()
        val out = DataOutputStream(bos)
        out.writeInt(next)
        out.writeShort(members.size)
        members.forEach { out.write(Rekey.hex(it)) }   // same order as trees
        trees.forEach { it.write(out) }
        return bos.toByteArray()
    }

    companion object {
        internal fun hmac(key: ByteArray, msg: ByteArray): ByteArray {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(key, "HmacSHA256"))
            return mac.doFinal(msg)
        }

        /** The outer key, derived from the secret alone. */
        fun outer(secret: ByteArray): ByteArray = GroupCrypto.hkdf(secret, "darkproof-epoch-outer-v1")

        /** Build fresh roots for every member in [members], seeded from [secret]. */
        fun of(secret: ByteArray, members: List<String>): MessageKeys {
            // Roots depend only on the secret and each member id, so holders of the same secret
            // and member list build the same trees.
            val trees = members.map { m ->
                SenderTree(hmac(secret, "darkproof-tree-v1".toByteArray() + Rekey.hex(m)))
            }
            return MessageKeys(members, trees)
        }

        /** Inverse of [encode]; null if [b] can't be read. */
        fun decode(b: ByteArray): MessageKeys? = runCatching {
            val inp = DataInputStream(ByteArrayInputStream(b))
            val next = inp.readInt()
            val n = inp.readUnsignedShort()
            // Each member takes exactly 8 bytes, rebuilt as 16 lowercase hex characters.
            val members = (0 until n).map { ByteArray(8).also(inp::readFully).joinToString("") { "%02x".format(it) } }
            val trees = (0 until n).map { SenderTree.read(inp) }
            MessageKeys(members, trees, next)
        }.getOrNull()
    }
}
