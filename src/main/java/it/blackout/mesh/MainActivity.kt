package it.blackout.mesh

import androidx.activity.ComponentActivity
import java.io.File

class MainActivity(dir: File) : ComponentActivity(dir) {

    lateinit var state: AppState

    /** Starts the mesh for the held group on its own thread. */
    fun startStore() {
        // Nothing starts without a held group.
        val g = state.group ?: return
        val name = state.name
        // The mesh starts on its own thread, so the caller is not held up; name and code are
        // captured first.
        Thread({ MeshEngine.start(applicationContext, name, g.code) }, "darkproof-start").start()
    }

    /** Saves the group, then either retunes the running mesh or starts it. */
    fun started(name: String, g: SavedGroup) {
        Groups.setUp(this, name, g)
        state.name = name
        state.group = g
        // A router means the mesh is already running, so it is renamed and retuned to the new
        // group instead of started twice.
        if (MeshEngine.router != null) {
            MeshEngine.rename(name)
            MeshEngine.switchGroup(g.code)
        } else {
            startStore()
        }
    }

    /** Switches the saved group and bumps the tick. */
    fun switchTo(g: SavedGroup) {
        Groups.switchTo(this, g)
        state.group = g
        state.tick++
    }

    fun setAppLock(on: Boolean) {
        AppLock.set(this, on)
        state.lockOn = on
    }

    fun lockNow() {
        state.locked = true
    }

    fun justUnlocked() {
        state.locked = false
        // Unlocking also clears any waitingSafe flag.
        state.waitingSafe = false
    }

    fun dropWaiting() {
        state.waitingSafe = false
    }

    fun permissions() {
        state.introPermissions = false
    }

    fun askNearby() {}

    fun askLocation() {}

    fun askNotifications() {}

    fun shareLocation(on: Boolean) {
        state.setShareLocation(this, on)
    }

    fun turnOnBluetooth() {}

    fun openLocationSettings() {}

    fun addTile() {}
}

/**
 * Sends "I'm safe" to the group on screen, with the battery and, when location sharing is on,
 * the last known spot. The sealing runs off the calling thread. False when no group is held.
 */
fun sendSafe(a: MainActivity, s: AppState): Boolean {
    val g = s.group ?: return false
    // A failed location lookup just sends without a spot.
    val spot = if (s.shareLocation) runCatching { Locator.lastKnown(a) }.getOrNull() else null
    val text = CheckIn.SAFE.text(batteryPercent(a), spot)
    Thread({ MeshEngine.send(text, group = g.code) }, "darkproof-safe").start()
    return true
}
