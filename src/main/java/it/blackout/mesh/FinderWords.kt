package it.blackout.mesh

/**
 * What the finder tells you, as pure functions over pure state.
 */
object FinderWords {

    // ---- What you're headed for -------------------------------------------------------------------

    fun title(name: String) = "Finding $name"

    fun card(name: String) = "$name needs help"

    fun withThem(name: String) = "I'm with $name"

    // ---- The honest limits ------------------------------------------------------------------------

    const val FINE_PRINT =
        "Bluetooth can't tell direction, only stronger or weaker. Walls and people weaken it."

    const val BUTTON = "Find by Bluetooth"
    const val BLUETOOTH_OFF = "Turn on Bluetooth to search."

    /** Find by Bluetooth is not available on the desktop. */
    fun desktop(name: String) =
        "Find by Bluetooth works only on a phone. Search from DarkProof on a phone near $name."

    /** How a finding ends: the person is safe, or their phone can no longer be found. */
    fun ended(name: String, safe: Boolean) =
        if (safe) "$name is safe"
        else "$name's phone can't be found by Bluetooth right now. A new \u201cI need help\u201d from " +
            "$name makes it findable again."

    // ---- The guidance (the band, said in words) ---------------------------------------------------

    fun line(band: FinderMath.Band): String = when (band) {
        // The when is exhaustive over Band, so a new band will not compile until it gets its own
        // line.
        FinderMath.Band.NOT_IN_REACH -> "Keep moving."
        FinderMath.Band.FAR -> "Keep walking and watch the signal."
        FinderMath.Band.NEAR -> "Keep going the way the signal gets stronger."
        FinderMath.Band.VERY_CLOSE -> "Within a few rooms. Call out and listen."
        FinderMath.Band.HERE -> "Within a few steps. Look around."
    }

    /**
     * What the finder screen shows for the current reach, role and step.
     */
    fun shown(name: String, reach: FinderReach, role: FinderRole, step: FinderMath.Step?): Shown =
        when {
            // Order matters: reach is checked before role and step, so NONE or OTHER wins even
            // when a step exists.
            reach == FinderReach.NONE -> Shown(
                word = "Not in reach",
                line = line(FinderMath.Band.NOT_IN_REACH),
                note = "Find by Bluetooth works only when this phone and $name's are linked by " +
                    "Bluetooth. If $name's phone restarted after asking, it can't be recognised " +
                    "until it sends a new check-in.",
                ticks = 0,
                level = 0,
                here = false
            )
            reach == FinderReach.OTHER -> Shown(
                word = "Linked",
                line = "Not over Bluetooth",
                note = "Linked to $name's phone, but not over Bluetooth, so the signal can't " +
                    "be measured.",
                ticks = 0,
                level = 0,
                here = false
            )
            // We'd be reading no signal or another device's. Say so instead of a guess.
            role == FinderRole.FAILED -> Shown(
                word = "Linked",
                line = "Can't measure",
                note = "Linked to $name's phone, but this phone can't measure the signal on " +
                    "this link.",
                ticks = 0,
                level = 0,
                here = false
            )
            // Only a Bluetooth reach with a readable role gets here. A null step shows the same
            // words as reach NONE, but with a different note.
            step == null || step.band == FinderMath.Band.NOT_IN_REACH -> Shown(
                word = "Not in reach",
                line = line(FinderMath.Band.NOT_IN_REACH),
                note = "This phone hasn't heard $name's phone yet.",
                ticks = 0,
                level = 0,
                here = false
            )
            else -> Shown(word = step.band.word, line = line(step.band), note = null,
                          ticks = step.ticks, level = step.band.level,
                          here = step.band == FinderMath.Band.HERE,
                          trend = step.trend?.line)
        }

    /**
     * Every branch but the last gives zero ticks, zero level and no trend, and here is true only
     * for band HERE.
     */
    data class Shown(
        val word: String,
        val line: String,
        val note: String?,
        val ticks: Int,
        val level: Int,
        val here: Boolean,
        val trend: String? = null
    )
}
