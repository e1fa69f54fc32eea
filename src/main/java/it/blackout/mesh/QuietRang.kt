package it.blackout.mesh

object QuietRang {
    // What a due clock alert does: in a group it rings; a saved but unreadable one is
    // asked again; anything else is cancelled.
    fun gate(group: Boolean, saved: Boolean, readable: Boolean): Gate =
        if (group) Gate.RING else if (saved && !readable) Gate.AGAIN else Gate.CANCEL

    /**
     * group is checked first, so a group alert rings even when saved and unreadable.
     */
    enum class Gate { RING, AGAIN, CANCEL }

    // The due alerts still within LATE_MS of their time.
    fun again(due: List<QuietAlert>, now: Long): List<QuietAlert> =
        due.filter { now - it.at <= QuietClock.LATE_MS }

    // Goes through the due alerts in time order, each against the book and the unalerted,
    // armed clock it belongs to. Alerts not yet due are kept; reminders fire while their
    // clock still runs; clock alerts fire once the clock is due and the book allows posting,
    // or are kept for the time it does. Returns what to post, what is left and which books
    // changed.
    fun handle(due: List<QuietAlert>, books: Map<String, QuietBook>, now: Long): Result {
        val fired = ArrayList<QuietAlert>()
        val kept = ArrayList<QuietAlert>()
        val changed = HashSet<String>()
        // Earliest first, whatever order due arrives in.
        for (a in due.sortedBy { it.at }) {
            // An alert matching no group is dropped, neither fired nor kept.
            val (group, book) = books.entries.firstOrNull { (g, b) ->
                if (a.remind) QuietAlerts.remindId(g) == a.id
                else b.clocks.values.any { QuietAlerts.id(g, it.member) == a.id }
            } ?: continue
            // An alert with no unalerted, armed clock of its mark is likewise dropped.
            val cl = book.clocks.values.firstOrNull { it.mark == a.mark && !it.alerted && book.armed(it.member) } ?: continue
            val fades = a.at > now
            if (fades) { kept.add(a); continue }
            if (a.remind) {
                // A reminder reached after its deadline is dropped, not kept.
                if (now < cl.deadline) { fired.add(a); book.note(cl.member, cl.mark, true); changed.add(group) }
                continue
            }
            val deadline = QuietClock.due(cl.deadline, cl.learned, now)
            // A stopped clock, or one more than LATE_MS overdue, drops its alert.
            if (deadline == QuietClock.Due.None) continue
            val reached = book.postableAt(cl, false, now) ?: continue
            // The alert is kept at the time posting becomes allowed, not its own time.
            if (reached > now) { kept.add(a.copy(at = reached)); continue }
            fired.add(a); book.didPost(cl, now); book.note(cl.member, cl.mark, true, false); changed.add(group)
        }
        return Result(fired, kept, changed)
    }

    class Result(val post: List<QuietAlert>, val left: List<QuietAlert>, val changed: Set<String>)

    const val AGAIN_MS = 5 * 60_000L
}
