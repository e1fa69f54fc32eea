package it.blackout.mesh

// A place shared in this circle from a chat line: the place, who
// shared it, when, and its id.
internal data class Shared(val place: Place, val by: String, val ts: Long, val id: String) {
    /**
     * Recomputed on every read, so a place turns old while held.
     */
    val old get() = Place.freshness(ts) == Freshness.OLD
}
