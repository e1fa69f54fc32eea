/*
 * Holds the fixed wording and the sentence builders for the check-in clock feature, so screens,
 * notifications and message summaries take their text from one place. Most builders switch on a
 * nullable name, where null means the clock belongs to this phone and a name means another
 * member's clock. The waiting flags pick between wording for something still queued for a phone in
 * reach and something already sent. cardLine chooses among startedSub, notKeeping and
 * alertsOffSub, so changes to those sentences also change card text.
 */
package it.blackout.mesh

/**
 * Words for the "If I go quiet" feature.
 */
object QuietWords {

    const val TITLE = "If I go quiet"
    const val SUBTITLE = "A check-in clock"
    const val LEAD = "If you don't check in on time, the phones that got your clock can alert their owners."
    const val SUB = "It still works when your phone is off or gone. Only phones that got the clock can tell anyone."

    const val ADD_WHERE = "Add where I am"
    const val ADD_WHERE_SUB = "Where you are now goes with the clock"
    const val START = "Start the clock"
    const val SAFE = "I'm safe, stop the clock"
    const val ADD_MORE = "Add 30 minutes"
    const val STOP_WITHOUT = "Stop without checking in"
    const val OLDER = "Phones on older DarkProof versions only show the message."

    const val SHARE_OFF = "To add where you are, turn on location sharing in Settings."
    const val GETTING = "Getting your position…"

    const val OFF = "Off"
    const val CAN_BE_LATE = "It can come a few minutes late."

    const val HIDDEN_TITLE = "DarkProof"
    const val HIDDEN_BODY = "A check-in clock in your group ran out. Open DarkProof."
    const val REMIND_BODY = "Check in now?"
    const val REMIND_HIDDEN = "Your check-in clock ends soon. Open DarkProof."

    /** Phrases the clock's words must never use. */
    val NEVER = listOf(
        "is missing", "didn't check in", "did not check in", "will be told",
        "are told", "group is told",
    )

    /**
     * Hours come from integer division, so 150 minutes gives "2 hours" and the remainder is not
     * shown; anything under 60, including zero or negative values, is shown as minutes.
     */
    fun chip(minutes: Int): String =
        when {
            minutes < 60 -> "$minutes min"
            minutes == 60 -> "1 hour"
            else -> "${minutes / 60} hours"
        }

    fun checkInBy(time: String) = "Check in by $time"
    fun ends(time: String) = "Ends $time"
    fun ranOutShort(time: String) = "Ran out at $time"

    fun ranOut(time: String) = "Your clock ran out at $time. Phones that have it can alert their owners."

    /**
     * Names are used in list order; with five names the first two are spelled out and the rest
     * become "and 3 more phones".
     */
    fun reached(names: List<String>): String = when (names.size) {
        0 -> "Not confirmed by any phone yet. Until a phone has it, nobody can be alerted."
        1 -> "Reached ${names[0]}'s phone so far"
        2 -> "Reached ${names[0]}'s and ${names[1]}'s phones so far"
        else -> "Reached ${names[0]}'s, ${names[1]}'s and ${names.size - 2} more phones so far"
    }

    /**
     * The device word defaults to "phone", so callers can change only that noun without rewording
     * the sentence.
     */
    fun cantWrite(group: String, device: String = "phone") =
        "This $device isn't let in, so it can't send a clock to $group."

    /**
     * In each of the four builders below, true gives the "waits for a phone in reach" wording and
     * false gives the plain sent or stopped wording.
     */
    fun sent(waiting: Boolean) =
        if (waiting) "The clock waits for a phone in reach" else "Clock sent to your group"

    fun added(waiting: Boolean) =
        if (waiting) "30 minutes added. It waits for a phone in reach" else "30 minutes added"

    fun safeSent(waiting: Boolean) =
        if (waiting) "“I'm safe” waits for a phone in reach. The clock stopped here."
        else "“I'm safe” sent. The clock stopped."

    fun stopped(waiting: Boolean) =
        if (waiting) "Clock stopped. The message waits for a phone in reach" else "Clock stopped"

    /**
     * A null name means the clock is this phone's own, so the sentence is addressed to "You".
     */
    fun started(name: String?): String {
        if (name != null) return "$name started a check-in clock"
        return "You started a check-in clock"
    }

    fun startedSub(name: String?, time: String): String {
        if (name != null) return "If no check-in from $name reaches this phone by $time, it tells you."
        return "Ends $time. Phones that got it can alert their owners if you don't check in."
    }

    fun alertsOffSub(name: String, time: String) =
        "If no check-in from $name reaches this phone by $time, it shows here. Alerts are off for DarkProof."

    fun notKeeping(device: String = "phone") = "This $device isn't keeping this clock."

    /** The clock's line on a card; null when this phone keeps the clock but gets no alert. */
    fun cardLine(
        name: String?, time: String,
        keeping: Boolean, alerts: Boolean, alertsOff: Boolean,
        device: String = "phone", late: Boolean = false,
    ): String? = when {
        // A null name returns before any flag is read, so keeping, alerts, alertsOff and late have
        // no effect on this phone's own clock.
        name == null -> startedSub(null, time)
        else -> when {
            // The checks run in order, so alertsOff counts only when the phone both keeps the
            // clock and gets alerts, and late adds its sentence only in the last branch.
            !keeping -> notKeeping(device)
            !alerts -> null
            alertsOff -> alertsOffSub(name, time)
            else -> startedSub(name, time) + if (late) " $CAN_BE_LATE" else ""
        }
    }

    fun stoppedLine(name: String?) =
        if (name != null) "$name stopped the check-in clock" else "You stopped your check-in clock"

    fun running(time: String) = "Check-in clock · ends $time"
    fun overdue(time: String) = "Clock ran out at $time · no check-in has reached this phone"
    fun checkedIn(time: String) = "Checked in at $time"

    /** A member's line; up to four emoji follow the name when [shared] is set. */
    fun who(name: String, checked: Boolean, shared: Boolean, emoji: List<String>) = when {
        // An unchecked member shows no emoji even if shared is set; a shared member with an empty
        // emoji list still gets the trailing " · ".
        !checked -> "$name (not checked)"
        shared -> "$name · ${emoji.take(4).joinToString("")}"
        else -> name
    }

    fun alertTitle(name: String, late: Boolean, time: String) =
        if (late) "$name's check-in clock ran out at $time" else "$name's check-in clock ran out"

    /**
     * The optional sentences are added in a fixed order, position first and then the late note,
     * each only when its argument asks for it.
     */
    fun alertBody(name: String, since: String, late: Boolean, position: String?): String {
        var s = "No check-in from $name has reached this phone since $since. " +
            "$name's phone may just be out of reach."
        if (position != null) s += " Last position known: $position."
        if (late) s += " This phone learned of it late."
        return s
    }

    fun banner(name: String, group: String) =
        "No check-in from $name has reached this phone. In $group."

    fun remindTitle(time: String) = "Your check-in clock ends at $time"

    /**
     * A deadline of exactly 0 is read as a stop; any other value, including a negative one, is
     * described as a start.
     */
    fun messageAlert(deadline: Long, time: String) =
        if (deadline == 0L) "Stopped the check-in clock." else "Started a check-in clock. Ends $time."
}
