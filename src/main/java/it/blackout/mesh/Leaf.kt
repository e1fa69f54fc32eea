package it.blackout.mesh

/** A position in an epoch's message keys, named by [index] and [counter]. */
class Leaf(val epoch: Keyring.Epoch, val index: Int, val counter: Int) {
    /** Drop the key behind this leaf, if the epoch still has message keys. */
    fun forget() {
        // With no message keys left there is nothing to drop, so this does nothing.
        epoch.messageKeys?.forget(index, counter)
    }
}
