package it.blackout.mesh

// The group's disappearing-message timer.

// ── Timer field ──────────────────────────────────────────────────
// Wire format (5 bytes):
//   type (u8) | value u32 BE
// Seconds. Zero or above one week reads as 0 (off). Anything shorter than FLOOR is
// raised to FLOOR.
object GroupTimer {
    const val TYPE: Byte = 3
    const val SIZE = 5
    const val FLOOR = 300
    const val MAX = 604800 // one week

    // The offered choices: one hour, eight hours, one day, one week.
    val CHOICES = listOf(3600, 28800, 86400, 604800)

    // One day. A timer this short or shorter counts as brief.
    const val BRIEF_MAX = 86400
    const val TAKES_HELP = "This includes \"I need help\" calls and the positions sent with them."

    /**
     * Null, zero and negative are not brief. 86400 is brief.
     */
    fun brief(seconds: Int?): Boolean = seconds != null && seconds in 1..BRIEF_MAX

    // Under a brief timer the subject is not named, it reads "Someone" instead.
    fun reported(subject: String, seconds: Int?): String = if (brief(seconds)) "Someone" else subject

    // Off for zero or above MAX, otherwise at least FLOOR.
    fun read(raw: Long): Int = if (raw == 0L || raw > MAX) 0 else maxOf(raw.toInt(), FLOOR)

    // The timer carried in a field, null when the field is not a timer.
    fun read(field: ByteArray?): Int? {
        // A wrong length or type gives null, which keeps "not a timer" apart from an off timer
        // (0).
        if (field == null || field.size != SIZE || field[0] != TYPE) return null
        var value = 0L
        // Big-endian, first byte highest. The mask stops bytes 0x80 and up from sign-extending,
        // and a Long holds any u32, so 00 00 0E 10 gives 3600.
        for (i in 1..4) value = (value shl 8) or (field[i].toLong() and 0xFF)
        // For example, 60 reads as 300 and 604801 reads as 0. The Long is range-checked before
        // toInt, so large u32 values never wrap.
        return read(value)
    }

    // Encodes a timer as a field; negative seconds are written as 0.
    fun field(seconds: Int): ByteArray {
        // Values above MAX are written unchanged and read back as off.
        val v = seconds.coerceAtLeast(0).toLong()
        // toByte keeps the low 8 bits, so 3600 encodes as 03 00 00 0E 10.
        return byteArrayOf(TYPE, (v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
    }

    // The name of a timer in the largest whole unit: weeks, days, hours, else minutes.
    fun label(seconds: Int): String = when {
        // Largest unit first, since 604800 also divides by 86400. Zero gives "0 weeks", 5400 gives
        // "90 minutes", and anything under 60 gives "1 minute".
        seconds % 604800 == 0 -> unitLabel(seconds / 604800, "week")
        seconds % 86400 == 0 -> unitLabel(seconds / 86400, "day")
        seconds % 3600 == 0 -> unitLabel(seconds / 3600, "hour")
        else -> unitLabel(maxOf(1, seconds / 60), "minute")
    }

    // The notice line for a timer setting.
    fun notice(seconds: Int): String = if (seconds == 0) {
        "\u23f1 The timer is off. Messages disappear after 1 to 2 weeks."
    } else {
        "\u23f1 Messages here are now deleted ${label(seconds)} after they arrive, on phones with the latest DarkProof. Older versions keep them 1 to 2 weeks."
    }

    /**
     * Null or non-positive seconds mean off. The high-risk test is the same as brief(), so a brief
     * timer keeps its own line instead of the one-day line.
     */
    fun chatLine(seconds: Int?, highRisk: Boolean = false, device: String = "phone"): String {
        // High-risk mode keeps messages one day, unless a shorter timer is set.
        if (highRisk && !(seconds != null && seconds > 0 && seconds <= BRIEF_MAX)) {
            return "High-risk mode: they leave this $device 1 day after they arrive."
        }
        return if (seconds == null || seconds <= 0) "They disappear after 1 to 2 weeks."
        else deletes(seconds, device)
    }

    private fun deletes(seconds: Int, device: String): String =
        "This $device deletes them ${label(seconds)} after they arrive. So do phones on the latest DarkProof."

    // The timer line, naming who set it when known.
    fun securityLine(seconds: Int?, by: String?, highRisk: Boolean, device: String = "phone"): String {
        val highRiskTail = " On this $device, 1 day after they arrive."
        if (seconds == null) return "Not known yet. Until an admin's key brings it, this $device keeps messages 1 to 2 weeks.${if (highRisk) highRiskTail else ""}"
        if (seconds <= 0) return "After 1 to 2 weeks${if (highRisk) ".$highRiskTail" else ""}"
        val t = label(seconds)
        val who = if (by != null) ", set by $by" else ""
        val sentence = "After $t$who"
        // High-risk over a timer longer than a day adds the one-day deletion on this device.
        return if (highRisk && seconds > BRIEF_MAX) "$sentence.$highRiskTail" else sentence
    }

    // The line shown when the timer changes, attributed when who is known.
    fun changeLine(seconds: Int, who: String?): String = if (who == null) {
        if (seconds == 0) "The timer is off. Messages disappear after 1 to 2 weeks."
        else "Messages disappear after ${label(seconds)}"
    } else if (seconds == 0) {
        "$who switched the timer off. Messages disappear after 1 to 2 weeks."
    } else {
        "$who set messages to disappear after ${label(seconds)}"
    }

    fun sheetLine(seconds: Int?, device: String = "phone"): String =
        if (seconds == null) "Not known on this $device yet. Until an admin's key brings it, messages stay 1 to 2 weeks."
        else if (seconds > 0) "This $device deletes messages ${label(seconds)} after they arrive. So do phones on the latest DarkProof."
        else "Messages disappear after 1 to 2 weeks."

    fun explainer(seconds: Int): String {
        val t = label(seconds)
        return "Each phone deletes a message $t after it reaches it. A phone that was away gets it later and deletes it $t after that. Phones need the latest DarkProof for this. Anyone in the group can still copy or photograph a message, and a changed app can keep everything."
    }

    /**
     * Plural unless the count is exactly 1: 1 day, 2 days.
     */
    private fun unitLabel(v: Int, unit: String): String = "$v $unit" + if (v == 1) "" else "s"
}
