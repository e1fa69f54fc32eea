package it.blackout.mesh

/**
 * The Finder field's wire form: a poster's link id carried as an extra field with a HELP
 * check-in.
 */
object FinderNote {
    /** Field type tag. */
    const val TYPE: Byte = 6

    /** The field: `[0x06]` plus the 6-byte link id. */
    const val SIZE = 7

    /** Wire cost of the field in bytes. */
    const val COST = 11

    /** The radio's message size limit in bytes. */
    const val RADIO_LIMIT = 255 - 92

    /**
     * Twelve lowercase hex digits decode to the 6 bytes that follow the tag in a SIZE-byte field.
     */
    fun isLinkId(s: String) = s.length == 12 && s.all { it in '0'..'9' || it in 'a'..'f' }

    /** The sender's half: the field for [linkId], or null if it is not a link id. */
    fun field(linkId: String): ByteArray? =
        if (isLinkId(linkId)) byteArrayOf(TYPE) + Hex.decode(linkId) else null

    /**
     * The receiver's half: the poster's link id from [field] when [text] is a HELP check-in,
     * or null for anything else.
     */
    fun read(field: ByteArray?, text: ByteArray): String? {
        // A field of the wrong length or tag is ignored rather than read.
        if (field == null || field.size != SIZE || field[0] != TYPE) return null
        val t = text.toString(Charsets.UTF_8)
        return if (CheckIn.of(t) != CheckIn.HELP) null else Hex.encode(field.copyOfRange(1, SIZE))
    }

    /**
     * Whether an incoming message is a plain HELP check-in: none of the other kinds may be set.
     */
    fun wanted(
        text: String,
        radio: Boolean,
        board: Boolean = false,
        photo: Boolean = false,
        voice: Boolean = false,
        about: Boolean = false,
    ): Boolean {
        // Any other kind set on the message rules it out, even when its text is a HELP check-in.
        if (radio || board || photo || voice || about) return false
        return CheckIn.of(text) == CheckIn.HELP
    }

    /**
     * The note if adding it leaves the message within [RADIO_LIMIT] (see [keeps]), or null.
     */
    fun radioFirst(note: ByteArray, sender: String, name: String, text: String, keyed: Boolean): ByteArray? {
        val over = Packet.OVERHEAD + (if (keyed) 3 else 0)
        val without = over + GroupCrypto.fields(sender, name, text, null, null, null).size
        val with = over + GroupCrypto.fields(sender, name, text, null, null, null, raw = note).size
        // The note is dropped only when it would push a fitting message over RADIO_LIMIT (163).
        // With 160 bytes without it and 171 with it, the result is null. With 170 bytes without
        // it, the note is kept.
        return note.takeIf { keeps(without, with) }
    }

    /** True if the message is over the limit even without the note, or fits with it. */
    fun keeps(without: Int, with: Int): Boolean = without > RADIO_LIMIT || with <= RADIO_LIMIT
}
