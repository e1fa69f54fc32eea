/*
 * Gives each haptic feedback kind its own Int code, 0 to 8, the values play takes.
 */
package it.blackout.mesh

/** Haptic feedback kinds. */
object Buzz {
    /**
     * The codes are plain Ints, so play accepts any Int, not only these nine.
     */
    const val None = 0
    const val Key = 1
    const val Tap = 2
    const val On = 3
    const val Off = 4
    const val Tick = 5
    const val Hold = 6
    const val Confirm = 7
    const val Reject = 8

    /** Does nothing. */
    fun play(kind: Int) {}
}
