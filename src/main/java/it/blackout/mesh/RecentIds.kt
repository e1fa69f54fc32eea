package it.blackout.mesh

/** A bounded most-recent id set: [add] reports whether the id was new, holds at most [max] ids,
 *  newest kept, and accepts an initial [initial] (in the given order) for restoring a persisted set.
 *
 *  Not thread-safe; callers synchronise. */
class RecentIds(private val max: Int, initial: Collection<String> = emptyList()) {
    private val set = LinkedHashSet<String>()

    init {
        // Going through add applies the cap, so only the last max ids of initial survive.
        initial.forEach { add(it) }
    }

    /** Record [id]; returns true if it was new. Beyond [max], the oldest are dropped. */
    fun add(id: String): Boolean {
        if (!set.add(id)) return false
        // Insertion order makes first() the oldest; re-adding an id keeps its old place rather
        // than refreshing it.
        while (set.size > max) set.remove(set.first())
        return true
    }

    operator fun contains(id: String) = id in set
    fun removeAll(ids: Collection<String>) { set.removeAll(ids.toSet()) }
    val size get() = set.size
    fun toList() = set.toList()
}
