package it.blackout.mesh

import android.content.Context
import android.util.Log

/** Ways to look inside a build. */
object DebugTools {
    /** Off in this build. */
    const val finderLine: Boolean = false
    /** On when the environment variable DARKPROOF_DEBUG is "1". */
    val finderTrial: Boolean = System.getenv("DARKPROOF_DEBUG") == "1"
    /** Clock offset in milliseconds; zero in this build. */
    const val ahead: Long = 0L
    /**
     * The relay list from the environment variable DARKPROOF_RELAYS (addresses separated by
     * commas or spaces), in place of both of NostrLink's lists; null when it is unset.
     */
    fun relays(c: Context): List<String>? =
        System.getenv("DARKPROOF_RELAYS")?.split(',', ' ')?.filter { it.isNotBlank() }?.ifEmpty { null }
    /** Writes a diagnostic line on the system log. */
    fun log(s: String) { Log.i("DarkProof", s) }
    /** Does nothing in this build. */
    fun noteCode(code: String?) {}
}
