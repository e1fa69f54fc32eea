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
    /** Debug relay list; none in this build. */
    fun relays(c: Context): List<String>? = null
    /** Writes a diagnostic line on the system log. */
    fun log(s: String) { Log.i("DarkProof", s) }
    /** Does nothing in this build. */
    fun noteCode(code: String?) {}
}
