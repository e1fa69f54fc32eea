/*
 * Encodes a point as a plus code and decodes it to an area that must contain the point, then
 * checks that malformed strings are refused.
 */
package it.blackout.mesh

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Places: a shared place's plus code leads back to where it was made. */
class PlusCodeTest {
    @Test fun aCodeDecodesToAnAreaHoldingThePoint() {
        val code = PlusCode.encode(45.4642, 9.19)!!
        assertTrue(PlusCode.isFull(code))
        val area = PlusCode.decode(code)!!
        // Decoding gives an area rather than a point, so the test checks that the point lies
        // within its bounds.
        assertTrue(45.4642 in area.latLo..area.latHi && 9.19 in area.lonLo..area.lonHi)
    }

    @Test fun garbledCodesAreRefused() {
        // A second plus sign makes the code invalid.
        assertFalse(PlusCode.isValid("8FVC9G8F+6X+"))
        assertFalse(PlusCode.isValid("hello"))
        assertNull(PlusCode.decode("not a code"))
    }
}
