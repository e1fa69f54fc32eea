package it.blackout.mesh

/**
 * The account of what a sent message did, step by step.
 */
object Journey {
    /** The highest hop count a note can carry. */
    const val MAX_HOPS = 16

    /** How long a message that has not left is still passed on. */
    private const val PASSED_ON_MS = 604_800_000L

    /**
     * The kind of link a message travelled over, with the letter it is saved under.
     */
    enum class Link(val letter: Char?, val over: String) {
        BLUETOOTH('b', "Over Bluetooth"),
        WIFI('w', "Over a Wi-Fi network"),
        DIRECT('p', "Over phone-to-phone Wi-Fi"),
        RADIO('r', "Over the radio"),
        INTERNET('i', "Over the internet"),

        /**
         * A link this version does not know, read from any other lowercase letter.
         */
        OTHER(null, "Over another link"),
        ;

        companion object {
            /**
             * Known letters map to their link. Any other lowercase letter reads as OTHER so
             * unknown links still show, and anything else gives null.
             */
            fun of(letter: Int): Link? = entries.firstOrNull { it.letter?.code == letter }
                ?: if (letter in 'a'.code..'z'.code) OTHER else null

            /**
             * Read from the id a delivery came in on. Both radio messengers count as radio.
             */
            fun ofPeer(peer: String?): Link? = when {
                peer == null -> null
                BleLink.owns(peer) -> BLUETOOTH
                WifiLinks.owns(peer) -> WIFI
                NearbyPeers.owns(peer) -> DIRECT
                peer == "lora" || peer == "meshcore" -> RADIO
                NostrLink.owns(peer) -> INTERNET
                else -> null
            }
        }
    }

    /**
     * How and when a message left this phone.
     */
    data class Left(val link: Link, val at: Long) {
        /** The saved form, a link letter followed by the time; null when the link has no letter. */
        val saved: String?
            get() = link.letter?.let { "$it$at" }

        companion object {
            fun parse(saved: String): Left? {
                // OTHER is refused because it has no letter to save back. The rest must be plain
                // digits, so "w1234" gives WIFI at 1234, while "w", "w-5" or "w12x" give null.
                val link = Link.of(saved.firstOrNull()?.code ?: return null) ?: return null
                return Left(link.takeIf { it != Link.OTHER } ?: return null, saved.drop(1).takeIf { it.isNotEmpty() && it.all { c -> c in '0'..'9' } }?.toLongOrNull() ?: return null)
            }
        }
    }

    /** A link and the number of hops a message took over it. */
    data class Note(val hops: Int, val link: Link) {
        val token: String?
            get() = link.letter?.let { "h$hops$it" }
        val text: String
            get() = if (hops == 0) link.over else "${link.over} · about $hops ${if (hops == 1) "hop" else "hops"}"

        companion object {
            /** Built from the remaining time-to-live of the envelope. */
            fun of(ttl: Int, link: Link): Note? = link.letter?.let {
                // Hops are counted down from the maximum, so a ttl of 13 gives 3 hops. A ttl above
                // 16 gives 0 hops, and a negative ttl gives 16.
                Note(hops = minOf(MAX_HOPS, maxOf(0, MAX_HOPS - ttl)), link)
            }

            fun parse(token: String): Note? {
                val bytes = token.toByteArray()
                // A token is "h", one or two digits and a link letter, as in "h3b" or "h16w".
                if (bytes.size != 3 && bytes.size != 4) return null
                if (bytes[0].toInt() != 'h'.code) return null
                val link = Link.of(bytes.last().toInt() and 0xff) ?: return null
                val hops = bytes.slice(1 until bytes.size - 1).fold(0) { n, byte ->
                    val digit = byte.toInt() and 0xff
                    // ':' comes right after '9', so only ASCII digits pass.
                    if (digit !in '0'.code until ':'.code) return null
                    n * 10 + (digit - '0'.code)
                }
                // Two digits allow up to 99, so counts past MAX_HOPS are refused.
                return Note(hops, link).takeIf { it.hops <= MAX_HOPS }
            }
        }
    }

    /**
     * One line of the journey.
     */
    data class Step(
        val kind: Kind,
        val title: String,
        val detail: String?,
        val at: Long?,
        val later: String?,
    ) {
        enum class Kind { SAVED, LEFT, REACHED, UNCONFIRMED }
    }

    /**
     * How much later [ms] is, in minutes, hours or days; null when negative.
     */
    fun later(ms: Long): String? {
        if (ms < 0) return null
        val min = ms / 60_000
        return when {
            min < 1L -> "Less than a minute later"
            min < 60L -> "$min min later"
            // Hours run up to 47 before switching to days: 2,879 minutes is "47 h later" and 2,880
            // is "2 days later".
            min < 48L * 60L -> "${min / 60} h later"
            else -> "${min / 1440} days later"
        }
    }

    /**
     * The steps a message went through, from leaving this phone to each reader it reached.
     *
     * @param readers Each reader that confirmed the message.
     */
    fun steps(written: Long, handedOff: Boolean, left: Left?, readers: List<Reader>, now: Long): List<Step> {
        if (!handedOff && readers.isEmpty()) {
            // PASSED_ON_MS is seven days, and a message exactly seven days old is not yet stalled.
            val stalled = now - written > PASSED_ON_MS
            return listOf(
                Step(
                    Step.Kind.SAVED,
                    "Saved on this phone",
                    if (stalled) "No phone was in reach for 7 days. It is no longer passed on."
                    else "No phone is in reach yet. It leaves by itself when one is.",
                    written,
                    null,
                ),
            )
        }
        // The row names where it left, by link alone.
        val out = mutableListOf(
            Step(Step.Kind.LEFT, "Left your phone", left?.link?.over, left?.at, null),
        )
        for (reader in readers) {
            out += Step(
                Step.Kind.REACHED,
                "Reached ${reader.name.ifEmpty { "someone" }}",
                reader.note?.text,
                reader.ts,
                later(reader.ts - written),
            )
        }
        // The message was handed off but no reader has confirmed it, so an unconfirmed row follows
        // the LEFT row.
        if (readers.isEmpty()) {
            out += Step(Step.Kind.UNCONFIRMED, "Not confirmed by anyone yet", null, null, null)
        }
        return out
    }

    /**
     * Whether any reader was reached over two or more hops.
     */
    fun wasCarried(readers: List<Reader>): Boolean = readers.any { (it.note?.hops ?: 0) >= 2 }

    const val SEALED = "Sealed the whole way"

    const val CARRIED = "Carried by other phones on the way. They can't read it, and DarkProof never notes whose they are."
}
