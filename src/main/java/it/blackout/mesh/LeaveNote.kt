package it.blackout.mesh

/**
 * The departure note.
 *
 * A small note a departing device sends to its group so the admins' phones
 * remove it. The receive rules live in [verdict] and [act].
 */
object LeaveNote {
    const val TYPE: Byte = 5
    const val FORM: Byte = 1
    const val SIZE = 2

    /**
     * Built fresh on every read, so a caller that changes the returned bytes does not change later
     * notes. It is TYPE then FORM, the only shape [read] accepts.
     */
    val field: ByteArray
        get() = byteArrayOf(TYPE, FORM)

    /**
     * False on null, on any length but SIZE, or on another type or form. An empty array is refused
     * by the size test before any byte is read.
     */
    fun read(field: ByteArray?): Boolean =
        field != null && field.size == SIZE && field[0] == TYPE && field[1] == FORM

    /** The one line shown where the note arrives. */
    const val TEXT = "👋 I left the group"

    /** How long the leaving device waits for the note to go out. */
    const val WAIT_SECONDS = 15

    /** How long the other phones keep the note: seven days. */
    const val KEEP_MS = 7L * 24 * 60 * 60 * 1000

    /** Upper bound for the delay before a receiver shows the note. */
    const val MAX_DELAY_MS = 3000

    /**
     * Decides whether a note counts toward removal. A note from our own id, one
     * that failed the check, or one whose sender the keyring does not list
     * through [opener] is refused; an unchecked note waits.
     */
    fun verdict(
        sender: String,
        me: String,
        // Result of the sender check: false refuses, null means not checked yet.
        checked: Boolean?,
        // The epoch the sender's id is looked up through.
        opener: Keyring.Epoch?,
        ring: Keyring,
    ): Verdict {
        // The "web-" prefix is stripped first, so "web-X" is judged as X: refused when X is our
        // own id, and looked up in the keyring as X.
        val key = sender.removePrefix("web-")
        // Refusals are tested before the unchecked case, so an unchecked note from an unlisted
        // sender is NO rather than NOT_YET.
        if (checked == false || key == me || opener == null || !ring.listsThrough(key, opener)) {
            return Verdict.NO
        }
        return if (checked == null) Verdict.NOT_YET else Verdict.VALID
    }

    /** `NOT_YET` waits for the check; `NO` refuses the note. */
    enum class Verdict { VALID, NOT_YET, NO }

    /** What to do with a received departure note, given where we stand. */
    enum class Act { REMOVE_NOW, RETRY_HOURLY, NOTHING }

    fun act(admin: Boolean, inCurrent: Boolean, removalHeld: Boolean, keysComplete: Boolean): Act =
        when {
            // Not an admin, not in the current epoch, or a removal already held.
            !admin || !inCurrent || removalHeld -> Act.NOTHING
            // Only reached by an admin in the current epoch with no removal already held.
            keysComplete -> Act.REMOVE_NOW
            // Missing keys: try again later.
            else -> Act.RETRY_HOURLY
        }
}
