package it.blackout.mesh

/** Times as the screens show them, joined to [ago]. */
object Dates {
    /** Readable "x ago". */
    fun ago(ts: Long): String = it.blackout.mesh.ago(ts)
}
