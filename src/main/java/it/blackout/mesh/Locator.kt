package it.blackout.mesh

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Stub for desktop: `allowed`/`enabled` report false, there is no last known spot,
 * and [fix] simply reports no fix.
 */
object Locator {
    fun allowed(c: Context): Boolean = false

    fun enabled(c: Context): Boolean = false

    fun lastKnown(c: Context): Spot? = null

    fun fix(c: Context, waitMs: Long = 10_000L, done: (Spot?) -> Unit): () -> Unit {
        // Posted to the main looper, so done runs later and never inside this call; the returned
        // canceller does nothing.
        Handler(Looper.getMainLooper()).post { done(null) }
        return {}
    }

    fun watch(c: Context, update: (Spot) -> Unit): () -> Unit = {}
}
