package it.blackout.mesh

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Seals lines with AES-GCM under a shared key. The group name is bound in as associated
 * data, so a blob only opens for the group it was sealed for. Output is the IV followed
 * by the ciphertext.
 */
object QuietSeal {

    /**
     * open takes the first 12 bytes as the IV, so seal relies on the cipher generating a 12-byte
     * IV when it is given none.
     */
    private const val IV = 12

    private fun aad(group: String) = "darkproof-quiet-v1|$group".toByteArray()

    fun seal(key: ByteArray, group: String, lines: List<String>): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
        c.updateAAD(aad(group))
        // The cipher picks a fresh IV at init, and putting it in front lets open recover it.
        return c.iv + c.doFinal(lines.joinToString("\n").toByteArray())
    }

    /** Null when the blob is too short or doesn't open with this key and group. */
    fun open(key: ByteArray, group: String, blob: ByteArray): List<String>? {
        // A blob of IV bytes alone carries no tag, so it can never open.
        if (blob.size <= IV) return null
        return runCatching {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(
                Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, blob, 0, IV),
            )
            c.updateAAD(aad(group))
            // Empty lines are dropped, so sealed empty strings do not come back.
            String(c.doFinal(blob, IV, blob.size - IV)).split('\n').filter { it.isNotEmpty() }
        }.getOrNull()
    }
}
