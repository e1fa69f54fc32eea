package it.blackout.mesh

// Who a message was heard from, for display. The label is whatever the
// sender typed, so it is checked before it is shown, never used as an
// identity.
object Senders {
    // Our id shape: 16 lower-case hex characters.
    fun isMemberId(s: String) =
        s.length == 16 && s.all { it in '0'..'9' || it in 'a'..'f' }

    // Whom to show as the sender, or null when nothing true can be
    // said. Our own id is shown as the device name.
    fun shown(wire: String, me: String, device: String): String? =
        if (wire != device && isMemberId(wire.removePrefix("web-"))) {
            // Only the exact wire id matches me; the "web-" form stays shown as is.
            if (wire == me) device else wire
        } else {
            null
        }
}
