/*
 * Holds two ColumnScope content lambdas for the finder view: one empty, and one with a dimmed note
 * that signal only grows stronger or weaker.
 */
package it.blackout.mesh

import androidx.compose.runtime.Composable

/** Stable holders for non-capturing composable lambdas. */
internal object FinderViewSingletons {
    val emptyFinderCard: (@Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit) = {  }
    val directionHintCard: (@Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit) = { Txt("Bluetooth can't tell direction, only stronger or weaker. Walls and people weaken it.", 14, color = Theme.dim)  }
}
