package it.blackout.mesh

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/** HIGH-RISK MODE. The flag is kept in its own preferences file. */
object HighRisk {
    private const val P = "hirisk"

    fun isOn(c: Context) = p(c).getBoolean("on", false)
    fun set(c: Context, v: Boolean) { p(c).edit().putBoolean("on", v).apply() }

    /** Emergency wipe on re-lock in high-risk mode. Enabled by default. */
    fun wipeOnRelock(c: Context) = p(c).getBoolean("wipeOnRelock", true)
    fun setWipeOnRelock(c: Context, v: Boolean) { p(c).edit().putBoolean("wipeOnRelock", v).apply() }

    private fun p(c: Context) = c.getSharedPreferences(P, Context.MODE_PRIVATE)
}

/** Turns high-risk mode on or off; turning it on locks the app if the lock is set and trims the mesh. */
fun switchHighRisk(a: MainActivity, s: AppState, on: Boolean) {
    // apply() writes the flag asynchronously, so the disk write may finish after the state below
    // changes.
    HighRisk.set(a, on)
    s.highRisk = on
    // Only turning the mode on locks, and only when Here.lock is set; turning it off never
    // unlocks.
    if (on && Here.lock) {
        a.setAppLock(true)
    }
    if (on) {
        MeshEngine.keepLess()
    }
    // Runs whether the mode turns on or off, unlike keepLess above.
    MeshEngine.quietPass()
    s.tick = s.tick + 1
}

@Composable
fun HighRiskSheet(s: AppState, a: MainActivity, close: () -> Unit) {
    var why by remember { mutableStateOf<String?>(null) }
    SmallSheet(close) {
    }
}
