package it.blackout.mesh

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.os.Handler
import android.os.Looper

/**
 * The heart: holds your chat groups, listens on every enabled link at once,
 * delivers the right message to the right group, and keeps the encrypted
 * history on the phone.
 */
object MeshEngine {

    private val main = Handler(Looper.getMainLooper())
    private var app: Context? = null

    private var db: SQLiteDatabase? = null
    private val keyCache = HashMap<String, Keys>()
    private var publicKeys: Keys? = null
    @Volatile private var active: Keys? = null
    @Volatile private var others: List<Keys> = emptyList()
    @Volatile private var activeCode: String = ""

    // History kept in memory, with messageIds indexing it by id.
    private val messages = ArrayList<Message>()
    private val messageIds = HashSet<String>()
    // The indexes below are always read and changed under the `messages` lock.
    private val shownAs = HashMap<String, String>()
    private var deliveries = Deliveries()
    private var reactions = Reactions()
    private var index = HashMap<String, StoreCap.Entry>()
    private val kept = HashMap<String, KeepLess.Held>()

    // Lock for handedOff, the ids already handed to a transport.
    private val ids = Any()
    private var handedOff = RecentIds()
    private val pendingAcks = ArrayList<Triple<String, Keys, Journey.Note>>()

    @Volatile private var router: MeshRouter? = null
    @Volatile private var stopped = false

    @Volatile var quietOut: QuietOut? = null
    @Volatile var quietAhead: Long = 0

    // The transports. halt() drops them.
    private var sender: ((String, Packet) -> Unit)? = null
    private var lora: LoraLink? = null
    private var meshcore: MeshCoreLink? = null
    private var ble: BleLink? = null
    @Volatile private var wifi: WifiLink? = null
    // The live Nostr link.
    @Volatile private var nostr: NostrLink? = null
    @Volatile private var nearbyNodes: () -> Set<String> = { emptySet() }

    private var listener: (() -> Unit)? = null
    private var onIncoming: ((Message) -> Unit)? = null
    private var deviceId: String = ""
    private var startedAt = 0L

    /**
     * Stop everything: transports, subscriptions, listeners, router, and the
     * in-memory indexes. [closeStore] also closes the history database.
     */
    fun halt(closeStore: Boolean) {
        // Set first, so a changeQuiet still running stops saving before the database below is
        // closed and dropped.
        stopped = true
        // Drop pending UI callbacks before the Nostr/Tor teardown, so nothing can
        // try to update a torn-down UI.
        main.removeCallbacksAndMessages(null)
        pendingAcks.clear()
        runCatching { quietOut?.arm(emptyList()) }
        listener = null
        onIncoming = null
        // No transport from here on, and no live target to send to.
        sender = null
        router = null
        runCatching { nostr?.stop() }
        nostr = null
        runCatching { wifi?.stop() }
        wifi = null
        // Stop Tor so a torn-down service doesn't leave it running.
        app?.let { ctx -> runCatching { Tor.stop(ctx) } }
        // The close and the clears share the messages lock with every reader of these indexes.
        synchronized(messages) {
            if (closeStore) runCatching { db?.close() }
            db = null
            messages.clear()
            messageIds.clear()
            shownAs.clear()
            index.clear()
            kept.clear()
            deliveries = Deliveries()
            reactions = Reactions()
        }
        // keyCache has its own lock, separate from messages.
        synchronized(keyCache) { keyCache.clear() }
        active = null
        others = emptyList()
        publicKeys = null
        activeCode = ""
        lora = null
        meshcore = null
        ble = null
        nearbyNodes = { emptySet() }
    }

    /** Marks the engine as stopping, so [changeQuiet] saves nothing more. */
    fun stopping() {
        stopped = true
    }

    /** Every node we currently have a link to. */
    fun linkedNodes(): Set<String> =
        nearbyNodes() + (ble?.nodes() ?: emptySet()) + (wifi?.links?.nodes() ?: emptySet())

    /** The nearby nodes plus the Bluetooth ones, without Wi-Fi. */
    fun bluetoothNodes(): Set<String> =
        nearbyNodes() + (ble?.nodes() ?: emptySet())

    /** Has the local ack/receipt for your message [m] come back yet? (mark your own messages) */
    fun delivery(m: Message): Delivery? {
        if (m.sender != deviceId) return null
        // Read receipts are only looked up for non-public messages.
        if (!m.public) {
            val readers = synchronized(messages) { deliveries.readers(m.id) }
            if (readers.isNotEmpty()) return Delivery.Delivered(readers)
        }
        // handedOff is guarded by ids, not by the messages lock.
        val out = synchronized(ids) { handedOff.contains(m.id) }
        if (out) return Delivery.Sent
        // Messages stamped before startedAt get null instead of Waiting when they are not in
        // handedOff.
        return if (m.ts >= startedAt) Delivery.Waiting else null
    }

    /** Call the UI listener on the main thread. */
    fun notifyUi(): Boolean = main.post { listener?.invoke() }

    /** The current time, shifted by [quietAhead]. */
    fun quietNow(): Long = System.currentTimeMillis() + quietAhead

    /** Whether high-risk mode is on; off without a context. */
    private fun highRiskNow(): Boolean = app?.let { HighRisk.on(it) } ?: false

