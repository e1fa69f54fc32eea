/*
 * Holds one ColumnScope card that stands in for the map: a line of text over a dimmed second line.
 */
package it.blackout.mesh

import androidx.compose.runtime.Composable

/** Stable holders for non-capturing composable lambdas. */
internal object MapSingletons {
    val mapUnavailableCard: (@Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit) = { Txt("The map isn't on the desktop yet", 17);
      Txt("Places are in the list.", 15, color = Theme.dim) }
}
