/*
 * Checks that a router exists and the engine isn't stopped, and shows a short toast when either
 * fails.
 */
package it.blackout.mesh

import android.content.Context
import android.widget.Toast

/**
 * Whether the mesh is running and takes messages. When it isn't, a toast says so, and the caller
 * sends nothing.
 */
fun meshReady(c: Context): Boolean {
    val ready = MeshEngine.router != null && !MeshEngine.stopped
    if (!ready) Toast.makeText(c, "DarkProof is still starting. Try again in a moment.", Toast.LENGTH_SHORT).show()
    return ready
}
