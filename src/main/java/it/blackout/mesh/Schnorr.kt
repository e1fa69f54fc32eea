/*
 * Signs and verifies messages with x-only Schnorr signatures over secp256k1, using the curve from
 * Bouncy Castle. sign negates the secret, and later the nonce, whenever its point has odd y. It
 * derives the nonce from the secret masked by a tagged hash of aux, the public key and the
 * message. It runs verify on its own result before returning it. verify lifts the public key to
 * its even-y point and checks that s·G − e·P is the point R.
 */
package it.blackout.mesh

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.math.ec.ECPoint

/**
 * BIP-340 Schnorr signatures over secp256k1, as Nostr events carry them: 32-byte x-only public
 * keys, 64-byte signatures R.x ‖ s, and the tagged hashes "BIP0340/aux", "BIP0340/nonce" and
 * "BIP0340/challenge".
 */
object Schnorr {
    private val curve = CustomNamedCurves.getByName("secp256k1")
    private val G: ECPoint = curve.g
    private val N: BigInteger = curve.n
    private val random = SecureRandom()

    private fun taggedHash(tag: String, vararg parts: ByteArray): ByteArray {
        val sha = MessageDigest.getInstance("SHA-256")
        val t = sha.digest(tag.toByteArray(Charsets.UTF_8))
        sha.update(t); sha.update(t)
        parts.forEach { sha.update(it) }
        return sha.digest()
    }

    private fun bytes32(v: BigInteger): ByteArray {
        val b = v.toByteArray()
        // toByteArray adds a sign byte when the top bit is set, so only the last 32 are kept.
        return if (b.size >= 32) b.copyOfRange(b.size - 32, b.size) else ByteArray(32 - b.size) + b
    }

    /**
     * The bytes are always read as unsigned big-endian, so a first byte of 0x80 or more doesn't
     * make the number negative.
     */
    private fun int(b: ByteArray) = BigInteger(1, b)

    /** The x coordinate of a point, 32 bytes. */
    private fun xOf(p: ECPoint): ByteArray = bytes32(p.normalize().affineXCoord.toBigInteger())

    /**
     * Even y means bit 0 of the affine y coordinate is clear.
     */
    private fun evenY(p: ECPoint): Boolean = !p.normalize().affineYCoord.toBigInteger().testBit(0)

    /** The secret scalar, checked to lie in 1..n-1. */
    private fun scalar(secret: ByteArray): BigInteger {
        require(secret.size == 32) { "a secret key is 32 bytes" }
        val d = int(secret)
        require(d.signum() > 0 && d < N) { "secret key out of range" }
        return d
    }

    /** The 32-byte x-only public key of [secret]. */
    fun publicKey(secret: ByteArray): ByteArray = xOf(G.multiply(scalar(secret)))

    /** Signs [msg] with fresh auxiliary randomness. */
    fun sign(secret: ByteArray, msg: ByteArray): ByteArray =
        sign(secret, msg, ByteArray(32).also { random.nextBytes(it) })

    /** Signs [msg] with the 32 bytes of auxiliary randomness [aux]. */
    fun sign(secret: ByteArray, msg: ByteArray, aux: ByteArray): ByteArray {
        require(aux.size == 32) { "aux is 32 bytes" }
        val d0 = scalar(secret)
        val p = G.multiply(d0).normalize()
        // When P has odd y, negating d makes d·G the even-y point, which is the one the x-only key
        // names.
        val d = if (evenY(p)) d0 else N - d0
        val px = xOf(p)
        // t is the 32-byte secret XORed byte by byte with the aux hash. It feeds the nonce hash,
        // so fresh aux gives a fresh nonce even for the same key and message.
        val t = bytes32(d).also { b -> taggedHash("BIP0340/aux", aux).forEachIndexed { i, h -> b[i] = (b[i].toInt() xor h.toInt()).toByte() } }
        val k0 = int(taggedHash("BIP0340/nonce", t, px, msg)).mod(N)
        // A zero nonce would make R the point at infinity, which has no x, so signing stops here.
        check(k0.signum() != 0) { "nonce is zero" }
        val r = G.multiply(k0).normalize()
        // R is handled the same way as P: k is negated when R has odd y.
        val k = if (evenY(r)) k0 else N - k0
        val rx = xOf(r)
        val e = int(taggedHash("BIP0340/challenge", rx, px, msg)).mod(N)
        // s = k + e·d mod n, written as 32 big-endian bytes after R.x.
        val sig = rx + bytes32(k.add(e.multiply(d)).mod(N))
        // A signature that does not check out is never handed out.
        check(verify(px, msg, sig)) { "signature failed its own check" }
        return sig
    }

    /** The point of x-only key [x] with even y, or null when [x] is no point's x. */
    private fun liftX(x: ByteArray): ECPoint? = runCatching {
        // The 0x02 prefix gives a compressed encoding, which means the point with this x and even
        // y. decodePoint throws for an x that is on no point, and runCatching turns that into
        // null.
        curve.curve.decodePoint(byteArrayOf(0x02) + x).normalize().takeIf { it.isValid }
    }.getOrNull()

    /** True when [sig] is [pub]'s BIP-340 signature of [msg]. */
    fun verify(pub: ByteArray, msg: ByteArray, sig: ByteArray): Boolean {
        if (pub.size != 32 || sig.size != 64) return false
        val p = liftX(pub) ?: return false
        val rb = sig.copyOf(32)
        val r = int(rb)
        val s = int(sig.copyOfRange(32, 64))
        // r must be below the field prime and s below n, or the signature is refused before any
        // point math.
        if (r >= curve.curve.field.characteristic || s >= N) return false
        val e = int(taggedHash("BIP0340/challenge", rb, pub, msg)).mod(N)
        // s·G + (n − e)·P equals s·G − e·P, which is R for a valid signature.
        val big = G.multiply(s).add(p.multiply(N - e)).normalize()
        // The result must be a real point with even y and an x equal to r.
        return !big.isInfinity && evenY(big) && big.affineXCoord.toBigInteger() == r
    }
}
