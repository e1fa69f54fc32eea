/*
 * Keeps small secrets encrypted in app preferences and keeps P-256 key pairs across runs. get and
 * put fetch the vault key through key, which reads vault.key once through KeyProtect, or creates
 * it, and caches it per files dir. pair builds on get and put and stores a raw 97-byte form. key
 * and pair are synchronized, so concurrent callers cannot make two different vault keys for the
 * same dir.
 */
package it.blackout.mesh

import android.content.Context
import java.io.File
import java.security.KeyPair
import java.security.SecureRandom
import java.security.interfaces.ECPrivateKey
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The engine's sealed key store. Each entry sits in the "vault" preferences under its own
 * name, sealed with AES-GCM under the 32-byte vault key of that files dir; the name is bound in
 * as associated data, so an entry only opens under the name it was put with. The vault key
 * itself lives in "vault.key", guarded at rest by [KeyProtect].
 */
object Vault {
    /**
     * The GCM IV is 12 bytes and is stored at the front of each sealed value.
     */
    private const val IV = 12
    private val rnd = SecureRandom()

    /** The vault key of each files dir, read once; [forgetKey] drops it. */
    private val keys = HashMap<String, ByteArray>()

    private fun prefs(c: Context) = c.getSharedPreferences("vault", Context.MODE_PRIVATE)

    /**
     * Because the name is bound in, a sealed value copied under another name fails its tag check.
     */
    private fun aad(name: String) = "darkproof-vault-v1|$name".toByteArray()

    /**
     * The vault key of [dir]; a new one is made only when no key file is there. A damaged key
     * file or a lost binding throws, so nothing is sealed under a key that replaces the old one.
     */
    @Synchronized
    private fun key(dir: File): ByteArray = keys.getOrPut(dir.toString()) {
        val f = File(dir, "vault.key")
        // Only a null from KeyProtect.read leads to a new key. The new key is written before
        // getOrPut caches it, so a write that throws leaves nothing cached.
        KeyProtect.read(dir, f) ?: ByteArray(32).also {
            rnd.nextBytes(it)
            KeyProtect.write(dir, f, it)
        }
    }

    /** The entry put under [name]; null when there is none or it can't be opened. */
    fun get(c: Context, name: String): ByteArray? {
        val s = prefs(c).getString(name, null) ?: return null
        return runCatching {
            val blob = Base64.getDecoder().decode(s)
            val x = Cipher.getInstance("AES/GCM/NoPadding")
            // The first 12 bytes are the IV, and the rest is ciphertext with its 128-bit tag.
            // doFinal throws on any change or a wrong name, and get then returns null.
            x.init(Cipher.DECRYPT_MODE, SecretKeySpec(key(c.filesDir), "AES"), GCMParameterSpec(128, blob, 0, IV))
            x.updateAAD(aad(name))
            x.doFinal(blob, IV, blob.size - IV)
        }.getOrNull()
    }

    /**
     * Seals [value] under [name]; null removes the entry. When the vault key can't be had the
     * entry is left as it was and the failure is only logged: callers read back to know.
     */
    fun put(c: Context, name: String, value: ByteArray?) {
        val p = prefs(c)
        // Removing an entry needs no key, so it works even when the vault key can't be had.
        if (value == null) { p.edit().remove(name).apply(); return }
        runCatching {
            val x = Cipher.getInstance("AES/GCM/NoPadding")
            x.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key(c.filesDir), "AES"))
            x.updateAAD(aad(name))
            // The cipher picks a fresh IV at init; it goes in front so get can recover it.
            p.edit().putString(name, Base64.getEncoder().encodeToString(x.iv + x.doFinal(value))).apply()
        }.onFailure { DebugTools.log("vault: could not seal $name: ${it.message}") }
    }

    /**
     * The P-256 key pair kept under [name], made and put there on first use. Kept as the 32-byte
     * private scalar followed by the 65-byte uncompressed public key.
     */
    @Synchronized
    fun pair(c: Context, name: String): KeyPair {
        // Throws when the vault key can't be had, so no unsaved pair stands in for the kept one.
        key(c.filesDir)
        get(c, name)?.takeIf { it.size == 32 + 65 }?.let { raw ->
            val pub = P256.fromUncompressed(raw.copyOfRange(32, raw.size))
            // A stored value whose public half doesn't parse falls through, and a fresh pair is
            // made and stored below.
            if (pub != null) return KeyPair(pub, P256.privateKey(raw.copyOf(32)))
        }
        val kp = P256.newKeyPair()
        // The scalar is padded or trimmed to exactly 32 bytes, because toByteArray may add a sign
        // byte or drop leading zeros.
        val d = (kp.private as ECPrivateKey).s.toByteArray().let {
            if (it.size >= 32) it.copyOfRange(it.size - 32, it.size) else ByteArray(32 - it.size) + it
        }
        put(c, name, d + P256.uncompressed(kp.public))
        return kp
    }

    /** The encryption key pair named [name] (a group id, or "groupId.n"). */
    fun encryptionKey(c: Context, name: String): KeyPair = pair(c, "enc.$name")

    /** Deletes the encryption key pair named [name]. */
    fun forgetEncryptionKey(c: Context, name: String) = put(c, "enc.$name", null)

    /** Drops the vault key of [dir] held in memory, for a dir being erased. */
    @Synchronized
    fun forgetKey(dir: File) { keys.remove(dir.toString()) }
}
