package it.blackout.mesh

/**
 * Wording for who an invite lets in, built on the number of admins it names.
 */
object InviteFacts {
    /**
     * The line that sits under an invite code.
     *
     * @param pins The admin keys the invite carries.
     */
    fun admins(pins: String): String {
        // Zero gets a warning rather than a count, because with no admins named anyone holding the
        // code could pose as the group.
        val count = Invite.adminCount(pins)
        return when {
            count == 0 -> "This link names no admins. Anyone who has the code could pose as the group."
            count == 1 -> "This link names 1 admin. Only they can let you in."
            else -> "This link names $count admins. Only they can let you in."
        }
    }

    /**
     * The code, and below it who can let the receiver in.
     */
    fun text(code: String, pins: String): String = "Code: $code\n${admins(pins)}"

    /**
     * The line shown to the sender of an invite.
     */
    fun sent(pins: String): String {
        val count = Invite.adminCount(pins)
        return when {
            count == 0 -> "This invite names no admins."
            // One admin takes the singular, and the sender is told the receiver sees the same
            // count before joining.
            count == 1 -> "This invite names 1 admin. Your friend's phone shows the same number before joining."
            else -> "This invite names $count admins. Your friend's phone shows the same number before joining."
        }
    }
}
