package it.blackout.mesh

/** Orders [Need] values by their declaration order. */
class MessageRowNeedOrderSecond : Comparator<Need> {
    /**
     * Same rule as MessageRowNeedOrder: both follow Need's declaration order.
     */
    override fun compare(a: Need, b: Need): Int = compareValues(a.ordinal, b.ordinal)
}
