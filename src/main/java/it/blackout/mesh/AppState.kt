/*
 * Holds the app's UI state as Compose snapshot state, so screens that read these fields recompose
 * when they change. Starting values come from the "mesh" shared preferences and from helpers such
 * as Groups, AppLock, HighRisk and FinderPrefs at construction time. Of these fields, only
 * shareLocation is written back to preferences here; the rest live in memory. save and restore
 * copy navigation state and drafts through a Bundle and are meant to be used as a pair.
 */
package it.blackout.mesh

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap

class AppState(a: ComponentActivity) {
    private val prefs = a.getSharedPreferences("mesh", Context.MODE_PRIVATE)

    var tick by mutableIntStateOf(0)
    var group: SavedGroup? by mutableStateOf(Groups.current(a))
    var locked: Boolean by mutableStateOf(AppLock.due(a)) // hide screen until unlocked
    var lockOn: Boolean by mutableStateOf(AppLock.enabled(a)) // app lock enabled
    var highRisk: Boolean by mutableStateOf(HighRisk.on(a))
    var checkEnded: CheckEnded? by mutableStateOf(null)
    var waitingSafe: Boolean by mutableStateOf(false)
    /**
     * The elvis fallback also turns a stored null into an empty name.
     */
    var name: String by mutableStateOf(prefs.getString("name", "") ?: "")
    var invite: SavedGroup? by mutableStateOf(null)
    var shareLocation: Boolean by mutableStateOf(prefs.getBoolean("shareLocation", false))
    var findable: Boolean by mutableStateOf(FinderPrefs.findable(a))
    var permissionsMissing: Boolean by mutableStateOf(false)
    var locationMissing: Boolean by mutableStateOf(false)
    var bluetoothOff: Boolean by mutableStateOf(false) // Bluetooth switched off
    var locationOff: Boolean by mutableStateOf(false) // Location service off
    var notificationsOff: Boolean by mutableStateOf(false) // notifications disabled
    var introPermissions: Boolean by mutableStateOf(false)
    var tab by mutableIntStateOf(0)
    var moderated by mutableIntStateOf(0)
    var sheet: Sheet? by mutableStateOf(null)
    var everyone: Boolean by mutableStateOf(false)
    var placesMap: Boolean by mutableStateOf(false)
    var replying: Pair<String, String>? by mutableStateOf(null)
    val drafts: SnapshotStateMap<String, String> = mutableStateMapOf() // draft text by key
    var banner: Notifier.Alert? by mutableStateOf(null)

    var askHelp: Boolean by mutableStateOf(false)
    /**
     * Plain field, not snapshot state, so changing it never triggers recomposition.
     */
    var helpGroup: String? = null
    var tileHowTo: Boolean by mutableStateOf(false)

    fun setShareLocation(c: ComponentActivity, on: Boolean) {
        shareLocation = on
        // The state is set first so the UI updates at once, while apply() writes the preference in
        // the background.
        c.getSharedPreferences("mesh", Context.MODE_PRIVATE).edit().putBoolean("shareLocation", on).apply()
    }

    // Stores the active tab / overlay and half-typed text so restore() can bring them back.
    fun save(b: Bundle) {
        b.putInt("tab", tab)
        b.putBoolean("everyone", everyone)
        b.putBoolean("placesMap", placesMap)
        // A null sheet is stored as a null string, which restore turns back into null.
        b.putString("sheet", sheet?.let { Sheet.save(it) })
        // A Bundle has no string-map put, so drafts are flattened into alternating key and value,
        // e.g. {a→"hi", b→"yo"} becomes [a, hi, b, yo].
        b.putStringArrayList("drafts", ArrayList(drafts.flatMap { listOf(it.key, it.value) }))
        b.putBoolean("introPermissions", introPermissions)
    }

    fun restore(b: Bundle) {
        // getInt returns 0 when the key is missing, which is also the starting tab.
        tab = b.getInt("tab")
        everyone = b.getBoolean("everyone")
        placesMap = b.getBoolean("placesMap")
        sheet = b.getString("sheet")?.let { Sheet.restore(it) }
        // The size check skips an unpaired trailing key. Restored keys overwrite matching entries,
        // and other entries are kept.
        b.getStringArrayList("drafts")?.chunked(2)?.forEach { if (it.size == 2) drafts[it[0]] = it[1] }
        introPermissions = b.getBoolean("introPermissions")
    }
}
