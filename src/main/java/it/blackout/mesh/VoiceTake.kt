package it.blackout.mesh

/**
 * One take's samples, capped at [cap]. The recording thread writes while the UI reads,
 * so every access to the buffer is synchronized.
 */
class VoiceTake(val cap: Int) {
    /**
     * A negative cap gives an empty buffer: full from the start, and add writes nothing.
     */
    private val pcm = ShortArray(cap.coerceAtLeast(0))
    private var n = 0

    /** set to tell the recording thread to stop */
    @Volatile var stop: Boolean = false

    /** samples in the take so far */
    val count: Int get() = synchronized(this) { n }

    /** samples still free under the cap */
    val room: Int get() = synchronized(this) { pcm.size - n }

    /** no room left under the cap */
    val full: Boolean get() = room <= 0

    /** Appends up to [len] samples of [chunk], clamped to the room left; returns how many were written. */
    fun add(chunk: ShortArray, len: Int): Int = synchronized(this) {
        // A negative len writes nothing. With cap 100, n 90 and len 20, only 10 are written.
        val k = minOf(len, chunk.size, pcm.size - n).coerceAtLeast(0)
        System.arraycopy(chunk, 0, pcm, n, k)
        n += k
        k
    }

    /** A copy of the samples taken so far; the buffer itself never leaves. */
    fun copy(): ShortArray = synchronized(this) { pcm.copyOf(n) }
}
