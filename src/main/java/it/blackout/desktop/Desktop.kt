package it.blackout.desktop

import android.content.Context
import android.content.SharedPreferences
import it.blackout.mesh.AppState
import it.blackout.mesh.Groups
import it.blackout.mesh.LocalAi
import it.blackout.mesh.MainActivity
import it.blackout.mesh.MeshEngine
import it.blackout.mesh.Notifier
import it.blackout.mesh.Wipe
import java.io.File

/** Builds a [MainActivity] on the desktop in place of Android's creating one. */
object Desktop {

    /**
     * Finishes any pending wipe of [dir], builds the activity on it, applies the internet-relays
     * default and wires the engine and the notifier to the activity's state.
     */
    fun activity(dir: File = Home.folder(), relays: Boolean = true): MainActivity {
        // Done before the activity is built on dir, so it opens the directory after the wipe.
        Wipe.finish(dir)
        val a = MainActivity(dir)
        Home.set(a)
        relayDefault(a.getSharedPreferences("mesh", Context.MODE_PRIVATE), relays)
        a.state = AppState(a)
        // On every engine change, mirror the current group into the state and bump the tick.
        MeshEngine.listener ={
            Groups.current(a)?.let { if (it != a.state.group) a.state.group = it }
            a.state.tick++
        }
        // In-app alerts are shown as a banner.
        Notifier.onScreen = true
        Notifier.inApp = { a.state.banner = it }
        LocalAi.setUp(a)
        // Started only after the listener and notifier are wired to the state.
        a.startStore()
        return a
    }

    /**
     * Turns internet relays off when [relays] is false; otherwise turns them on, but only while no
     * choice has been recorded yet.
     */
    internal fun relayDefault(prefs: SharedPreferences, relays: Boolean) {
        when {
            // This overwrites the setting on each launch but leaves internetChoice unset, so a
            // later launch with relays on keeps the stored value.
            !relays -> prefs.edit().putBoolean("internet", false).commit()
            // Setting internetChoice makes this default apply only once, so a later choice is
            // kept.
            !prefs.contains("internetChoice") ->
                prefs.edit().putBoolean("internet", true).putBoolean("internetChoice", true).commit()
        }
    }
}
