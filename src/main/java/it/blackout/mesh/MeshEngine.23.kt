package it.blackout.mesh

@Suppress("TooManyFunctions", "LargeClass") // the whole mesh lives in this one engine
class MeshEngine {

    /** An opened packet held until what it refers to is known. */
    private class Pending(
        val k: Keys,
        val o: GroupCrypto.Opened,
        val receipt: Message?,
        /** the targeted chat row. */
        val row: String? = null,
        /** row plus the reaction entry to merge once known. */
        val reaction: Pair<String, Reactions.Entry>? = null,
    )

    /** What an opened packet turned out to be. */
    private sealed class Seen {
        /**
         * fromHistory is false unless a caller sets it, so a message counts as live by default.
         */
        class Msg(val m: Message, val k: Keys, val o: GroupCrypto.Opened, val fromHistory: Boolean = false) : Seen()

        class Receipt(val r: Message, val k: Keys, val o: GroupCrypto.Opened, val name: String = "") : Seen()

        /** A relayed introduction of a peer. */
        class Intro(
            val k: Keys,
            val id: String,
            val pub: ByteArray,
            val key: java.security.PublicKey,
            val enc: ByteArray,
            val name: String,
            val ts: Long,
            val pq: ByteArray?,
        ) : Seen()

        /** A rekey announcement. */
        class NewKey(val k: Keys, val o: GroupCrypto.Opened, val r: Rekey, val packetId: String, val door: Door) : Seen()

        /** A packet that could not be trusted. */
        object Forged : Seen()
    }

    /** Everything read back from storage. */
    private class Loaded(
        val recent: List<Packet>,
        val seen: Set<String>,
        val messages: List<Message>,
        val receipts: List<Pair<String, Message>>,
        val index: Map<String, StoreCap.Entry>,
        val own: Set<String>,
        val ownReceipts: Set<String>,
        val receiptIds: Set<String>,
        val future: List<String>,
        val pending: List<Pending>,
        val sent: List<Pair<String, String>>,
        val marks: Map<String, String> = emptyMap(),
        val kept: Map<String, it.blackout.mesh.KeepLess.Held> = emptyMap(),
        val reacted: List<Triple<String, it.blackout.mesh.Reactions.Entry, String>> = emptyList(),
    )

    /** A message waiting on its media. */
    private class Waiting(val from: String, val text: String, val photo: ByteArray?, val voice: ByteArray? = null)

    /**
     * State here lives once per process, so every MeshEngine instance reads and changes the same
     * lists and maps.
     */
    companion object {
        private val messages = ArrayList<Message>()
        /**
         * Declared var so the whole index can be swapped for a new map, while messages and kept
         * are val and can only be changed in place.
         */
        private var index = HashMap<String, StoreCap.Entry>()
        private val kept = HashMap<String, it.blackout.mesh.KeepLess.Held>()
        private val receiptIds = RecentIds()

        private var name = ""
    }
}
