package it.blackout.mesh

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import java.util.concurrent.Executors

object MeshEngine {

    // Store work runs on this single thread.
    private val io = Executors.newSingleThreadExecutor()
    private var app: Context? = null
    private var db: SQLiteDatabase? = null
    private val unchecked = KeyWait<Keys, Pending>()
    @Volatile private var allKeys = false

    private val messages = ArrayList<Message>()
    // Packet ids behind `messages`, kept in step with it.
    private val messageIds = HashSet<String>()
    private val shownAs = HashMap<String, String>()
    private var deliveries = Deliveries()
    private var reactions = Reactions()
    private var index = HashMap<String, StoreCap.Entry>()
    private var indexBytes = 0L
    private var doorCount = 0
    private var doorBytes = 0L
    // Stored packets that can be removed later, under Keeps less or a group timer.
    private val kept = HashMap<String, KeepLess.Held>()
    // Keys of packets removed for good, also kept in table g.
    private val gone = GoneList()
    @Volatile private var compacting = false
    private val ids = Any()
    @Volatile private var stopped = false
    private var name = ""

    // Picks the due packets of the groups with a timer: the first set is dropped,
    // the second still opens and is only carried.
    private fun timerNow(timers: Map<String, Long>, skip: Set<String>, now: Long): Pair<Set<String>, Set<String>> {
        if (timers.isEmpty()) return emptySet<String>() to emptySet()
        val due = timers.flatMap { (group, ms) ->
            Disappear.due(kept.filter { it.value.group == group && !skip.contains(it.key) }.mapValues { it.value.at }, ms, now)
        }
        if (due.isEmpty()) return emptySet<String>() to emptySet()

        // Both sets go on the gone list; a packet that can't be read or opened lands in the drop
        // set.
        val (carry, drop) = due.partition { Disappear.carries(stillOpens(it)) }
        putGone(due)
        return drop.toHashSet() to carry.toHashSet()
    }

    private fun stillOpens(id: String): Boolean {
        return try {
            db?.rawQuery(
                "SELECT ts, ttl, cipher FROM p WHERE id = ?",
                arrayOf(id)
            )?.use { c ->
                if (!c.moveToNext()) return@use false
                val pkt = MeshRouter.clamp(
                    Packet(StoreCap.packetId(id), c.getLong(0), c.getInt(1), c.getBlob(2))
                )
                see(pkt) != null
            } ?: false
        } catch (e: RuntimeException) {
            DebugTools.log("store: can't read a packet: $e"); false
        }
    }

    private fun forgetStored(drop: Collection<String>, packets: Boolean = true, listed: Set<String> = emptySet()) {
        if (drop.isEmpty()) return
        if (packets) delete(drop.toList()) else deleteCopies(drop.toList())
        for (id in drop) {
            // With packets false only the history copies go: the packet row stays, and its index
            // entry keeps its size but becomes UNREADABLE, so the size and door totals stay
            // unchanged.
            kept.remove(id); if (packets) {
                index.remove(id)?.let {
                    indexBytes -= it.size
                    if (it.kind == StoreCap.Kind.DOOR) { doorCount -= 1; doorBytes -= it.size }
                }
            }
            else index[id]?.let { index[id] = StoreCap.Entry(it.id, it.ts, it.size, StoreCap.Kind.UNREADABLE) }
        }
        // A Set is used as is; any other collection is copied once for the lookups below.
        val gone = drop as? Set<String> ?: drop.toHashSet()
        messages.removeAll { isGoneMessage(gone, it) }
        messageIds.removeAll(gone)
        shownAs.values.removeAll(gone)
        val waited = unchecked.forget(gone)
        deliveries.forget(gone)
        val spent = HashSet<Keys>()
        for (e in waited) {
            // Message keys are spent only for rows the caller listed; other waiting entries are
            // just dropped.
            if (e.row == null || e.row !in listed) continue
            val leaf = e.item.o.leaf ?: continue
            leaf.forget()
            spent.add(e.item.k)
        }
        // Each key set is saved once, however many of its leaves were forgotten.
        for (k in spent) saveMessageKeys(k)
        reactions.forget(gone)
        app?.let { Notifier.forget(it, gone) }
    }

    private fun keepLessNow(): Set<String> {
        val c = app ?: return emptySet()
        // Keeps less removes nothing unless HighRisk is on.
        if (!HighRisk.on(c)) return emptySet<String>()
        val due = KeepLess.due(kept, clock())
        if (due.isEmpty()) return emptySet<String>()
        putGone(due); return due.toHashSet()
    }

