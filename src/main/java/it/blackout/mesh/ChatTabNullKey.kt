package it.blackout.mesh

/** Default content type for the chat rows: none. */
object ChatTabNullKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so no row is told apart by type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
