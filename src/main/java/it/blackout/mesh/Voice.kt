/*
 * Checks and unpacks voice notes carried in a message's fourth field, and turns their length,
 * playhead position and playback speed into the labels and screen-reader words the player shows. A
 * reader calls of to pull the note out of a field sent under TEXT, and split to cut it into
 * frames. The frame count feeds seconds, which feeds label, spoken and positionSpoken. seekAt,
 * stepped and the speed functions are pure helpers for the player. lift and slide read one finger
 * position per call and keep no state between calls.
 */
package it.blackout.mesh

import java.util.Locale
import kotlin.math.roundToInt

/**
 * Voice notes as the wire carries them, and the words and labels shown or spoken for them.
 *
 * A note is a run of coded audio frames of [FRAME_MS] each, every frame a one-byte length
 * followed by its bytes. It travels as the fourth field with the marker byte 2, under the text
 * [TEXT]; anything else is not a note a reader accepts.
 */
object Voice {
    /** The text a voice note is sent under. */
    const val TEXT = "\uD83C\uDFA4 Voice note"

    /** The length of one frame of audio. */
    const val FRAME_MS = 20

    /** How far one accessibility step moves the playhead. */
    private const val STEP = 0.1f

    /** How far up, in dp, the finger lifts to lock: the gap and the height of the lock pill. */
    private const val LOCK_DP = 78f

    /** How far, in dp, the finger slides off the mic to the side or down to cancel. */
    private const val CANCEL_DP = 80f

    /** The frames of [voice], or null when it is empty, has an empty frame or a cut one. */
    fun split(voice: ByteArray): List<ByteArray>? {
        // An empty note is refused outright, so a successful split always holds at least one
        // frame.
        if (voice.isEmpty()) return null
        val out = ArrayList<ByteArray>()
        var i = 0
        while (i < voice.size) {
            // The length byte is read unsigned, so a frame holds from 1 to 255 bytes.
            val n = voice[i].toInt() and 0xFF
            // A zero length or a frame running past the end rejects the whole note, not just the
            // rest of it. For the bytes 3, x, y, the sum 0 + 1 + 3 = 4 exceeds the size 3, so the
            // result is null.
            if (n == 0 || i + 1 + n > voice.size) return null
            out += voice.copyOfRange(i + 1, i + 1 + n)
            // Skips the length byte and the frame. The bytes 2, a, b, 1, c give the frames [a, b]
            // and [c], and i ends exactly at the size.
            i += 1 + n
        }
        return out
    }

    /** The note in a fourth field [extra] under [text]; null when it holds none readers accept. */
    fun of(extra: ByteArray?, text: ByteArray): ByteArray? =
        extra?.takeIf { it.size > 1 && it[0] == 2.toByte() && String(text, Charsets.UTF_8) == TEXT }
            ?.copyOfRange(1, extra.size)
            ?.takeIf { split(it) != null }

    /** A note this device can show as one: private, and with frames that split. */
    fun playable(m: Message): Boolean = !m.public && m.voice?.let { split(it) } != null

    /** Whole seconds of [frames] frames, rounded; at least 1 for any audio. */
    fun seconds(frames: Int): Int =
        if (frames <= 0) 0 else ((frames * FRAME_MS) / 1000f).roundToInt().coerceAtLeast(1)

    /** Minutes and seconds, as in "0:07". */
    fun label(secs: Int): String = "%d:%02d".format(secs / 60, secs % 60)

    /**
     * Spells secs out for speech. 1 gives "1 second" and 0 gives "0 seconds". 120 gives "2
     * minutes" with no seconds part, and 61 gives "1 minute 1 second".
     */
    private fun time(secs: Int): String {
        val m = secs / 60
        val s = secs % 60
        val sec = if (s == 1) "1 second" else "$s seconds"
        return when {
            m == 0 -> sec
            s == 0 -> if (m == 1) "1 minute" else "$m minutes"
            else -> (if (m == 1) "1 minute " else "$m minutes ") + sec
        }
    }

    /** What a screen reader says for a note of [secs] seconds. */
    fun spoken(secs: Int): String = "Voice note, " + time(secs)

    /** Where the playhead [at] (0..1) stands in a note of [frames] frames, in words. */
    fun positionSpoken(at: Float, frames: Int): String {
        // seconds rounds the total audio time to whole seconds with a floor of 1. 500 frames of 20
        // ms give 10, 75 frames (1.5 s) round up to 2, and a single frame gives 1.
        val total = seconds(frames)
        // The playhead is clamped before it is scaled. At 0.34 on a 10-second note, 3.4 rounds to
        // 3, giving "3 seconds of 10 seconds".
        return time((at.coerceIn(0f, 1f) * total).roundToInt()) + " of " + time(total)
    }

    /** One accessibility step from [at], forwards or back, kept within 0..1. */
    fun stepped(at: Float, forward: Boolean): Float = (at + if (forward) STEP else -STEP).coerceIn(0f, 1f)

    /**
     * Whole speeds print without decimals, because "2.00".trimEnd('0') would leave "2.". Other
     * speeds print with two decimals in Locale.ROOT, so the separator is a dot, and trailing zeros
     * are then dropped. 1.5 becomes "1.5" and 1.25 stays "1.25".
     */
    private fun speed(s: Float): String =
        if (s == s.roundToInt().toFloat()) s.roundToInt().toString() else "%.2f".format(Locale.ROOT, s).trimEnd('0')

    /** The speed chip's label, as in "1.5×". */
    fun speedLabel(s: Float): String = speed(s) + "×"

    /** The playback speed in words. */
    fun speedSpoken(s: Float): String = "Playback speed " + if (s == 1f) "normal" else speed(s) + " times"

    /** The fraction of a bar [width] wide that [x] stands at, within 0..1. */
    fun seekAt(x: Float, width: Int): Float = if (width <= 0) 0f else (x / width).coerceIn(0f, 1f)

    /** Where a held finger leaves the mic. */
    enum class Slide { HOLD, LOCK, CANCEL }

    /** How far towards the lock the finger has lifted, 0..1; [y] is from the mic's top, [nudge] one dp. */
    fun lift(y: Float, nudge: Float): Float = (-y / (LOCK_DP * nudge)).coerceIn(0f, 1f)

    /**
     * Lifted all the way up locks; slid off to a side or down by [CANCEL_DP] cancels; anything
     * else still holds. [x], [y] are from the mic's top left, [w] and [h] its size.
     */
    fun slide(x: Float, y: Float, w: Int, h: Int, nudge: Float): Slide = when {
        // Lock is tested first, so a finger lifted to the lock height locks even when it has also
        // slid past the cancel distance. With nudge 2, y = -156 gives a lift of exactly 1.
        lift(y, nudge) >= 1f -> Slide.LOCK
        // Cancel is measured outward from the mic's edges, and lifting upward never cancels. With
        // w = h = 100 and nudge 2, x below -160, x above 260 or y above 260 cancels.
        x < -CANCEL_DP * nudge || x > w + CANCEL_DP * nudge || y > h + CANCEL_DP * nudge -> Slide.CANCEL
        else -> Slide.HOLD
    }
}
