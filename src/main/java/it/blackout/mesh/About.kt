package it.blackout.mesh

/**
 * What a message refers to: a reply to another message, a reaction to one, or nothing.
 */
sealed class About {
    /** The message referred to, or null. */
    abstract val target: Target?

    /** A reply to [target]. */
    data class Reply(override val target: Target) : About()

    /** A reaction to [target]; its body must be accepted by `ReactionList`. */
    data class Reaction(override val target: Target) : About()
    object Nothing : About() {
        override val target: Target? get() = null

        // Without this, the object would print as its class name and a hash code.
        override fun toString(): String = "Nothing"
    }

    /** Only a reply is not silent. */
    val isSilent: Boolean get() = this !is Reply

    /**
     * The wire form: a type byte, then the decoded `id` and `mark`; null for [Nothing].
     */
    val field: ByteArray? get() = when (this) {
        is Reply    -> byteArrayOf(REPLY) + Hex.decode(target.id) + Hex.decode(target.mark)
        is Reaction -> byteArrayOf(REACTION) + Hex.decode(target.id) + Hex.decode(target.mark)
        Nothing     -> null
    }

    /**
     * A reference to a message by its hex `id` and hex `mark`.
     */
    data class Target(val id: String, val mark: String) {
        /** `id:mark`. */
        val key: String get() = "$id:$mark"

        companion object {
            /** The first 16 characters of the message id and the first 8 bytes of the digest. */
            fun of(o: GroupCrypto.Opened) = Target(o.message.id.take(16), Hex.encode(o.digest.copyOf(8)))

            /**
             * Parses a [key]; null unless it has exactly two parts and both are member ids.
             */
            fun parse(key: String): Target? {
                val parts = key.split(':')
                // A key with a missing or extra colon splits into fewer or more than two parts and
                // is rejected.
                if (parts.size != 2 || !Senders.isMemberId(parts[0]) || !Senders.isMemberId(parts[1])) return null
                return Target(parts[0], parts[1])
            }
        }
    }

    companion object {
        /**
         * One type byte plus 8 id bytes plus 8 mark bytes.
         */
        const val SIZE = 17
        const val REPLY = 1.toByte()
        const val REACTION = 2.toByte()

        /**
         * Reads a [SIZE]-byte field; anything else gives null.
         *
         * @param text the body, checked against `ReactionList` for a reaction.
         */
        fun read(field: ByteArray?, text: ByteArray): About? {
            if (field == null || field.size != SIZE) return null
            // Byte 0 is the type, bytes 1..8 the id and bytes 9..16 the mark; each 8-byte part
            // becomes 16 hex characters.
            val t = Target(Hex.encode(field.copyOfRange(1, 9)), Hex.encode(field.copyOfRange(9, 17)))
            return when (field[0]) {
                REPLY    -> Reply(t)
                // A reaction with a body that is not accepted refers to nothing.
                REACTION -> if (ReactionList.accepts(text)) Reaction(t) else Nothing
                else     -> null
            }
        }

        /**
         * The reference of [m] within [group]: only for a verified, non-public message
         * of that group whose `about` is not silent.
         */
        fun target(m: Message, group: String?): Target? =
            if (group == null || m.public || !m.verified || m.group != group) null
            else if (m.about?.isSilent != true) m.mark
            else null

        /**
         * The messages of [rows] in [group] by target key; the first one for each key is kept.
         */
        fun targets(rows: Iterable<Message>, group: String?): Map<String, Message> {
            val out = HashMap<String, Message>()
            for (m in rows) {
                val t = target(m, group) ?: continue
                // Only the first message per key is kept, so the order of rows decides which one a
                // duplicate key maps to.
                out.putIfAbsent(t.key, m)
            }
            return out
        }
    }
}
