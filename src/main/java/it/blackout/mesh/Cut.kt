package it.blackout.mesh

/** Cuts text to a safe length without cutting any emoji. */
object Cut {
    /** At most [max] characters, without cutting an emoji in half. */
    fun units(s: String, max: Int): String {
        if (s.length <= max) return s
        val head = s.take(max.coerceAtLeast(0))
        // A trailing high surrogate means its low half was cut off, so it is dropped.
        return if (head.isNotEmpty() && Character.isHighSurrogate(head.last())) head.dropLast(1) else head
    }
}
