package it.blackout.mesh

/**
 * Items waiting on a key, per channel, in arrival order. Each channel holds at most [max] entries;
 * the oldest goes first when it is full.
 */
class KeyWait<C, T>(private val max: Int = MAX) {
    class Entry<T>(val key: String, val sender: String, val row: String?, val item: T)

    private val channels = HashMap<C, LinkedHashMap<String, Entry<T>>>()
    /** A row's message id -> the channel and key it is held under. */
    private val rows = HashMap<String, Pair<C, String>>()

    /**
     * Hold an item for message [id]; only [shown] messages are held. The id occupies ONE row:
     * an entry already held for it is dropped first.
     */
    fun message(key: String, channel: C, sender: String, id: String, shown: Boolean, item: T): Boolean {
        if (!shown) return false
        /**
         * Without this, the old entry would stay in its channel with no row pointing at it, and
         * forget() could never reach it.
         */
        rows[id]?.let { (c, k) -> remove(c, k) }
        /**
         * Senders are stored without "web-", so take() must be given the plain form to match.
         */
        return put(channel, Entry(key, sender.removePrefix("web-"), id, item))
    }

    /** Hold a receipt from [sender] under [key]; it has no message row. */
    fun receipt(key: String, channel: C, sender: String, item: T) =
        put(channel, Entry(key, sender.removePrefix("web-"), null, item))

    /** Release and return everything held from [sender] in [channel]. */
    fun take(channel: C, sender: String): List<Entry<T>> {
        // Filtered into a separate list first, so remove() doesn't change the map while it is
        // being walked.
        val held = channels[channel]?.values?.filter { it.sender == sender } ?: return emptyList()
        held.forEach { remove(channel, it.key) }
        return held
    }

    /** Drop and return the entries held for these message ids. */
    fun forget(ids: Collection<String>): List<Entry<T>> = ids.mapNotNull { id ->
        rows[id]?.let { (c, k) -> remove(c, k) }
    }

    /** Drop a channel's backlog and the rows pointing into it. */
    fun forgetChannel(channel: C) {
        channels.remove(channel)?.values?.forEach {
            if (it.row != null && rows[it.row]?.second == it.key) rows.remove(it.row)
        }
    }

    /** Held count for [channel]. */
    fun count(channel: C) = channels[channel]?.size ?: 0

    private fun put(channel: C, e: Entry<T>): Boolean {
        val map = channels.getOrPut(channel) { LinkedHashMap() }
        // A key already held is kept as is. The new item is refused.
        if (map.containsKey(e.key)) return false
        // The isNotEmpty() check ends the loop when max is 0 or less. The new entry is still added
        // after it.
        while (map.size >= max && map.isNotEmpty()) { // oldest out
            val old = map.values.first()
            map.remove(old.key)
            // Only clear the row if it still points at this key. A row moved to another key stays.
            if (old.row != null && rows[old.row]?.second == old.key) rows.remove(old.row)
        }
        map[e.key] = e
        // Receipts have no row, so forget() never reaches them. Only take() or eviction does.
        e.row?.let { rows[it] = channel to e.key }
        return true
    }

    private fun remove(channel: C, key: String): Entry<T>? {
        val map = channels[channel] ?: return null
        val e = map.remove(key) ?: return null
        if (e.row != null && rows[e.row]?.second == key) rows.remove(e.row)
        // Empty channels are dropped, and count() reads a missing channel as 0.
        if (map.isEmpty()) channels.remove(channel)
        return e
    }

    companion object {
        /** Default cap on entries held per channel. */
        const val MAX = 1000
    }
}
