package it.blackout.mesh

import android.content.Context

/**
 * How many hours of battery are left. No estimate is made here, so the answer is always null.
 */
object BatteryLife {

    /** The estimate in hours, or null if none can be given. */
    fun hoursLeft(c: Context, now: Long = System.currentTimeMillis()): Int? {
        // No battery data is read, so callers must always handle null.
        return null
    }
}
