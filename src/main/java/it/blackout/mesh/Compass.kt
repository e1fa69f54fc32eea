package it.blackout.mesh

import android.content.Context
import android.os.Handler
import android.os.Looper

/** Compass for the beacon. There is no real compass yet: [watch] reports no heading and
 *  [declination] is always zero. */
object Compass {

    /** Starts the compass, reports null when no heading is available, and returns the call to stop it. */
    fun watch(c: Context, update: (Float?) -> Unit): () -> Unit {
        // Posted rather than called, so the null heading reaches the caller after watch returns,
        // on the main thread.
        Handler(Looper.getMainLooper()).post { update(null) }
        // There is nothing to stop.
        return {}
    }

    /** The magnetic declination in degrees at a point; always zero for now. */
    fun declination(at: Spot, now: Long = System.currentTimeMillis()): Float = 0f
}
