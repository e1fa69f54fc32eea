package it.blackout.mesh

import java.util.Comparator

/** Orders epochs by number, lowest first. */
class KeyringRetimeComparator : Comparator<Keyring.Epoch> {
    override fun compare(a: Keyring.Epoch, b: Keyring.Epoch): Int {
        // compareValues instead of subtraction, so extreme numbers cannot overflow.
        return compareValues(a.number, b.number)
    }
}
