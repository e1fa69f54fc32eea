package it.blackout.mesh

import java.security.KeyPair
import java.security.PublicKey

/**
 * Hybrid envelopes: an ML-KEM ciphertext followed by an [Hpke] box whose PSK is the
 * ML-KEM shared secret.
 */
object Hybrid {
    /** Below this size, a hybrid envelope cannot hold an ML-KEM ciphertext plus an HPKE box of an empty plaintext. */
    private const val SMALLEST = 1169

    /** Returns null when ML-KEM encapsulation fails. */
    fun seal(plaintext: ByteArray, to: PublicKey, pq: ByteArray, info: ByteArray, aad: ByteArray): ByteArray? {
        val (kemCt, secret) = MlKem.encapsulate(pq) ?: return null
        return kemCt + Hpke.seal(plaintext, to, info, aad, psk = secret)
    }

    fun open(sealed: ByteArray, recipient: KeyPair, pq: ByteArray?, info: ByteArray, aad: ByteArray): ByteArray? {
        // 1169 is the 1088-byte ML-KEM ciphertext plus a 65-byte enc and a 16-byte tag.
        if (sealed.size < SMALLEST) return null
        if (pq == null) return null
        val secret = MlKem.decapsulate(pq, sealed.copyOf(MlKem.CIPHER_SIZE)) ?: return null
        // The box opens only when both the ECDH key and the ML-KEM secret match.
        return Hpke.open(sealed.copyOfRange(MlKem.CIPHER_SIZE, sealed.size), recipient, info, aad, psk = secret)
    }
}
