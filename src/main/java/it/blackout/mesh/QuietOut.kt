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

/**
 * On a computer the alerts show as the in-app banner ([Notifier.inApp]). The engine's own pass
 * posts each one when it is due while DarkProof is open, and nothing outlives the window, so
 * there is nothing to arm or take back.
 */
class QuietBanner : QuietOut {
    override fun post(a: QuietAlert) {
        // A reminder of this phone's own clock offers "I'm safe" when it may name the group.
        Notifier.inApp?.invoke(Notifier.Alert(a.bannerTitle, a.banner, a.group, !a.remind, a.safe, a.id))
    }

    override fun take(ids: Collection<String>) {}

    override fun arm(coming: List<QuietAlert>) {}
}
