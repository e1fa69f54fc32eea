package it.blackout.mesh

/** Orders [Need] values by their declaration order. */
class MessageRowNeedOrder : Comparator<Need> {
    /**
     * Moving entries in Need's declaration reorders whatever this comparator sorts.
     */
    override fun compare(a: Need, b: Need): Int = compareValues(a.ordinal, b.ordinal)
}
