package it.blackout.mesh

/** Who read what: cares only about the messages we launched ourselves. */
class Deliveries {
    /** Messages sent, message to group. Only those, so we reject what isn't ours. */
    private val groups = HashMap<String, String>()
    /** Readers per message, sorted by time. One slot per person, keeping the earliest receipt. */
    private val byMessage = HashMap<String, MutableList<Reader>>()

    /** Who has read this message, in time order. */
    fun readers(messageId: String): List<Reader> = byMessage[messageId]?.toList().orEmpty()

    /**
     * A second call for the same message keeps the first group.
     */
    fun sent(group: String, messageId: String) { groups.putIfAbsent(messageId, group) }

    fun add(group: String, receipt: Message) {
        // One receipt message can confirm several messages.
        for (e in Receipt.entries(receipt.text)) {
            // Skips receipts for messages never passed to sent, or sent in another group.
            if (groups[e.id] != group) continue
            val readers = byMessage.getOrPut(e.id) { ArrayList() }
            val reader = Reader(receipt.sender, receipt.name, receipt.ts, e.note)
            val i = readers.indexOfFirst { it.id == receipt.sender }
            if (i < 0) readers += reader
            else if (receipt.ts < readers[i].ts) readers[i] = reader else continue
            // Reached only after a change, so the list stays in time order.
            readers.sortBy { it.ts }
        }
    }

    /** Forgets receipts for messages that no longer exist. */
    fun forget(ids: Collection<String>) {
        for (id in ids) {
            groups.remove(id)
            byMessage.remove(id)
        }
    }
}
