package it.blackout.mesh

import android.content.Context
import android.content.SharedPreferences

// High-risk mode: a per-phone setting, off by default.
object HighRisk {
    private fun prefs(c: Context) = c.getSharedPreferences("mesh", Context.MODE_PRIVATE)

    /**
     * A missing key reads false, so the mode starts off.
     */
    fun on(c: Context): Boolean = prefs(c).getBoolean("highRisk", false)
    /**
     * apply() writes to disk in the background, but on() sees the new value at once.
     */
    fun set(c: Context, on: Boolean) { prefs(c).edit().putBoolean("highRisk", on).apply() }

    // The settings line describing what the mode leaves out.
    fun saysLess(finder: Boolean): String = if (finder)
        "No Find by Bluetooth, and receipts don't say how a message arrived."
    else
        "Receipts don't say how a message arrived."
}
