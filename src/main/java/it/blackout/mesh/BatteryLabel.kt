/*
 * Shows a check-in's declared battery as a dim 16 dp icon beside its percent, which a screen
 * reader hears as one phrase.
 */
package it.blackout.mesh

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

/** The battery a check-in declared, as a small icon and its percent. */
@Composable
fun BatteryLabel(percent: Int) {
    // clearAndSetSemantics drops the icon's and the text's own semantics, so a screen reader says
    // "Battery 80 percent" once instead of also reading "80%".
    Row(Modifier.clearAndSetSemantics { contentDescription = "Battery $percent percent" },
        verticalAlignment = Alignment.CenterVertically) {
        Ic(R.drawable.ic_battery_full, Theme.dim, 16.dp)
        Spacer(Modifier.width(2.dp))
        Txt("$percent%", 15, color = Theme.dim, maxLines = 1)
    }
}
