/*
 * Holds labels and empty-state cards for the screens as object-level lambdas, each built once at
 * initialization. Each lambda's receiver sets where it fits: plain labels take no scope, cards
 * take ColumnScope with a bold heading over dimmed detail, and button labels take RowScope. Unlike
 * the other holders, this object is public.
 */
package it.blackout.mesh

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Stable holders for non-capturing composable lambdas. */
object ScreensSingletons {
    val copyTextLabel: @Composable () -> Unit = { Txt("Copy text", 16) }
    val hideMessageLabel: @Composable () -> Unit = { Txt("Hide this message", 16) }
    val reportMessageLabel: @Composable () -> Unit = { Txt("Report this message", 16, color = Theme.help) }
    val nothingSharedCard: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit = { Txt("Nothing shared yet", 18, weight = FontWeight.Bold)
        Txt("Know where there is water, shelter, a place to charge phones or medical help? Share it so people nearby can find it.", 15, color = Theme.dim) }
    /**
     * Both lines read Here.device when composed, so the wording follows its value at that moment.
     */
    val noModelCard: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit = { Txt("No AI model on this ${Here.device}", 18, weight = FontWeight.Bold)
                        Txt("Download one while you still have internet. It stays on the ${Here.device} and works offline afterwards.", 15, color = Theme.dim) }
    /**
     * Only delegates to ModelList, giving it a stable ColumnScope slot.
     */
    val modelListPage: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit = { ModelList() }
    /**
     * Mobile data is dimmed and SemiBold, while Wait for Wi-Fi below is Bold, so the Wi-Fi choice
     * carries more weight.
     */
    val useMobileDataLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Txt("Use mobile data", 16, color = Theme.dim, weight = FontWeight.SemiBold) }
    val waitForWifiLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Txt("Wait for Wi-Fi", 16, weight = FontWeight.Bold) }
    val cancelLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Txt("Cancel", 16, color = Theme.dim, weight = FontWeight.SemiBold) }
}
