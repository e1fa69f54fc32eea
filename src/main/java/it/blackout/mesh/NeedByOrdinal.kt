package it.blackout.mesh

// Orders needs by their declaration order.
class NeedByOrdinal : Comparator<Need> {
    /**
     * Reordering Need's entries changes this sort order.
     */
    override fun compare(a: Need, b: Need): Int = compareValues(a.ordinal, b.ordinal)
}
