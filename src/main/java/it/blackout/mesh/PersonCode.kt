package it.blackout.mesh

import java.util.Base64

/**
 * A shareable code for a public key: the prefix followed by the key in unpadded URL-safe base64.
 */
object PersonCode {
    const val PREFIX = "DPK1:"
    /** A compressed public key, before the text wrapped around it. */
    const val KEY_BYTES = 33
    /**
     * 33 bytes form 11 groups of 3, so they encode to exactly 44 characters with no padding.
     */
    const val LENGTH = PREFIX.length + 44  // 33 bytes in unpadded base64

    fun encode(publicKey: ByteArray): String =
        PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(publicKey)

    /**
     * The key behind a code or null if the text is not one. Strict: only the canonical spelling of
     * a key is accepted, so one key has exactly one code.
     */
    fun decode(text: String): ByteArray? {
        if (text.length != LENGTH || !text.startsWith(PREFIX)) return null
        val body = text.substring(PREFIX.length)
        // This rules out '=', whitespace, and the '+' and '/' of standard base64.
        if (!body.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_' })
            return null
        // The decoder throws on malformed input, and runCatching turns that into null.
        val key = runCatching { Base64.getUrlDecoder().decode(body) }.getOrNull() ?: return null
        // Only a compressed point (leading 0x02 or 0x03) that re-encodes to the same text survives.
        return key.takeIf {
            // Requiring the same text back rejects any other spelling that decodes to the same
            // key.
            it.size == KEY_BYTES && (it[0].toInt() == 0x02 || it[0].toInt() == 0x03) && encode(it) == text
        }
    }

    enum class Result {
        /** The code carries the expected peer's key. */
        MATCH,
        /** Your own code. */
        OWN,
        /** A key that is not theirs: you have the wrong person. */
        OTHER,
        /** Not a code at all. */
        NOT_A_CODE,
        /** You have no key for the peer yet, so there is nothing to compare the code to. */
        NO_KEY,
    }

    /**
     * What to make of a code against the peer you expected and the key you know is yours.
     */
    fun check(text: String, theirs: ByteArray?, mine: ByteArray?): Result {
        val key = decode(text) ?: return Result.NOT_A_CODE
        return when {
            // Your own code is recognised before the peer key is looked at, so it reads OWN even
            // when theirs is null or equal to it.
            mine != null && key.contentEquals(mine) -> Result.OWN
            theirs == null -> Result.NO_KEY
            key.contentEquals(theirs) -> Result.MATCH
            else -> Result.OTHER
        }
    }
}