    /**
     * Read one group's quiet clocks back into memory.
     *
     * A store error is logged and leaves the book as it was.
     */
    private fun loadQuiet(k: Keys) {
        // Public groups keep no quiet clocks in the store.
        if (k.isPublic) return
        val lines = try {
            db?.rawQuery("SELECT data, box FROM q WHERE grp = ?", arrayOf(k.id))?.use { q ->
                if (q.moveToNext()) quietRow(k.id, q.getString(0), q.getBlob(1)) else null
            }
        } catch (e: SQLiteException) {
            DebugTools.log("store: can't read the clocks: $e"); null
        } ?: return
        val b = QuietBook.parse(lines)
        synchronized(k.quietBook) {
            // putAll merges into what is in memory; entries absent from the store are kept, not
            // cleared.
            k.quietBook.clocks.putAll(b.clocks); k.quietBook.checkIns.putAll(b.checkIns); k.quietBook.posted.putAll(b.posted)
        }
    }

    /**
     * Resolve the clock lines of one `q` row.
     *
     * Sealed data wins over the plaintext. A sealed row that doesn't open is
     * logged and yields null.
     */
    private fun quietRow(group: String, data: String?, box: ByteArray?): List<String>? {
        // A box always wins, even if data is also set. A box that doesn't open gives null and
        // never falls back to the plaintext.
        if (box != null) {
            // Sealed with the history key.
            val opened = getHistoryKey()?.let { QuietSeal.open(it, group, box) }
            if (opened == null) DebugTools.log("store: a group's clocks don't open")
            return opened
        }
        // Blank lines are dropped: "a\n\nb" gives [a, b], and "" gives an empty list.
        return data?.split('\n')?.filter { it.isNotEmpty() }
    }

    /**
     * Seal every clock set still stored in the clear.
     *
     * Runs only when the history key is readable; passing each set back through
     * [saveQuiet] writes it sealed.
     */
    internal fun sealPlainClocks() {
        val d = db ?: return
        val plain = ArrayList<Pair<String, String>>()
        try {
            d.rawQuery("SELECT grp, data FROM q WHERE box IS NULL AND data IS NOT NULL", null).use { q ->
                while (q.moveToNext()) plain.add(q.getString(0) to q.getString(1))
            }
        } catch (e: SQLiteException) { DebugTools.log("store: can't read the clocks: $e"); return }
        // Without the history key, saveQuiet would skip every set, so the plaintext rows stay
        // untouched and secure_delete is never turned on.
        if (plain.isEmpty() || getHistoryKey() == null) return
        // secure_delete while rewriting, so the replaced plaintext is overwritten on disk.
        runCatching { d.rawQuery("PRAGMA secure_delete = ON", null).use { it.moveToNext() } }
        for ((g, data) in plain) saveQuiet(g, data.split('\n').filter { it.isNotEmpty() })
        runCatching { d.rawQuery("PRAGMA secure_delete = OFF", null).use { it.moveToNext() } }
        DebugTools.log("store: ${plain.size} group(s) of clocks sealed")
    }

    /** Whether the store holds at least one sealed clock row. */
    private fun quietSealed(d: SQLiteDatabase): Boolean = try {
        // No sealed row and a read error both give false.
        d.rawQuery("SELECT 1 FROM q WHERE box IS NOT NULL LIMIT 1", null).use { it.moveToNext() }
    } catch (e: SQLiteException) { false }

    /**
     * Read every group's clocks. Rows that don't open are skipped; `null` when
     * the store can't be read.
     */
    private fun quietBooks(d: SQLiteDatabase): Map<String, QuietBook>? {
        val out = HashMap<String, QuietBook>()
        try {
            d.rawQuery("SELECT grp, data, box FROM q", null).use { q ->
                while (q.moveToNext()) {
                    val g = q.getString(0)
                    quietRow(g, q.getString(1), q.getBlob(2))?.let { out[g] = QuietBook.parse(it) }
                }
            }
        } catch (e: SQLiteException) { DebugTools.log("quiet: can't read the clocks: $e"); return null }
        return out
    }

    /** Read a private group's quiet book back under its own lock. */
    private fun quietOf(k: Keys): QuietBook =
        synchronized(k.quietBook) { k.quietBook.copy() }

    /**
     * Change a book and save it under the same lock. A change that returns false
     * saves nothing, and nothing is saved once the engine has stopped.
     */
    private inline fun changeQuiet(k: Keys, change: (QuietBook) -> Boolean): Boolean =
        synchronized(k.quietBook) {
            // The save runs under the book's lock, so two changes to one group can't write their
            // sets out of order.
            if (change(k.quietBook)) { if (!stopped) saveQuiet(k.id, k.quietBook.saved); true } else false
        }

    /**
     * Persist one group's clock set, sealed with the history key.
     *
     * An empty set deletes the row. Without the history key nothing is written,
     * rather than writing the clocks in the clear.
     */
    private fun saveQuiet(group: String, saved: List<String>) {
        try {
            // An empty set only deletes. With db null, nothing is written and no error is logged.
            if (saved.isEmpty()) { db?.delete("q", "grp = ?", arrayOf(group)); return }
            val historyKey = getHistoryKey()
            if (historyKey == null) { DebugTools.log("store: no key for the clocks, not saved"); return }
            db?.let { conn ->
                val row = ContentValues().apply {
                    put("grp", group)
                    // No data column is put: on a conflict REPLACE deletes the old row, so a
                    // plaintext copy doesn't survive next to the box.
                    put("box", QuietSeal.seal(historyKey, group, saved))
                }
                // REPLACE: a group's clock set changes over time.
                conn.insertWithOnConflict("q", null, row, SQLiteDatabase.CONFLICT_REPLACE)
            }
        } catch (e: SQLiteException) {
            DebugTools.log("store: can't save the clocks: $e")
        }
    }

}
