package it.blackout.mesh

/**
 * One set per wanted id: whatever is wanted and not running is started,
 * whatever runs and is no longer wanted is handed back to be stopped.
 */
class LinkSets<T>(
    private val make: (String) -> T,
    private val start: (T) -> Unit,
) {
    private val sets = LinkedHashMap<String, T>()
    private var running = false

    /** The last wanted map; written under the lock. */
    @Volatile
    var boxes: Map<String, List<Int>> = emptyMap()
        private set

    fun start() {
        synchronized(sets) { running = true }
    }

    fun stop(): List<T> = synchronized(sets) {
        running = false
        // Returns every set for the caller to stop. From here on, sync returns null until start is
        // called.
        sets.values.toList().also { sets.clear() }
    }

    /**
     * Reconciles against a fresh read of what is wanted: starts a set for each
     * new id and returns the sets no longer wanted, for the caller to stop.
     * Null when not running.
     */
    fun sync(now: () -> Map<String, List<Int>>): List<T>? {
        // The wanted map is read before the lock is taken, so reading it does not hold up get or
        // all.
        val desired = now()
        synchronized(sets) {
            // When not running, boxes keeps its last value.
            if (!running) return null
            boxes = desired
            // Dropped sets are taken out under the lock and handed back, so stopping them happens
            // outside it.
            val dropped = sets.keys.filterNot(desired::containsKey)
                .mapNotNull { sets.remove(it) }
            desired.keys.filterNot(sets::containsKey).forEach { key ->
                val set = make(key)
                sets[key] = set
                start(set)
            }
            return dropped
        }
    }

    operator fun get(id: String): T? = synchronized(sets) { sets[id] }

    fun all(): List<T> = synchronized(sets) { sets.values.toList() }
}
