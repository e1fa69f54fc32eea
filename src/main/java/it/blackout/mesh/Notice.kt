package it.blackout.mesh

// What a message can ask of its notification.
sealed class Notice {
  data class Timer(val seconds: Int) : Notice()
  object Leave : Notice() {
    /**
     * Gives a plain name instead of the default object string.
     */
    override fun toString() = "Leave"
  }
  // Until when the group asks to go quiet.
  data class Clock(val deadline: Long) : Notice()

  /**
   * Only a Clock may sound, so timers and leave notes stay silent.
   */
  val isSilent get() = this !is Clock
  val staysOffRadio get() = this is Timer

  companion object {
    // A group timer first, then a leave note, then a quiet clock read against `ts`.
    fun read(field: ByteArray?, ts: Long? = null): Notice? = when {
      (GroupTimer.read(field))?.let { return Timer(it) } == null -> when {
        // With no ts, a field that is neither a timer nor a leave note gives null.
        LeaveNote.read(field) -> Leave
        else -> (ts ?: return null).let { QuietClock.read(field, it) }?.let { Clock(it) }
      }
      else -> null
    }
  }
}
