package it.blackout.mesh

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Derive a voice note's waveform levels off the UI thread, on the default dispatcher.
 *
 * Failure surfaces via [failed] rather than only as a null value.
 */
internal suspend fun ProduceStateScope<FloatArray?>.voiceNoteLevels(
    m: Message,
    frames: ByteArray,
    failed: MutableState<Boolean>
) {
    value = withContext(Dispatchers.Default) { VoiceAudio.levels(m.id, frames) }
    // A null result from VoiceAudio.levels sets the failure flag; a non-null result leaves it
    // unchanged.
    if (value == null) failed.value = true
}
