package it.blackout.mesh

import android.content.Context
import android.content.SharedPreferences
import java.security.KeyPair

/**
 * The encryption keys of one group, rotated by [EncSchedule].
 *
 * Key index 0 is stored under the group id itself, later ones under
 * "groupId.n". Private material lives only in the Vault; this keeps the
 * schedule in the shared preferences.
 */
class EncKeys(private val c: Context, private val groupId: String) {
    private val prefs = c.getSharedPreferences("mesh", Context.MODE_PRIVATE)
    /**
     * Saved at once so key 0's start time survives a restart.
     */
    private var list: List<EncSchedule.Entry> =
        EncSchedule.parse(prefs.getString("encs." + groupId, "").orEmpty()).ifEmpty {
            // No schedule stored yet: start with key 0.
            listOf(EncSchedule.Entry(0, System.currentTimeMillis())).also(::save)
        }
    /**
     * Filled on first use. Entries leave only on expiry or wipe.
     */
    private val pairs = HashMap<Int, KeyPair>() // n -> encryption key
    private val pqs = HashMap<Int, Pair<ByteArray, ByteArray>>() // n -> (pub, priv)

    private fun name(n: Int) = if (n == 0) groupId else "$groupId.$n"

    private fun pair(n: Int) = pairs.getOrPut(n) { Vault.encryptionKey(c, name(n)) }

    private fun pq(n: Int) = pqs.getOrPut(n) {
        // Stored as public key (1184 bytes) followed by the private key.
        Vault.get(c, "mlkem." + name(n))?.takeIf { it.size > MlKem.PUBLIC_SIZE }?.let {
            it.copyOf(MlKem.PUBLIC_SIZE) to it.copyOfRange(MlKem.PUBLIC_SIZE, it.size)
        } ?: run {
            // Reached when nothing is stored or the value has no private part (1184 bytes or
            // fewer). The new pair overwrites it.
            val (pub, priv) = MlKem.newKey()
            Vault.put(c, "mlkem." + name(n), pub + priv)
            pub to priv
        }
    }

    private fun save(l: List<EncSchedule.Entry>) =
        prefs.edit().putString("encs." + groupId, EncSchedule.save(l)).apply()

    /** The active key's public half, uncompressed. */
    @Synchronized
    fun currentPub(): ByteArray = P256.uncompressed(pair(list.last().n).public)

    @Synchronized
    fun currentPq(): ByteArray = pq(list.last().n).first

    /** Drops expired keys and rotates when due; true when a new key was made. */
    @Synchronized
    fun rotateIfDue(now: Long): Boolean {
        // Expired keys go before the due check, so rotation sees only the keys still kept.
        val gone = EncSchedule.expired(list, now)
        if (gone.isNotEmpty()) {
            gone.forEach {
                Vault.forgetEncryptionKey(c, name(it.n))
                Vault.put(c, "mlkem." + name(it.n), null)
                // The caches must drop them too, or pair and pq would keep serving deleted keys.
                pairs.remove(it.n); pqs.remove(it.n)
            }
            list = list - gone.toSet()
            save(list)
            DebugTools.log("deleted ${gone.size} old encryption key(s)")
        }
        if (!EncSchedule.due(list, now)) return false
        list = EncSchedule.rotated(list, now)
        pair(list.last().n) // materialize before anyone learns of it
        // Saved only after the new key's EC pair has been fetched, so the stored schedule never
        // names a key that was not made.
        save(list)
        DebugTools.log("new encryption key ${list.last().n}")
        return true
    }

    /** Deletes every kept key of this group and its schedule. */
    @Synchronized
    fun wipe() {
        list.forEach {
            Vault.forgetEncryptionKey(c, name(it.n))
            Vault.put(c, "mlkem." + name(it.n), null)
        }
        // With an empty list, open returns null for every box.
        list = emptyList(); pairs.clear(); pqs.clear()
        prefs.edit().remove("encs." + groupId).apply()
    }

    /** Tries every kept key, newest first; null when none opens the box. */
    @Synchronized
    fun open(box: ByteArray, info: ByteArray, aad: ByteArray): ByteArray? {
        // Newest first, so recent messages open on the first try. The first key that opens wins.
        for (e in list.reversed()) {
            // For a kept key with no ML-KEM material stored, pq makes and stores a new pair.
            Hybrid.open(box, pair(e.n), pq(e.n).second, info, aad)?.let { return it }
        }
        return null
    }
}
