/*
 * Static composition local for Context; reading it without a provider throws
 * IllegalStateException.
 */
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> {
    error("the window didn't provide a Context")
}
