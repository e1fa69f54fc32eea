package it.blackout.mesh

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Tap-to-seek and long-press on the transport bar.
 *
 * A tap seeks to the tapped position; a long press calls [holds].
 */
internal suspend fun PointerInputScope.seekBarTaps(
    holds: State<() -> Unit>,
    seeks: State<(Float) -> Unit>
) = detectTapGestures(
    onLongPress = { holds.value() },
    onTap = { at -> seeks.value(Voice.seekAt(at.x, size.width)) }
)
