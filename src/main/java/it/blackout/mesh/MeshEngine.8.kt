package it.blackout.mesh

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.security.PublicKey
import java.security.SecureRandom

object MeshEngine {

    private var db: SQLiteDatabase? = null

    // Packets that wait for a member's key before they can be checked.
    private val unchecked = KeyWait<Keys, Pending>()

    private val rnd = SecureRandom()

    private val messages = ArrayList<Message>()

    private val messageIds = HashSet<String>()

    private val shownAs = HashMap<String, String>()

    private lateinit var deliveries: Deliveries

    private lateinit var reactions: Reactions

    private lateinit var index: HashMap<String, StoreCap.Entry>

    // Monitor for myReceipts.
    private val ids = Any()
    private val myReceipts = HashSet<String>()

    @Volatile
    private var router: MeshRouter? = null
    @Volatile
    private var stopped = false
    @Volatile
    private var nostr: NostrLink? = null

    private lateinit var name: String

    // Groups this phone is leaving, by group id.
    private val told = HashMap<String, String>()

    /**
     * Mints a new epoch key, seals it to every member and publishes the
     * packets carrying it.
     * Returns false if nothing was made.
     */
    private fun makeRekey(k: Keys, add: List<String>, answers: String?, admins: List<String>? = null, remove: String? = null, timer: Int? = null): Boolean {
        if (stopped) return false
        // A phone that is leaving the group never mints a key, so it cannot start a new epoch on
        // its way out.
        if (synchronized(told) { told.containsKey(k.id) }) {
            DebugTools.log("rekey: this phone is leaving the group, no key made")
            return false
        }
        val r = router ?: return false
        val cur = k.ring.currentOrNull() ?: return false
        val timed = timer ?: k.ring.timer().seconds
        // Everyone there now, this phone and the added members, without the one removed.
        val g = (cur.members + k.me + add).distinct().filter { it != remove }
        if (g.size > 100) {
            DebugTools.log("rekey: the group is full")
            return false
        }
        val door = k.door
        // A removal also moves the group to a fresh invite code.
        val ep = if (remove != null) Invite.newCode() else null
        val now = System.currentTimeMillis()
        val key = ByteArray(32).also { rnd.nextBytes(it) }
        val plain = Rekey.box(key, ep)
        // Admins who are still members; an admin also keeps the rival admins.
        val ra = ((admins ?: cur.admins) + (if (cur.admins.contains(k.me)) k.ring.rivalAdmins() else emptyList()))
            .distinct().filter { it in g }
        var rk: Rekey? = null
        val setTimer = timer != null
        val packets = Rekey.split(g).map { some ->
            val id = Packet.newId(door.rekeys.mailbox)
            val seal = ArrayList<Pair<String, ByteArray>>()
            for (m in some) {
                // Each member gets the secret sealed to their own classical and PQ keys.
                val kn = if (m == k.me) null else synchronized(k.known) { k.known[m] }
                val enc = (if (m == k.me) k.encPub else kn?.enc)?.let { P256.fromUncompressed(it) }
                val pq = if (m == k.me) k.encs.currentPq() else kn?.pq
                val sealed = if (enc != null && pq != null)
                    // The associated data is built from this packet's id and the member, so each
                    // seal is made for one packet and one recipient.
                    Hybrid.seal(plain, enc, pq, Rekey.info(door.id), Rekey.aad(id, m)) else null
                if (sealed == null) {
                    DebugTools.log("rekey: no encryption key for a member yet")
                    // map is inline, so this returns from makeRekey. One member without keys stops
                    // the whole rekey before the ring changes or anything is published.
                    return false
                }
                seal.add(m to sealed)
            }
            val next = cur.number + 1
            // When a member is removed, the removed id takes this field instead of answers.
            val built = Rekey(next, now, k.pub, ra, remove ?: answers, seal, remove != null, roster = g)
            rk = built
            val field = timed?.let { GroupTimer.field(it) }
            door.rekeys.packet(id, now, door.rekeys.seal(id, now, k.me, name, "", rekey = built.encode(), pad = Pad.FULL, timerField = field) { packRekey(k, it) })
        }
        // Every packet carries the same epoch, so the last one built stands for all. If split
        // gives no packets, nothing is made.
        val built0 = rk ?: return false
        val next = built0.epoch
        // The new epoch is added and saved before any packet is published.
        k.ring.add(Keyring.Epoch.fresh(next, now, key, g, ra, ep, if (remove != null) door.code else null, removed = remove, minter = k.me, stamp = k.ring.standing(built0, k.me), timerField = timed, timerSet = setTimer, carriedTimer = k.ring.timer().seconds, asserted = timed != null && k.ring.setsTimer(built0, k.me)))
        if (ep != null) moveDoor(k)
        saveRing(k)
        timerMayHaveChanged(k)
        for (p in packets) {
            // Each id is recorded in myReceipts before its packet is published.
            synchronized(ids) { myReceipts.add(p.id) }
            synchronized(messages) { save(p, StoreCap.Kind.GROUP) }
            r.publish(p)
        }
        if (ep != null) introIfDue(k)
        sweepLeaving(k)
        nostr?.resubscribe()
        DebugTools.log("epoch ${next} made: ${g.size} member(s) in ${packets.size} packet(s)" + (if (answers != null) ", answering a join" else "") + (if (remove != null) ", removing a member" else ""))
        notifyUi()
        return true
    }

