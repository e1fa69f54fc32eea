package it.blackout.mesh

/**
 * When to show the explanation around public posting: while writing, and for
 * a week after one's own last post.
 */
object PublicIntro {

    /**
     * Seven days, 604,800,000 ms; the strict "<" excludes the exact boundary.
     */
    const val SHOWN_MS: Long = 7L * 24 * 60 * 60 * 1_000L

    /** Whether the intro should still be on screen. */
    fun wanted(writing: Boolean, lastOwnPost: Long?, now: Long): Boolean =
        writing || lastOwnPost != null && now - lastOwnPost < SHOWN_MS
}
