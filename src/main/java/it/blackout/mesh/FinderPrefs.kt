package it.blackout.mesh

import android.content.Context
import android.content.SharedPreferences

/**
 * The Finder's stored switches: whether this phone can be found, and whether the trial is armed.
 */
object FinderPrefs {
    /**
     * Shares the "mesh" file with other settings, so Finder keys carry a "finder" prefix.
     */
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("mesh", Context.MODE_PRIVATE)

    const val FINDABLE = "finderFindable"
    /**
     * Defaults to true, so a phone is findable until switched off.
     */
    fun findable(c: Context): Boolean = prefs(c).getBoolean(FINDABLE, true)
    fun setFindable(c: Context, on: Boolean) = prefs(c).edit().putBoolean(FINDABLE, on).apply()

    /**
     * Whether the Finder trial is armed; defaults to [DebugTools.finderTrial].
     */
    const val TRIAL = "finderTrial"
    /**
     * Once setTrial has stored a value, it wins over the DebugTools default.
     */
    fun trial(c: Context): Boolean =
        prefs(c).getBoolean(TRIAL, DebugTools.finderTrial)
    fun setTrial(c: Context, on: Boolean) = prefs(c).edit().putBoolean(TRIAL, on).apply()

    /**
     * Whether this phone broadcasts for the Finder: Bluetooth up, trial armed, findable and not
     * at high risk.
     */
    fun writes(findable: Boolean, highRisk: Boolean, trial: Boolean, bluetooth: Boolean = Here.bluetooth): Boolean =
        bluetooth && trial && findable && !highRisk

    /**
     * [writes] from the stored switches and the current Bluetooth state.
     */
    fun writes(c: Context): Boolean = writes(findable(c), HighRisk.on(c), trial(c))

    /**
     * Whether the Finder is offered: Bluetooth up and trial armed.
     */
    fun offered(trial: Boolean, bluetooth: Boolean = Here.bluetooth): Boolean = bluetooth && trial

}
