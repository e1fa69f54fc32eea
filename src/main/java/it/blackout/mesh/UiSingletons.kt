/*
 * Holds small shared lambdas: a grab handle drawn by Grab with w of 8 dp and h of 14 dp, an empty
 * ColumnScope slot, and a dimmed Cancel label for rows.
 */
package it.blackout.mesh

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Stable holders for non-capturing composable lambdas. */
internal object UiSingletons {
    val grabHandle: @Composable () -> Unit = { Grab(w = 8.dp, h = 14.dp) }
    val emptyColumn: (@Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit) = {  }
    val cancelLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Txt("Cancel", 16, color = Theme.dim, weight = FontWeight.SemiBold) }
}
