package it.blackout.mesh

// Where quiet alerts are posted, taken back and scheduled.

interface QuietOut {
    /**
     * Posts a single alert; take and arm work on batches.
     */
    fun post(a: QuietAlert)

    // Drops alerts by id.
    fun take(ids: Collection<String>)

    // Schedules the coming alerts.
    fun arm(coming: List<QuietAlert>)
}
