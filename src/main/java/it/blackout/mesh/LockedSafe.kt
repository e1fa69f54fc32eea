package it.blackout.mesh

/**
 * Quick Settings tile behavior.
 */
object LockedSafe {

    enum class Tap {
        /** Not ready, or the app lock is on. Open the app. */
        OPEN_APP,

        /** Ready, but the phone is locked. Unlock first. */
        UNLOCK_FIRST,

        /** Send. */
        SEND,
    }

    /**
     * Checks run in order, so not ready or the app lock opens the app even on a locked phone.
     */
    fun tile(ready: Boolean, appLock: Boolean, locked: Boolean): Tap = when {
        !ready || appLock -> Tap.OPEN_APP
        // Reached only when ready with the app lock off.
        locked -> Tap.UNLOCK_FIRST
        else -> Tap.SEND
    }

    /**
     * Whether a tap on the button can send on a phone that is locked: from Android 12 (API 31) up.
     */
    fun buttonSends(sdk: Int): Boolean = sdk >= 31

    /**
     * Whether the receiver declines to send: always with the app lock on, and on a locked
     * device when the button cannot send there.
     */
    fun receiverRefuses(sdk: Int, appLock: Boolean, deviceLocked: Boolean): Boolean =
        appLock || (!buttonSends(sdk) && deviceLocked)
}
