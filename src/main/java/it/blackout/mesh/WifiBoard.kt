package it.blackout.mesh

import android.content.Context
import android.widget.Toast

/**
 * The Wi-Fi board: what this device serves to the room on the local network.
 *
 * Not available on the desktop yet; this is a stub so the shared UI compiles here too.
 */
object WifiBoard {
    const val PORT = 8080

    /** Always false on this target. */
    val running: Boolean get() = false

    val status: String get() = "Not on the desktop yet"

    /**
     * This only shows a Toast. It never calls changed, and running stays false.
     */
    fun start(ctx: Context, changed: () -> Unit) {
        Toast.makeText(ctx, "The Wi-Fi board isn't on the desktop yet.", Toast.LENGTH_LONG).show()
    }

    /**
     * Nothing was started, so there is nothing to stop.
     */
    fun stop() {}
}
