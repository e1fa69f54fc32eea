/*
 * Offers a start entry point that takes a Context and does nothing with it.
 */
package it.blackout.mesh

import android.content.Context

object MeshService {
    fun start(c: Context) {
    }
}
