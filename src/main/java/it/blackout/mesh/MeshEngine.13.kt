package it.blackout.mesh

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException

object MeshEngine {

    private var app: Context? = null
    private var db: SQLiteDatabase? = null

    private val messages = ArrayList<Message>()
    private var index = HashMap<String, StoreCap.Entry>()
    private var indexBytes = 0L
    private var doorCount = 0
    private var doorBytes = 0L
    private val kept = HashMap<String, KeepLess.Held>()
    private val ids = Object()
    private lateinit var receiptIds: RecentIds
    private val mine = HashSet<String>()
    private val myReceipts = HashSet<String>()
    private lateinit var handedOff: RecentIds
    private val handedOffOver = HashMap<String, String>()
    @Volatile
    private var router: MeshRouter? = null
    private var sender: ((String, Packet) -> Unit)? = null
    private var lora: LoraLink? = null
    private var meshcore: MeshCoreLink? = null
    @Volatile
    private var wifi: WifiLink? = null
    @Volatile
    private var nostr: NostrLink? = null
    private lateinit var name: String

    private fun save(p: Packet, kind: StoreCap.Kind, at: Long = clock()): String {
        var k = p.id
        if (p.id in index) {
            // the id is taken: the packet goes under the name derived from its contents
            k = StoreCap.name(p, false)
            // the stored packet is this same one
            if (packetKey(p.id) == k) return p.id
            // already stored under the derived name
            if (k in index) return k
        }
        try {
            db?.insertWithOnConflict("p", null, ContentValues().apply {
                put("id", k); put("ts", p.ts); put("ttl", p.ttl); put("cipher", p.cipher); put("at", at)
            }, 4 /* IGNORE */)
        } catch (e: SQLiteException) {
            DebugTools.log("store: can't save a packet: $e")
            // On a failed insert the key is returned but nothing is added to the index or the byte
            // counts.
            return k
        }
        // The counted size is the cipher length plus a fixed 18 bytes, so a 100-byte cipher counts
        // as 118.
        val e = StoreCap.Entry(k, p.ts, 18 + p.cipher.size, kind)
        index[k] = e; indexBytes += e.size
        if (kind == StoreCap.Kind.DOOR) { doorCount++; doorBytes += e.size }
        return k
    }

    internal fun onRaised(p: Packet) {
        try {
            val d = db ?: return
            // the packet may be stored under its own id or under its router key: raise both
            d.execSQL("UPDATE p SET ttl = ? WHERE (id = ? OR id = ?) AND ts = ? AND ttl < ? AND cipher = ?",
                arrayOf<Any?>(p.ttl, p.id, MeshRouter.key(p), p.ts, p.ttl, p.cipher))
        } catch (e: SQLiteException) { DebugTools.log("store: can't raise a ttl: $e") }
    }

    internal fun route(peer: String, p: Packet) {
        val lr = peer == "lora" || peer == "meshcore"
        // a packet whose key is already among the receipts is not sent over the radio links
        if (lr && synchronized(ids) { receiptIds.contains(MeshRouter.key(p)) }) return
        // Only radio and Nostr peers look up a source. For the others `home` stays null, so `myid`
        // is false.
        val home = if (lr || NostrLink.owns(peer)) router?.source(p) else null
        // an empty source marks a packet of this node: it counts as own when it is ours or our receipt
        val myid = home == "" && synchronized(ids) { p.id in mine || p.id in myReceipts }
        when {
            WifiLinks.owns(peer) -> wifi?.links?.send(peer, p)
            NostrLink.owns(peer) -> {
                // Nostr sends return early and are never marked as handed off.
                nostr?.send(p, myid, home ?: "")
                return
            }
            peer == "lora" -> (lora ?: return).offer(p, myid)
            peer == "meshcore" -> (meshcore ?: return).offer(p, myid)
            else -> (sender ?: return).invoke(peer, p)
        }
        // a packet the radio cannot carry is not counted as handed off
        if (lr && !(if (peer == "lora") Meshtastic.fits(p) else MeshCore.fits(p))) return
        markHandedOff(p.id, Journey.Link.ofPeer(peer))
        // markHandedOff acts only on ids in mine, so an own receipt is stamped here instead. An id
        // in both is stamped once, since the second call finds `at` already set.
        if (synchronized(ids) { p.id in myReceipts }) handedOffNow(p.id)
    }

    /**
     * Records that one of this node's own packets has left it, with the link it left by,
     * and saves the record to the preferences.
     */
    private fun markHandedOff(id: String, via: Journey.Link? = null) {
        val write: Pair<List<String>, String>?
        synchronized(ids) {
            if (id in mine && handedOff.add(id)) {
                via?.let { l -> Journey.Left(l, System.currentTimeMillis()).saved?.let { handedOffOver[id] = it } }
                // drop the stamps of ids that are no longer in the recent list
                if (handedOffOver.size > handedOff.size) handedOffOver.keys.retainAll(handedOff.toList().toSet())
                write = handedOff.toList() to saveOver(handedOffOver)
            } else write = null
        }
        write ?: return
        // Called after the lock on ids is released, so this lock and the one on messages are never
        // held together here.
        handedOffNow(id)
        // The preferences are written from the snapshot taken under the lock.
        app?.getSharedPreferences("mesh", Context.MODE_PRIVATE)?.edit()
            ?.putString("handedOff", write.first.joinToString(","))
            ?.putString("handedOffOver", write.second)?.apply()
        notifyUi()
    }

    private fun saveOver(m: Map<String, String>) = m.entries.joinToString(",") { "${it.key}=${it.value}" }

    /**
     * The key ends at the first '=', and entries with an empty key or an unparsable stamp are
     * dropped: "a=b=c" gives key "a" and value "b=c".
     */
    private fun parseOver(s: String): Map<String, String> = s.split(',').mapNotNull { e ->
        val i = e.indexOf('='); if (i <= 0) null else e.substring(0, i) to e.substring(i + 1)
    }.filter { Journey.Left.parse(it.second) != null }.toMap()

    /**
     * Stamps a held packet that is still waiting with the hand-off time, in memory and in the store,
     * and marks its group due soon. A no-op where nothing is held.
     */
    private fun handedOffNow(id: String) = synchronized(messages) {
        val cur = kept[id] ?: return@synchronized
        // An `at` of -1 marks a packet still waiting. A packet already stamped keeps its first
        // hand-off time, and the SQL repeats the check so the row matches memory.
        if (cur.at != -1L) return@synchronized
        val at = clock()
        kept[id] = KeepLess.Held(at, cur.ts, cur.group)
        try {
            db?.execSQL("UPDATE p SET at = ? WHERE id = ? AND at = ?", arrayOf<Any>(at, id, -1L))
        } catch (e: SQLiteException) { DebugTools.log("store: can't note a hand-off: $e") }
        val g = groupsHeld().find { it.id == cur.group } ?: return@synchronized
        dueSoon(g)
    }

}