    /** Adds the due packets to the gone list and its table, then deletes the
     *  rows the list gives back. */
    private fun putGone(due: Collection<String>) {
        // Only ids with both a held entry and a packet key get a row; the rest are still returned
        // as due by the callers.
        val rows = due.mapNotNull {
            val h = kept[it]
            val key = packetKey(it)
            if (h != null && key != null) GoneList.Entry(key, h.ts, h.group) else null
        }
        // The gone list hands back the keys it trims; they are deleted from table g after the new
        // rows are written, so a row trimmed in the same call does not stay in the store.
        val drop = gone.add(rows)
        // On a failed write the in-memory gone list is already updated, and the error is only
        // logged.
        try {
            db?.let { d ->
                d.beginTransaction()
                try {
                    for (r in rows) d.insertWithOnConflict("g", null, ContentValues().apply {
                        put("key", r.key); put("ts", r.ts); put("grp", r.group)
                    }, SQLiteDatabase.CONFLICT_REPLACE)
                    d.setTransactionSuccessful()
                } finally { d.endTransaction() }
            }
        } catch (e: SQLiteException) { DebugTools.log("store: can't save the gone list: $e") }
        forgetGone(drop)
    }

    private fun forgetGone(keys: List<String>) {
        if (keys.isEmpty()) return
        try {
            // Chunks of 500 keep each statement within SQLite's limit on bound parameters.
            for (chunk in keys.chunked(500)) db?.delete(
                "g", "key IN (" + chunk.joinToString(",") { "?" } + ")", chunk.toTypedArray()
            )
        } catch (e: SQLiteException) { DebugTools.log("store: can't trim the gone list: $e") }
    }

    private fun loadGone() = synchronized(messages) {
        try {
            val fromStore = ArrayList<GoneList.Entry>().also { out ->
                db?.rawQuery("SELECT key,ts,grp FROM g", null)?.use { c ->
                    while (c.moveToNext()) out.add(GoneList.Entry(c.getString(0), c.getLong(1), c.getString(2)))
                }
            }
            // Same path as a runtime write: anything load trims comes out of the store too.
            forgetGone(gone.add(fromStore) + gone.expire(System.currentTimeMillis()))
        } catch (e: SQLiteException) { DebugTools.log("store: can't read the gone list: $e") }
    }

    fun keepLess() {
        io.execute {
            if (!allKeys || stopped) return@execute
            val all = synchronized(messages) {
                // listed is the whole removed set, so every waiting key for these rows is spent.
                keepLessNow().also { forgetStored(it, listed = it) }
            }
            if (all.isNotEmpty()) { DebugTools.log("keeps less: removed ${all.size} packets"); notifyUi() }
        }
    }

    /** Ids of the stored history copies that go with an expired epoch of their group. */
    private fun copiesOf(expired: Map<String, Pair<List<Keyring.Epoch>, List<Keyring.Epoch>>>): List<String> {
        if (expired.isEmpty()) return emptyList<String>()
        val d = db ?: return emptyList<String>()
        val hkey = getHistoryKey() ?: return emptyList<String>()
        val ids = ArrayList<String>()
        // Read errors end the scan quietly, so the list can be partial.
        runCatching {
        d.rawQuery("SELECT id,data FROM h", null).use { c ->
            while (c.moveToNext()) { val id = c.getString(0)
                // Records that don't open, or whose group has no expired epoch, are skipped.
                val rec = History.open(hkey, id, c.getBlob(1)) ?: continue
                val (gone, held) = expired[rec.group] ?: continue
                if (History.goesWith(rec, gone, held)) ids.add(id)
            }
        }
        }
        return ids
    }

    // Starts one compaction on the io thread once the store passes its size,
    // count or door limits.
    private fun compactIfFull() {
        if (compacting || !allKeys) return
        val full = synchronized(messages) {
            // 46137344 bytes is 44 MiB.
            indexBytes > 46137344L || index.size > 21000 || StoreCap.doorFull(doorCount, doorBytes)
        }
        // The flag is set before queueing, so later calls skip until it is cleared.
        if (full) { compacting = true; io.execute { compactNow(this) } }
    }

    private fun deleteCopies(ids: List<String>) {
        val d = db ?: return
        try {
            for (chunk in ids.chunked(500)) d.delete(
                "h", "id IN (" + chunk.joinToString(",") { "?" } + ")", chunk.toTypedArray()
            )
        } catch (e: SQLiteException) { DebugTools.log("store: can't delete copies: $e") }
    }

    /** Deletes the packets and their history copies in one transaction. */
    private fun delete(ids: List<String>) {
        val d = db ?: return
        // Rows in p and h are deleted together or not at all; an exception rolls back and is
        // thrown on to the caller.
        d.beginTransaction()
        try {
            for (chunk in ids.chunked(500)) {
                d.delete("p", "id IN (" + chunk.joinToString(",") { "?" } + ")", chunk.toTypedArray())
                d.delete("h", "id IN (" + chunk.joinToString(",") { "?" } + ")", chunk.toTypedArray())
            }
            d.setTransactionSuccessful()
        } finally { d.endTransaction() }
    }
}
