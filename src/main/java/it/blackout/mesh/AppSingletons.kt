/*
 * Keeps the card shown when no peer is in reach as one lambda, created when the object
 * initializes, so every caller passes the same instance.
 */
package it.blackout.mesh

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Stable holders for non-capturing composable lambdas. */
internal object AppSingletons {
    /**
     * Emits the bold heading first, then the two tips, in column order.
     */
    val noOneInReachCard: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit = { Txt("No one in reach yet", 20, weight = FontWeight.Bold); 
        Tip(R.drawable.ic_wifi, "Open DarkProof on both phones and stay within about 10–50 m. Walls cut the range: try outside or by a window.")
        Tip(R.drawable.ic_group, "Farther away? Messages hop through any phone with DarkProof in between. For kilometers, pair a LoRa radio.");  }
}
