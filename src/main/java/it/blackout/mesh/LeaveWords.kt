/*
 * Holds the sentences shown when someone leaves a group or erases the app, as constants and small
 * functions that fill in a group name and a device word that defaults to "phone". The erase result
 * picks one sentence from counts of groups, notes sent and notes that left.
 */
package it.blackout.mesh

/**
 * The words: every sentence shown when somebody leaves a group.
 */
object LeaveWords {
    // sheet
    const val CHOOSE_TEXT = "Admins can let people in and remove people."
    const val LEAVE_WITHOUT_CHOOSING = "Leave without choosing"
    const val WITHOUT_CHOOSING_WARNING = "Nobody will be able to let people in or remove anyone."

    fun sheetTitle(group: String) = "Leave $group?"

    /**
     * The first two sentences end in a space so the three join cleanly, and the device word enters
     * only the first.
     */
    fun sheetText(device: String = "phone") =
        "This $device forgets the group, its messages and its keys. " +
            "A note asks the group's admins to remove you and change the key. " +
            "To come back you need a new invite."
    const val LEAVE_WITHOUT_TELLING = "Leave without telling"

    const val WAITING_TEXT = "Waiting for a phone or relay to take the note."

    // buttons
    const val LEAVE_NOW = "Leave now"
    const val TELL_FIRST = "Tell my groups first"

    fun leaveButton(group: String) = "Leave $group"

    // member lines
    fun cantTell(group: String, device: String = "phone") =
        "This $device isn't let in, so $group can't be told."

    fun chooseTitle(group: String) = "Who runs $group after you?"

    fun cantHandOver(device: String = "phone") =
        "This $device can't hand over now: it doesn't have every member's keys."

    fun waitingTitle(group: String) = "Telling $group…"

    /**
     * A null noteLeft gets the same short line as true; only an explicit false adds the sentence
     * about the note not getting out.
     */
    fun left(group: String, noteLeft: Boolean?, device: String = "phone") =
        when (noteLeft) {
            // The note did not get out in time.
            false -> "You left $group. The note didn't leave this $device " +
                "in time. It goes when a phone comes into reach."
            else -> "You left $group"
        }

    // confirmation
    fun tellFirstSub(device: String = "phone") =
        "Asks their admins' phones to remove this $device and change the key"

    const val TELLING_TITLE = "Telling your groups…"

    // erase
    fun empty(device: String = "phone") = "DarkProof is empty on this $device"

    const val ERASE_NOW = "Erase now"
    const val NOT_ALL = "Not everything could be erased"

    fun notAllLine(device: String = "phone") =
        "Delete DarkProof from this $device to remove the rest."

    // Result of erasing: null when there were no groups.
    fun erased(groups: Int, sent: Int, left: Int, device: String = "phone") = when {
        groups <= 0 -> null
        // Groups existed but no note was sent, so the counts of notes that left are not looked at.
        sent <= 0 -> "Your groups were not told."
        // Every sent note left, and a left count above sent reads the same; sent decides singular
        // or plural.
        left >= sent -> if (sent == 1) "The note left this $device." else "The notes left this $device."
        // Reached only with left below sent: one sent note that did not leave lands here, while
        // sent 3 and left 1 falls through to report 2 of 3 notes.
        sent == 1 -> "The note didn't leave this $device in time."
        else -> "${sent - left} of $sent notes didn't leave this $device in time."
    }

    // the activity line
    fun line(name: String, waiting: Boolean) =
        if (waiting) "$name left. Waiting for an admin's phone to change the key."
        else "$name left the group"

    /** Phrases the leave wording must never use. */
    val NEVER = listOf(
        "their phones remove this one",
        "removed from the group",
        "your messages are deleted from their phones",
        "was told to remove",
    )
}
