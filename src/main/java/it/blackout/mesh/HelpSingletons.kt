/*
 * Holds ColumnScope content lambdas for help screens: two that show the same dimmed no-news
 * notice, and one that rejects an input that isn't a person code.
 */
package it.blackout.mesh

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Stable holders for non-capturing composable lambdas. */
internal object HelpSingletons {
    /**
     * Here.device is read each time the lambda runs, not when the object is created.
     */
    val firstNoNewsPage: (@Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit) = { Txt("No news from this person on this ${Here.device} any more.", 16, color = Theme.dim)  }
    val secondNoNewsPage: (@Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit) = { Txt("No news from this person on this ${Here.device} any more.", 16, color = Theme.dim)  }
    val notPersonCodeCard: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit = { Txt("That is not a DarkProof person code.", 15, weight = FontWeight.SemiBold) }
}
