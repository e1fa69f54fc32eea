package it.blackout.mesh

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec

/**
 * P-256 person identity. [sign] emits fixed 64-byte raw r||s;
 * [verify] accepts that raw form only. [compress]/[decompress] give
 * the 33-byte compressed SEC form via modular sqrt, without relying on provider
 * ECPoint encoding. memberId = first 8 bytes of SHA-256(pub), hex-encoded.
 */
object P256 {
    // P-256 prime field p and curve coefficient b (a = -3).
    // decompress checks y² ≡ x³ + ax + b so a wrong value fails loudly.
    private val P = BigInteger("ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16)
    private val B = BigInteger("5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b", 16)
    private val params: ECParameterSpec by lazy {
        AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
            .getParameterSpec(ECParameterSpec::class.java)
    }

    private fun sha256(vararg parts: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").apply { parts.forEach { update(it) } }.digest()

    private fun bytes32(v: BigInteger): ByteArray {
        val b = v.toByteArray()
        return when {
            // toByteArray adds a leading sign byte when the top bit is set, so only the last 32
            // bytes are kept.
            b.size >= 32 -> b.copyOfRange(b.size - 32, b.size)
            else -> ByteArray(32 - b.size) + b
        }
    }

    /** 33-byte compressed P-256 public key. */
    fun compress(k: PublicKey): ByteArray {
        val w = (k as ECPublicKey).w
        val prefix = if (w.affineY.testBit(0)) 0x03.toByte() else 0x02.toByte()
        return byteArrayOf(prefix) + bytes32(w.affineX)
    }

    /** Recover the public key from its compressed form, or null if invalid (bad length/prefix/x, or x not on curve). */
    fun decompress(c: ByteArray): PublicKey? {
        if (c.size != 33 || (c[0] != 0x02.toByte() && c[0] != 0x03.toByte())) return null
        val x = BigInteger(1, c.copyOfRange(1, 33))
        if (x >= P) return null
        val rhs = (x.pow(3) - x * BigInteger.valueOf(3) + B).mod(P)
        var y = rhs.modPow(P.add(BigInteger.ONE).shiftRight(2), P) // P ≡ 3 (mod 4) → sqrt = rhs^((P+1)/4)
        if (y.multiply(y).mod(P) != rhs) return null // no sqrt → x not on the curve
        // Prefix 0x03 needs an odd y and 0x02 an even one; P − y flips the parity because P is
        // odd.
        if (y.testBit(0) != (c[0] == 0x03.toByte())) y = P - y
        return runCatching {
            KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(ECPoint(x, y), params))
        }.getOrNull()
    }

    private fun onCurve(x: BigInteger, y: BigInteger): Boolean =
        x < P && y < P &&
            y.multiply(y).mod(P) == (x.pow(3) - x * BigInteger.valueOf(3) + B).mod(P)

    /** 65-byte uncompressed public key: 0x04 ‖ x ‖ y. */
    fun uncompressed(k: PublicKey): ByteArray {
        val w = (k as ECPublicKey).w
        return byteArrayOf(0x04) + bytes32(w.affineX) + bytes32(w.affineY)
    }

    /** Parse an uncompressed point, or null if malformed / not on the curve. */
    fun fromUncompressed(u: ByteArray): PublicKey? {
        if (u.size != 65 || u[0] != 0x04.toByte()) return null
        val x = BigInteger(1, u.copyOfRange(1, 33))
        val y = BigInteger(1, u.copyOfRange(33, 65))
        if (!onCurve(x, y)) return null
        return runCatching {
            KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(ECPoint(x, y), params))
        }.getOrNull()
    }

    /** Rebuild a signing key from a raw P-256 scalar d. */
    fun privateKey(scalar: ByteArray): PrivateKey =
        KeyFactory.getInstance("EC").generatePrivate(ECPrivateKeySpec(BigInteger(1, scalar), params))

    /** memberId = first 8 bytes of SHA-256(pub), lowercase hex. */
    fun memberId(pub: ByteArray): String = sha256(pub).copyOf(8).joinToString("") { "%02x".format(it) }

    /** 16 six-bit indices taken in sequence from a domain-separated SHA-256 of the key. */
    fun emoji(pub: ByteArray): List<Int> {
        val h = sha256("darkproof-person-emoji-v1".toByteArray(), pub)
        return List(16) { i ->
            val bit = 6 * i
            // 16 × 6 = 96 bits use bytes 0..11; the last index (bit 90) reads bytes 11 and 12,
            // well inside the 32-byte hash.
            val hi = h[bit / 8].toInt() and 0xFF
            // The 16-bit window hi‖lo is shifted so the 6 bits starting at bit % 8 land at the
            // bottom; for i = 1 the shift is 10 − 6 = 4.
            val lo = h[bit / 8 + 1].toInt() and 0xFF
            (((hi shl 8) or lo) shr (10 - bit % 8)) and 0x3F
        }
    }

    // --- fixed raw r||s signing ---

    /** ECDSA-SHA256 sign msg, emitted as fixed 64-byte raw r||s. */
    fun sign(key: PrivateKey, msg: ByteArray): ByteArray =
        Signature.getInstance("SHA256withECDSA").run {
            initSign(key)
            update(msg)
            fromDer(sign())
        }

    /**
     * Verify a raw 64-byte r||s signature over a pre-computed [digest]
     * (NONEwithECDSA, so the digest isn't re-hashed). False on any error.
     */
    fun verify(key: PublicKey, digest: ByteArray, raw: ByteArray): Boolean {
        // The `return true` inside the inline lambda exits verify, and any thrown error falls
        // through to false.
        if (raw.size == 64) runCatching {
            val s = Signature.getInstance("NONEwithECDSA")
            s.initVerify(key)
            // Callers pass the SHA-256 of the message here, because sign hashes msg itself.
            s.update(digest)
            if (s.verify(toDer(raw))) return true
        }
        return false
    }

    fun newKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC")
            .apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair()

    private fun toDer(raw: ByteArray): ByteArray {
        val content = toDerInt(raw.copyOfRange(0, 32)) + toDerInt(raw.copyOfRange(32, 64))
        // Content is at most 2 × (2 + 33) = 70 bytes, so a one-byte length always fits.
        return byteArrayOf(0x30, content.size.toByte()) + content
    }

    private fun fromDer(der: ByteArray): ByteArray {
        // Skips the SEQUENCE tag and its one-byte length, since the whole signature is under 128
        // bytes.
        var i = 2
        fun next(): ByteArray {
            // Each INTEGER is expected to use a one-byte length, which holds because an r or s of
            // at most 33 bytes is below 128.
            require(der[i] == 0x02.toByte())
            val n = der[i + 1].toInt()
            val v = der.copyOfRange(i + 2, i + 2 + n)
            i += 2 + n
            // A DER integer can carry a 0x00 sign byte (33 bytes) or be shorter than 32; both
            // become exactly 32.
            return bytes32(BigInteger(1, v)) // normalise to exactly 32 bytes
        }
        return next() + next()
    }

    private fun toDerInt(b: ByteArray): ByteArray {
        // Minimal DER drops leading zeros, but a value of zero still needs one content byte.
        var v = b.dropWhile { it == 0.toByte() }.ifEmpty { listOf<Byte>(0) }.toByteArray()
        // A high bit would read as negative, so 0x80… becomes 0x00 0x80… (33 bytes).
        if (v[0] < 0) v = byteArrayOf(0) + v
        return byteArrayOf(0x02, v.size.toByte()) + v
    }
}
