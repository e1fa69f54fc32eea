package it.blackout.mesh

import android.content.Context

/**
 * The onboarding checklist's progress, as a few flags in SharedPreferences. A step, once
 * marked, stays done.
 */
object Ready {
    const val INVITE = "invite"     // you've joined a channel with an invite code
    const val TILE = "tile"         // a channel has a tile on your watch
    const val PRACTICE = "practice" // you've run the practice
    const val HIDDEN = "hidden"     // you've dismissed the checklist

    private fun prefs(c: Context) = c.getSharedPreferences("ready", Context.MODE_PRIVATE)

    fun done(c: Context, step: String): Boolean = prefs(c).getBoolean(step, false)

    fun mark(c: Context, step: String) {
        // Writing only when unset skips a needless apply(); no code here clears a flag, so a step
        // stays done.
        if (!done(c, step)) prefs(c).edit().putBoolean(step, true).apply()
    }
}
