package it.blackout.mesh

import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.TreeMap

// A binary key tree: node 1 is the root and node n has the children
// 2n and 2n + 1. A leaf's key is derived from the nearest held
// ancestor by one HMAC step per level, so DEPTH = 16 levels give
// 65536 leaves. Forgetting a leaf replaces its holder with the
// siblings along the path, so the other leaves stay derivable.
//
// The number of held nodes is bounded by `MAX_NODES`.
internal class SenderTree(private val nodes: TreeMap<Int, ByteArray>) {

    constructor(root: ByteArray) : this(TreeMap<Int, ByteArray>().apply { put(1, root) })

    fun key(i: Int): ByteArray? {
        if (i !in 0 until LEAVES) return null
        // Setting bit DEPTH turns leaf index i into its node id. For example, i = 5 gives node
        // 65541.
        val leaf = LEAVES or i
        var at = holder(leaf)
        if (at < 1) return null
        var k = nodes[at]!!
        // Steps left from the holder down to the leaf. From the root (depth 0) that is 16 steps,
        // bits 15 to 0.
        var bit = DEPTH - depth(at) - 1
        while (bit >= 0) {
            k = child(k, (leaf shr bit) and 1)
            bit--
        }
        return k
    }

    // Drops the key of one leaf, keeping the others derivable. Refused
    // once the tree holds MAX_NODES nodes, so storage stays bounded.
    fun forget(i: Int) {
        if (i !in 0 until LEAVES) return
        // The check runs before adding, so one forget may still add up to DEPTH nodes while
        // removing one.
        if (nodes.size >= MAX_NODES) return
        val leaf = LEAVES or i
        var at = holder(leaf)
        if (at < 1) return
        var k = nodes.remove(at)!!
        var bit = DEPTH - depth(at) - 1
        while (bit >= 0) {
            val d = (leaf shr bit) and 1
            // Only the off-path sibling is stored. The leaf's own key is never stored, which is
            // what forgets it.
            nodes[(at shl 1) or (1 - d)] = child(k, 1 - d)
            k = child(k, d)
            at = (at shl 1) or d
            bit--
        }
    }

    // The nearest held node on the leaf's path to the root, the leaf
    // itself when held, or 0 when none is held.
    private fun holder(leaf: Int): Int {
        var at = leaf
        while (at >= 1 && at !in nodes) at = at shr 1
        return at
    }

    private fun depth(node: Int) = 31 - Integer.numberOfLeadingZeros(node)

    internal fun write(o: DataOutputStream) {
        // The count is read back as an unsigned short, and MAX_NODES fits.
        o.writeShort(nodes.size)
        for ((id, k) in nodes) {
            o.writeInt(id)
            o.write(k)
        }
    }

    companion object {
        const val DEPTH = 16
        const val LEAVES = 1 shl DEPTH
        const val MAX_NODES = 4096

        private fun child(k: ByteArray, bit: Int) = MessageKeys.hmac(k, byteArrayOf(bit.toByte()))

        internal fun read(i: DataInputStream): SenderTree {
            val nodes = TreeMap<Int, ByteArray>()
            val n = i.readUnsignedShort()
            repeat(n) {
                val id = i.readInt()
                // Each key is read as exactly 32 bytes, so write must only ever hold 32-byte HMAC
                // keys.
                nodes[id] = ByteArray(32).also(i::readFully)
            }
            return SenderTree(nodes)
        }
    }
}
