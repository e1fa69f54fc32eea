package it.blackout.mesh

/** How a person was checked - see [Checked] */
enum class CheckedHow { EMOJI, IN_PERSON }
