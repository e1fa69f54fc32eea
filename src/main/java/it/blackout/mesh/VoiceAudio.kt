package it.blackout.mesh

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Voice notes on a build without a microphone or speaker path: nothing is recorded or
 * played, and every call either does nothing or reports that it can't.
 */
object VoiceAudio {

    /**
     * Both flags are compile-time false, so callers can drop record and play controls.
     */
    const val canRecord = false
    const val canPlay = false

    val playing: String? get() = null
    val progress: Float get() = 0f

    /** Nothing can be played here, so every attempt ends in [failed]. */
    fun toggle(id: String, frames: ByteArray, failed: () -> Unit) {
        failed()
    }

    fun position(id: String): Float = 0f

    fun seek(id: String, to: Float) {}

    /**
     * Always normal speed; cycleSpeed leaves it unchanged.
     */
    fun speed(c: Context): Float = 1f

    fun cycleSpeed(c: Context) {}

    fun stopPlaying() {}

    /**
     * No levels exist for any take, so there is nothing to draw.
     */
    fun levels(id: String, frames: ByteArray): FloatArray? = null

    fun forget() {}

    fun micAllowed(c: Context): Boolean = false

    /**
     * Always refuses, so the full callback is never called.
     */
    fun startRecording(c: Context, full: () -> Unit): Boolean = false

    /** What one finished take amounts to. */
    sealed class Result {
        class Ready(val frames: ByteArray, val seconds: Int) : Result()
        object TooShort : Result()
        class CantRecord(val why: String) : Result()
    }

    fun recordedMs(): Long = 0

    /**
     * Never gives Ready or TooShort; callers only ever see this reason.
     */
    fun finishRecording(): Result = Result.CantRecord("a computer records no voice notes")

    fun cancelRecording() {}

    /** The mic request: with no mic it always answers "not granted". */
    @Composable
    fun rememberMicAsk(done: (Boolean) -> Unit): () -> Unit =
        remember(done) { { done(false) } }

    fun canAskMic(a: MainActivity): Boolean = false

    fun notedMicAsked(c: Context) {}

    fun openSettings(a: MainActivity) {}
}
