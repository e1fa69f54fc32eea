/*
 * Holds the map composables: StreetMap shows an empty Card inset 20 dp on each side, and
 * OfflineMapCard draws nothing.
 */
package it.blackout.mesh

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun StreetMap(
    pins: List<Pin>, me: Spot?, modifier: Modifier, open: (Sheet) -> Unit,
    onCenter: ((Spot) -> Unit)? = {},
) {
    // The padding is chained after the caller's modifier, so the caller's modifiers are applied
    // before this inset.
    Card(
        modifier.padding(horizontal = 20.dp, vertical = 0.dp)
    ) {

    }
}

@Composable
fun OfflineMapCard(me: Spot?, center: Spot? = null) {

}
