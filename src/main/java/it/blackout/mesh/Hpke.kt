package it.blackout.mesh

import java.security.KeyPair
import java.security.PublicKey
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Sealed boxes with **HPKE** (`DHKEM(P-256, HKDF-SHA256)` / `HKDF-SHA256` / `AES-256-GCM`,
 * base mode, or PSK mode when a pre-shared key is given), implemented over the platform
 * primitives `KeyAgreement` (`ECDH`), `Mac` and `Cipher`.
 */
object Hpke {
    /** Size of the uncompressed P-256 ephemeral public key that prefixes every sealed box. */
    const val ENC_SIZE = 65

    fun seal(plaintext: ByteArray, to: PublicKey, info: ByteArray, aad: ByteArray, ephemeral: KeyPair = P256.newKeyPair(), psk: ByteArray? = null): ByteArray {
        val enc = P256.uncompressed(ephemeral.public)
        val dh = dh(ephemeral, to)
        // The KEM context is enc followed by the recipient's uncompressed key; open builds it in
        // the same order, or the two shared secrets differ.
        val shared = sharedSecret(dh, enc + P256.uncompressed(to))
        val (key, nonce) = schedule(shared, info, psk)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        c.updateAAD(aad)
        return enc + c.doFinal(plaintext)
    }

    /** Returns null when the box is too short, the ephemeral key is invalid or decryption fails. */
    fun open(sealed: ByteArray, recipient: KeyPair, info: ByteArray, aad: ByteArray, psk: ByteArray? = null): ByteArray? = runCatching {
        // A box holds the 65-byte enc plus at least the 16-byte GCM tag, so 81 bytes is the
        // minimum even for an empty plaintext.
        if (sealed.size < ENC_SIZE + 16) return null
        val enc = sealed.copyOf(ENC_SIZE)
        val ephemeral = P256.fromUncompressed(enc) ?: return null
        val dh = dh(recipient, ephemeral)
        val shared = sharedSecret(dh, enc + P256.uncompressed(recipient.public))
        val (key, nonce) = schedule(shared, info, psk)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        c.updateAAD(aad)
        c.doFinal(sealed, ENC_SIZE, sealed.size - ENC_SIZE)
    }.getOrNull()

    /** Keys without an encoded private part live in the Android keystore and need its provider. */
    private fun dh(own: KeyPair, other: PublicKey): ByteArray {
        // A null encoding means the private key cannot be exported, so only the keystore provider
        // can run the agreement.
        val useKeyStore = own.private.encoded == null
        val ka = if (useKeyStore) KeyAgreement.getInstance("ECDH", "AndroidKeyStore") else KeyAgreement.getInstance("ECDH")
        return ka.run { init(own.private); doPhase(other, true); generateSecret() }
    }

    /** HPKE helpers */

    private fun sharedSecret(dh: ByteArray, kemContext: ByteArray): ByteArray {
        val prk = labeledExtract(suiteKem, ByteArray(0), "eae_prk", dh)
        return labeledExpand(suiteKem, prk, "shared_secret", kemContext, 32)
    }

    /** Derives the AEAD key and base nonce; mode 1 (PSK) when a pre-shared key is given, else mode 0. */
    private fun schedule(shared: ByteArray, info: ByteArray, psk: ByteArray?): Pair<ByteArray, ByteArray> {
        // The mode byte leads the context, so a PSK box never opens in base mode or the reverse.
        val mode: Byte = if (psk == null) 0 else 1
        val context = byteArrayOf(mode) +
            labeledExtract(suite, ByteArray(0), "psk_id_hash", if (psk == null) ByteArray(0) else PSK_ID) +
            labeledExtract(suite, ByteArray(0), "info_hash", info)
        val secret = labeledExtract(suite, shared, "secret", psk ?: ByteArray(0))
        return labeledExpand(suite, secret, "key", context, 32) to labeledExpand(suite, secret, "base_nonce", context, 12)
    }

    /** HKDF-Extract over the labeled input; an empty salt becomes 32 zero bytes. */
    private fun labeledExtract(suite: ByteArray, salt: ByteArray, label: String, ikm: ByteArray): ByteArray {
        val key = if (salt.isEmpty()) ByteArray(32) else salt
        return hmac(key, "HPKE-v1".toByteArray() + suite + label.toByteArray() + ikm)
    }

    /** HKDF-Expand over the labeled info, truncated to [length] bytes. */
    private fun labeledExpand(suite: ByteArray, prk: ByteArray, label: String, info: ByteArray, length: Int): ByteArray {
        val full = be16(length) + "HPKE-v1".toByteArray() + suite + label.toByteArray() + info
        var out = ByteArray(0)
        var t = ByteArray(0)
        var i = 1
        while (out.size < length) {
            // Each block is the HMAC of the previous block, the labeled info and a one-byte
            // counter from 1; for 32 or 12 bytes one 32-byte block suffices and is truncated.
            t = hmac(prk, t + full + byteArrayOf(i.toByte()))
            out += t
            i++
        }
        return out.copyOf(length)
    }

    private fun hmac(key: ByteArray, msg: ByteArray): ByteArray = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(key, "HmacSHA256"))
        doFinal(msg)
    }

    private fun be16(v: Int): ByteArray = byteArrayOf((v ushr 8).toByte(), v.toByte())

    private val suiteKem = "KEM".toByteArray() + be16(0x0010)
    /**
     * The suite is "HPKE" plus the KEM, KDF and AEAD ids, each as two big-endian bytes; any change
     * stops existing boxes from opening.
     */
    private val suite = "HPKE".toByteArray() + be16(0x0010) + be16(0x0001) + be16(0x0002)
    /**
     * This is hashed into the context only in PSK mode; changing it breaks every existing PSK box.
     */
    private val PSK_ID = "darkproof-mlkem768-v1".toByteArray()

}
