package it.blackout.mesh

/**
 * A device seen reading a journey chat: its id, name, when it was last seen, and the
 * [note] it left, if any.
 */
data class Reader(val id: String, val name: String, val ts: Long, val note: Journey.Note? = null)
