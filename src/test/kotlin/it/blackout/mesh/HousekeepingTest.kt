/*
 * Checks which held messages Disappear and KeepLess pick for removal, given maps from message to
 * timestamps.
 */
package it.blackout.mesh

import kotlin.test.Test
import kotlin.test.assertEquals

/** Housekeeping: which messages the disappearing timer and high-risk mode take away. */
class HousekeepingTest {
    @Test fun theTimerTakesWhatIsOlderThanIt() {
        val held = mapOf("old" to 40_000L, "new" to 40_001L, "unstamped" to 0L)
        // With a 60-second timer at 100 000, only the stamp 40 000 is due, because 40 000 + 60 000
        // reaches now. 40 001 is 1 ms short, and a 0 stamp is never taken.
        assertEquals(listOf("old"), Disappear.due(held, timerMs = 60_000, now = 100_000))
        // A timer of zero takes nothing.
        assertEquals(emptyList(), Disappear.due(held, timerMs = 0, now = 100_000))
        // Gives 100 000, the earliest due time of a stamped message. Counting the 0 stamp would
        // have given 60 000.
        assertEquals(100_000L, Disappear.next(held.values, 60_000))
    }

    @Test fun highRiskKeepsLessOnlyPastItsTime() {
        // Starting ten keep periods in keeps every stamp below positive.
        val now = 10 * KeepLess.KEEP_MS
        val held = mapOf(
            "arrived long ago" to KeepLess.Held(now - KeepLess.KEEP_MS - 1, 0, "g"),
            "just arrived" to KeepLess.Held(now - 1, 0, "g"),
            "own, unsent" to KeepLess.Held(KeepLess.UNSENT, 0, "g"),
            "from the future" to KeepLess.Held(now + 5, 0, "g"),
        )
        // Only the arrival more than KEEP_MS old goes. The recent one, the own unsent one stamped
        // UNSENT and the one stamped in the future all stay.
        assertEquals(listOf("arrived long ago"), KeepLess.due(held, now))
    }
}
