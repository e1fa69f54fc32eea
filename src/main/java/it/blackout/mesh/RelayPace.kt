package it.blackout.mesh

/** Start time and packet count of the current relay pacing window. */
class RelayPace {
    /**
     * Each field is volatile separately, so threads see the latest write.
     */
    @Volatile var from = 0L
    @Volatile var n = 0
}
