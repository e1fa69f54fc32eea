/*
 * Writes check-in texts with CheckIn and reads them back. The kind, needs, people count and
 * battery round-trip, numbers out of range are left out of the text, and ordinary text using the
 * same markers is not read as a check-in.
 */
package it.blackout.mesh

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** Check-ins: what a help request writes is what the other copy reads back from the text. */
class CheckInTest {
    @Test fun aHelpRequestCarriesItsNeedsPeopleAndBattery() {
        val text = CheckIn.HELP.text(battery = 40, needs = setOf(Need.entries.first()), people = 3)
        assertEquals(CheckIn.HELP, CheckIn.of(text))
        assertEquals(setOf(Need.entries.first()), CheckIn.needs(text))
        assertEquals(3, CheckIn.people(text))
        assertEquals(40, CheckIn.battery(text))
    }

    @Test fun outOfRangeOrPlainTextDeclaresNothing() {
        // A battery of 140 and 120 people are both dropped, leaving only the SAFE line.
        val text = CheckIn.SAFE.text(battery = 140, people = 120)
        assertEquals("✅ I'm safe", text)
        assertEquals(emptySet(), CheckIn.needs(text))
        // The markers alone do not make a check-in: text that is not a check-in line gives null
        // for the kind and the battery.
        assertNull(CheckIn.of("see you at 👥 5 · 🔋 40%"))
        assertNull(CheckIn.battery("see you at 👥 5 · 🔋 40%"))
        // A people count followed by other characters is not read.
        assertNull(CheckIn.people("✅ I'm safe · 👥 5x"))
    }
}
