package it.blackout.mesh

/**
 * A request to join the group: the ID, plus the name and public key it presents itself with.
 */
class JoinRequest(val id: String, val name: String, val pub: ByteArray)
