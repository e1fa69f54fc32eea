/*
 * Wraps Bouncy Castle's ML-KEM-768 key encapsulation, passing keys and ciphertexts as raw encoded
 * byte arrays. One side makes a key pair with newKey and shares the public half. The peer calls
 * encapsulate on that key to get a ciphertext and a shared secret, then sends the ciphertext. The
 * private-key holder recovers the same secret with decapsulate. Both exchange calls return null
 * instead of throwing when the library throws on the given bytes.
 */
package it.blackout.mesh

import org.bouncycastle.pqc.crypto.mlkem.MLKEMExtractor
import org.bouncycastle.pqc.crypto.mlkem.MLKEMGenerator
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyGenerationParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyPairGenerator
import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPrivateKeyParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPublicKeyParameters
import java.security.SecureRandom

object MlKem {

    private val params = MLKEMParameters.ml_kem_768

    /**
     * Returns (public, private) encodings in that order, seeded by a fresh SecureRandom.
     */
    fun newKey(): Pair<ByteArray, ByteArray> {
        val kpg = MLKEMKeyPairGenerator()
        kpg.init(MLKEMKeyGenerationParameters(SecureRandom(), params))
        val kp = kpg.generateKeyPair()
        val pub = (kp.public as MLKEMPublicKeyParameters).encoded
        val priv = (kp.private as MLKEMPrivateKeyParameters).encoded
        return pub to priv
    }

    /** Encapsulate to a peer's public key: returns (ciphertext, shared secret). */
    fun encapsulate(public: ByteArray): Pair<ByteArray, ByteArray>? = runCatching {
        val s = MLKEMGenerator(SecureRandom()).generateEncapsulated(MLKEMPublicKeyParameters(params, public))
        s.encapsulation to s.secret
    }.getOrNull()

    /** Decapsulate the ciphertext addressed to us into the shared secret. */
    fun decapsulate(private: ByteArray, cipher: ByteArray): ByteArray? = runCatching {
        MLKEMExtractor(MLKEMPrivateKeyParameters(params, private)).extractSecret(cipher)
    }.getOrNull()

    // ML-KEM-768 fixed sizes.
    const val PUBLIC_SIZE = 1184
    const val CIPHER_SIZE = 1088
}
