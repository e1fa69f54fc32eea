package it.blackout.mesh

/** A group channel saved under a name: [code] is its group code, [pins] its pins, empty if none. */
data class SavedGroup(val name: String, val code: String, val pins: String = "")