    /**
     * Records a member's keys. A different signing key under a known id is
     * ignored. Returns true if the member was not known before.
     */
    private fun learn(k: Keys, id: String, pub: ByteArray, key: PublicKey, enc: ByteArray?, who: String, encAt: Long, pq: ByteArray?): Boolean {
        val members = k.members.toSet()
        val changed = synchronized(k.known) {
            val prev = k.known[id]
            // This counts as a change only when a signing key was already stored and differs from
            // this one.
            prev != null && prev.pub != null && !prev.pub.contentEquals(pub)
        }
        if (changed) {
            DebugTools.log("another key under a known member id: ignored")
            return false
        }
        if (!k.isPublic && id != k.me && synchronized(k.known) { !k.known.containsKey(id) }
            && !Joining.keeps(id, asking(k), k.ring.everyone(), k.me)) return false
        val file: Boolean
        val known: Known
        val moved: Boolean
        synchronized(k.known) {
            val had = k.known[id]
            // The encryption keys are replaced only by newer ones, and pq moves together with enc.
            val take = enc != null && EncSchedule.isNewer(had?.encAt ?: 0L, encAt)
            // An empty name keeps the one already known.
            known = Known(pub, key, if (take) enc else had?.enc,
                who.ifEmpty { had?.name ?: "" }, if (take) encAt else had?.encAt ?: 0L,
                if (take) pq else had?.pq)
            k.known[id] = known
            file = had == null
            moved = had == null || take || had.pub?.contentEquals(pub) != true
            // The entry dropped is the first in map order that is neither this id nor a member. If
            // every entry is a member, nothing is dropped and the map can grow past 500.
            if (k.known.size > 500) {
                val drop = k.known.keys.firstOrNull { it != id && it !in members }
                if (drop != null) k.known.remove(drop)
            }
        }
        // Stored only when something changed.
        if (moved) db?.let { db ->
            val row = android.content.ContentValues().apply {
                put("grp", k.id); put("id", id); put("pub", pub)
                known.enc?.let { put("enc", it) }; put("encAt", known.encAt)
                known.pq?.let { put("pq", it) }; put("seen", System.currentTimeMillis()) }
            db.insertWithOnConflict("k", null, row, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE)
            // Pruning runs only when a new id has been filed.
            if (file) {
                // Keeps the members and the 500 most recently seen keys.
                val a = members.joinToString(",", transform = { "?" }).ifEmpty { "''" }
                // The arguments follow the placeholders in order: grp, then the members, then grp
                // again for the subquery.
                db.execSQL("DELETE FROM k WHERE grp = ? AND id NOT IN ($a) AND id NOT IN (SELECT id FROM k WHERE grp = ? ORDER BY seen DESC LIMIT 500)", (listOf(k.id) + members + k.id).toTypedArray())
            }
        }
        return file
    }

    /**
     * Rechecks the packets that waited for a member's key, now that it is known.
     */
    private fun resolve(k: Keys, id: String) {
        if (id != k.me && synchronized(k.known) { !k.known.containsKey(id) }) return
        // take removes the waiting entries, so each packet is rechecked only once.
        val waiting = unchecked.take(k, id)
        if (waiting.isEmpty()) return
        for (e in waiting) {
            val w = e.item
            val verified = check(k, w.o, true) == true
            val receipt = w.receipt
            if (receipt != null) {
                // An unverified receipt is dropped without being counted.
                if (verified) { deliveries.add(k.id, receipt); quietReceipt(w.k, receipt) }
                continue
            }
            if (w.o.message.notice == Notice.Leave) {
                if (verified) w.o.leaf?.forget()
                if (verified) saveMessageKeys(w.k)
                if (verified) tookNote(w.k, w.o, checked = true)
                continue
            }
            val reaction = w.reaction
            if (reaction != null) {
                val (grp, entry) = reaction
                if (verified) {
                    w.o.leaf?.forget()
                    saveMessageKeys(w.k)
                    // The reaction is kept only if its group message is still indexed.
                    if (entry != null && index.containsKey(grp)) reactions.add(grp, entry)
                }
                continue
            }
            if (verified) quietSaw(w.k, w.o, checked = true)
            // A message already shown unverified is either confirmed or marked unreadable.
            val row = e.row
            if (row != null) {
                val i = messages.indexOfFirst { it.id == row }
                // Only rows still unverified are touched. A failed check removes the message and
                // marks its index entry UNREADABLE, keeping its id, time and size.
                if (i >= 0 && !messages[i].verified) {
                    if (verified) {
                        messages[i] = messages[i].copy(verified = true)
                        w.o.leaf?.forget()
                        saveMessageKeys(w.k)
                    }
                    else { messages.removeAt(i); messageIds.remove(row); shownAs.remove(w.o.mark); index[row]?.let { index[it.id] = StoreCap.Entry(it.id, it.ts, it.size, StoreCap.Kind.UNREADABLE) } }
                }
            }
        }
        DebugTools.log("a member's key: checked ${waiting.size} waiting packet(s)")
    }

}
