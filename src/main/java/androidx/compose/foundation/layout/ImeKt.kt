/*
 * Adds a composable isImeVisible flag to WindowInsets that always reads false.
 */
package androidx.compose.foundation.layout

import androidx.compose.runtime.Composable

val WindowInsets.Companion.isImeVisible
    @Composable get() = false
