/*
 * Turns millisecond timestamps into a short relative age, a sortable local day number, or a locale
 * date-time string.
 */
package it.blackout.mesh

/** Readable "x ago". */
internal fun ago(ts: Long, now: Long = System.currentTimeMillis()): String {
    // Truncated to whole seconds; a future ts gives a negative count, which reads "just now".
    val s = (now - ts) / 1000
    return when {
        s < 60 -> "just now"
        s < 3600 -> "${s / 60} min ago"
        s < 86_400 -> "${s / 3600} h ago"
        else -> "${s / 86_400} d ago"
    }
}

/** Calendar day of a timestamp, as year * 1000 + day of the year. */
internal fun dayOf(ts: Long): Int {
    val c = java.util.Calendar.getInstance().apply { timeInMillis = ts }
    // The day of the year is at most 366, so the values sort in date order.
    return c.get(java.util.Calendar.YEAR) * 1000 + c.get(java.util.Calendar.DAY_OF_YEAR)
}

internal fun fullTime(ts: Long): String =
    java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT)
        .format(java.util.Date(ts))
