package it.blackout.mesh

/** Ties the recording state to the actions that start, end and lock a voice take. */
class VoiceComposer(
    val rec: VoiceRec,
    /** start recording; whether it came on */
    val begin: () -> Boolean,
    /** end the take; the flag is passed on to the caller's handler */
    val end: (send: Boolean) -> Unit,
    /** the hold promoted to a lock */
    val lock: () -> Unit
) {
    /** Starts a take without holding, if none is running, and locks it at once. */
    fun handsFree() {
        // begin runs only when no take is on, and lock only if begin reports that recording
        // started.
        if (!rec.on && begin()) lock()
    }
}
