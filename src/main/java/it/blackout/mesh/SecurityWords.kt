package it.blackout.mesh

import kotlin.ranges.coerceAtLeast

// The short plain-English sentences for the circle-security lines.
// The line's label says what it shows; these only tell you what it
// means.
object SecurityWords {
    const val DAY_MS = 24 * 60 * 60 * 1000L

    // Days since the key last changed.
    fun keyAge(since: Long, now: Long): String {
        // Clock skew that puts since after now counts as today. Division floors, so 47 hours is 1
        // day ("yesterday") and 48 hours is 2.
        val days = ((now - since).coerceAtLeast(0) / DAY_MS).toInt()
        return when (days) {
            0 -> "Last changed today"
            1 -> "Last changed yesterday"
            else -> "Last changed $days days ago"
        }
    }

    // The overall answer under all the lines.
    fun verdict(flagged: Int): String = when (flagged) {
        0 -> "All checked"
        1 -> "1 thing to check"
        else -> "$flagged things to check"
    }

    // Why this device is outside the circle.
    fun outside(removed: Boolean): String =
        if (removed) "You were removed" else "Waiting to be let in"

    // How many of the others this device has checked. `unchecked`
    // lists the rest by name; blank names are counted but not shown.
    fun people(total: Int, unchecked: List<String>): String {
        // This returns before the checked count, so a zero total shows no fraction.
        if (total == 0) return "Nobody else yet"
        val checked = total - unchecked.size
        val head = "$checked of $total"
        if (unchecked.isEmpty()) return head
        val named = unchecked.filter { it.isNotBlank() }
        val shown = named.take(2)
        // Blank names still count in more. With unchecked = ["", "a", "b", "c"], shown is a, b and
        // more is 2.
        val more = unchecked.size - shown.size
        val who = when {
            shown.isEmpty() -> more.toString() // no names known yet
            more > 0 -> shown.joinToString(", ") + " and $more more"
            else -> shown.joinToString(" and ")
        }
        // The verb follows the number of unchecked people, not the
        // number of names shown.
        return "$head. $who ${if (unchecked.size == 1) "is" else "are"} not."
    }

    // A key unchanged for more than eight days.
    fun keyOld(since: Long, now: Long): Boolean = now - since > 8 * DAY_MS

    /**
     * The min bound is inclusive, unlike keyOld's strict comparison.
     */
    fun keyOldEnough(since: Long, now: Long, min: Long): Boolean = now - since >= min

    fun disappear(highRisk: Boolean, device: String): String =
        if (highRisk) "After 1 to 2 weeks. On this $device, 1 day after they arrive." else "After 1 to 2 weeks"

    fun chatNote(group: String, highRisk: Boolean, device: String, timer: Int? = null): String =
        "Only people in $group can read these. " + GroupTimer.chatLine(timer, highRisk, device)
}
