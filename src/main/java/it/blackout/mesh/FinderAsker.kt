package it.blackout.mesh

/**
 * A Finder asker as shown to the Keeper: name, when they asked, and battery if known.
 */
data class FinderAsker(val name: String, val askedTs: Long, val battery: Int?) {
    /** One-line summary: when they asked, and the battery level if known. */
    fun line(now: Long = System.currentTimeMillis()): String = buildString {
        append("Asked ").append(ago(askedTs, now))
        // The battery suffix is omitted entirely when the level is unknown.
        battery?.let { append(" · 🔋 ").append(it).append('%') }
    }

    companion object {
        /**
         * The ask time is the person's check-in timestamp.
         */
        fun of(p: Person) = FinderAsker(p.name, p.checkInTs, p.battery)
    }
}
