package it.blackout.mesh

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * Versione osservabile delle autorizzazioni: cambiarla fa ricomporre chi la legge.
 */
object Perms {
    /**
     * Increment after permissions change so that readers recompose.
     */
    var version: Int by mutableIntStateOf(0)
}
