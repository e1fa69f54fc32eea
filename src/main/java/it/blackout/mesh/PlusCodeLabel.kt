/*
 * Shows a spot's plus code as one dimmed line behind a pin, with a spoken description for screen
 * readers in place of the emoji.
 */
package it.blackout.mesh

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/** A spot's plus code as a short label, in [size] sp; nothing for a spot that has none. */
@Composable
fun PlusCodeLabel(spot: Spot, size: Int = 14) {
    val code = spot.plusCode ?: return
    Txt("📍 $code", size, color = Theme.dim, maxLines = 1,
        modifier = Modifier.semantics { contentDescription = "Plus code $code" })
}
