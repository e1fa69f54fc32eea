package it.blackout.mesh

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.security.SecureRandom

object MeshEngine {
    private val main = Handler(Looper.getMainLooper())
    private var app: Context? = null
    private var db: SQLiteDatabase? = null
    private val rnd = SecureRandom()

    /** The public mesh's keys. */
    private var publicKeys: Keys? = null
    /** The room you are sitting in, if any. */
    @Volatile private var active: Keys? = null
    /** Every other room you hold keys for. */
    @Volatile private var others: List<Keys> = emptyList()

    private val messages = ArrayList<Message>()
    private val kept = HashMap<String, KeepLess.Held>()
    private val ids = Any()
    private val receiptIds = RecentIds()
    private val myReceipts = HashSet<String>()
    private val pendingAcks = ArrayList<Triple<String, Keys, Journey.Note?>>()

    private fun keysOf(code: String): Keys? =
        active?.takeIf { it.code == code } ?: others.find { it.code == code }

    /**
     * Find the room whose mailbox this packet sits in and open it with that room's keys:
     * null when no room opens it, Seen.Forged when it opens but does not check out.
     */
    private fun see(p: Packet, with: List<Keys> = listOfNotNull(active, publicKeys) + others): Seen? {
        // The first key set that holds this packet's mailbox decides the result, so the active
        // room wins over the public mesh, and both win over the other rooms.
        val box = Packet.mailbox(p.id)
        for (k in with) {
            for (e in k.ring.all()) if (e.group.mailbox == box) {
                e.open(p)?.let { return message(k, it) }
                e.openReceipt(p)?.let {
                    // A receipt that opens but whose sender cannot be shown is treated as forged
                    // rather than unknown, so the search stops here.
                    val mine = asMine(it.message, k.me)
                    return if (mine != null) Seen.Receipt(mine, k, it) else Seen.Forged
                }
            }
            if (k.isPublic && k.door.crypto.mailbox == box) k.door.crypto.openSigned(p)?.let {
                return message(k, it) }
            if (k.intros.mailbox == box) k.intros.openSigned(p)?.let {
                return introduction(k, it) ?: Seen.Forged }
            // Public rooms carry no rekeys, so their doors are never searched for one.
            if (k.isPublic) continue
            // Old doors are still searched, so a rekey sealed under a door this room has since
            // replaced still opens.
            for (d in listOf(k.door) + k.oldDoors)
                if (d.rekeys.mailbox == box) d.rekeys.openSigned(p)?.let { o ->
                    val raw = o.extra ?: return Seen.Forged
                    val u = Rekey.decode(raw) ?: return Seen.Forged
                    return Seen.NewKey(k, o, u, p.id, d)
                }
        }
        return null
    }

    /** An opened message as seen in room k: public ones filtered, private ones tagged with the room's code. */
    private fun message(k: Keys, o: GroupCrypto.Opened): Seen {
        val m = asMine(o.message, k.me) ?: return Seen.Forged
        val flattened = m.copy(about = About.Target.of(o))
        // Private messages carry the room's code and skip the word filter, which only public ones
        // pass through.
        if (!k.isPublic) return Seen.Msg(flattened.copy(group = k.code), k, o)
        return Seen.Msg(filtered(flattened.onPublic(o.said)), k, o)
    }

    private fun reaction(m: Message, k: Keys, name: String): Reactions.Entry? {
        val r = m.about as? About.Reaction ?: return null
        val t = r.target ?: return null
        return Reactions.Entry(k.id, t.key, m.sender, m.text, m.ts, StoreCap.packetId(name))
    }

    /** The per-device history key, kept in the vault. */
    @Volatile private var historyKeyHeld: ByteArray? = null
    private val historyLock = Any()
    private fun getHistoryKey(): ByteArray? {
        return historyKeyHeld ?: synchronized(historyLock) {
            // A second check inside the lock means that when two threads race, only one of them
            // mints and stores a key.
            historyKeyHeld ?: app?.let { a ->
                // Mint a key only when the vault holds no history entry at all; a stored entry
                // that cannot be read yields null instead of being replaced.
                val k = Vault.get(a, "history") ?: run {
                    if (a.getSharedPreferences("vault", 0).contains("history")) return@run null
                    ByteArray(32).also { rnd.nextBytes(it); Vault.put(a, "history", it) }
                }
                k?.also { historyKeyHeld = it }
            }
        }
    }

    /** Stores an opened message sealed under the history key, so it can be reopened later. */
    private fun remember(id: String, k: Keys, o: GroupCrypto.Opened) {
        // Only messages opened with a leaf can be stored, because the leaf's epoch, index and
        // counter are sealed with them.
        val leaf = o.leaf ?: return
        val historyKey = getHistoryKey() ?: return
        val sealed = History.seal(historyKey, id, k.id, leaf.epoch.id, o, leaf.index, leaf.counter) ?: return
        // Storing again under an existing id keeps the first copy, and database errors are
        // swallowed.
        runCatching { db?.insertWithOnConflict("h",
            null, ContentValues().apply { put("id", id); put("data", sealed) },
            android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE) }
    }

    /** Reopens a message stored by [remember], if its room and epoch are still held. */
    private fun fromHistory(id: String, blob: ByteArray): Seen.Msg? {
        val historyKey = getHistoryKey() ?: return null
        val s = History.open(historyKey, id, blob) ?: return null
        // The public keys are not searched, so a stored public message never reopens.
        val k = ((listOfNotNull(active) + others)).find { it.id == s.group } ?: return null
        // The epoch is matched by id first, then by hash.
        val epoch = k.ring.all().find { it.id == s.epoch } ?: k.ring.all().find { it.hash == s.epoch } ?: return null
        s.opened.leaf = Leaf(epoch, s.index, s.counter)
        s.opened.opener = epoch
        val m = asMine(s.opened.message, k.me) ?: return null
        return Seen.Msg(m.copy(group = k.code,
            about = About.Target.of(s.opened)), k, s.opened, true)
    }

    /** Wraps a sealed payload in a packet, its timestamp hidden under the group's crypto. */
    private fun packet(crypto: GroupCrypto, id: String, ts: Long, cipher: ByteArray) =
        Packet(id, crypto.hideTime(ts, cipher), 16, cipher)

    /**
     * A contact's introduction. Its extra holds a tag byte, a 33-byte compressed key and a
     * 65-byte uncompressed key, followed by a post-quantum key when tagged 3; untagged
     * introductions (tag 2) are only taken on the public mesh.
     */
    private fun introduction(k: Keys, o: GroupCrypto.Opened): Seen.Intro? {
        val e = o.extra ?: return null
        // The sizes are 1 + 33 + 65 = 99 bytes, and 1283 adds a 1184-byte post-quantum key.
        val withPq = e.size == 1283 && e[0] == 3.toByte()
        if (!withPq && (!k.isPublic || e.size != 99 || e[0] != 2.toByte())) return null
        // The post-quantum key only counts as valid if encapsulating to it succeeds.
        if (withPq && MlKem.encapsulate(e.copyOfRange(99, e.size)) == null) return null
        val pub = e.copyOfRange(1, 34)
        val enc = e.copyOfRange(34, 99)
        val id = o.message.sender
        // The sender id must derive from the compressed key, and the name may be at most 200 UTF-8
        // bytes.
        if (P256.memberId(pub) == id && P256.fromUncompressed(enc) != null &&
            o.message.name.toByteArray(Charsets.UTF_8).size <= 200) {
            val key = P256.decompress(pub) ?: return null
            return if (P256.verify(key, o.digest, o.signature))
                Seen.Intro(k, id, pub, key, enc, o.message.name, o.message.ts,
                    if (withPq) e.copyOfRange(99, e.size) else null)
            else null
        }
        return null
    }

    /** The message with its sender as shown to us, or null when the sender cannot be shown. */
    private fun asMine(m: Message, me: String): Message? =
        Senders.shown(m.sender, me, deviceId)?.let { if (it == m.sender) m else m.copy(sender = it) }

    /** Others' names and texts on the public mesh go through the word filter. */
    private fun filtered(m: Message): Message =
        if (m.sender == deviceId) m
        else m.copy(name = WordFilter.clean(m.name), text = WordFilter.clean(m.text))

    private var firstAck = 0L
    private var lastAck = 0L

    @Volatile private var router: MeshRouter? = null
    @Volatile private var stopped = false
    private var deviceId = ""
    private var name = ""

    /** Queues a receipt; the first one of a batch starts the timer. */
    private fun ack(id: String, key: Keys, note: Journey.Note? = null) {
        val now = SystemClock.uptimeMillis()
        if (pendingAcks.isEmpty()) {
            firstAck = now
            main.postDelayed(::ackTimer, 2000L)
        }
        lastAck = now
        pendingAcks.add(Triple(id, key, note))
    }

    /** Sends the batch after a random delay once it is due, else checks again later. */
    private fun ackTimer() {
        if (pendingAcks.isEmpty()) return
        val now = SystemClock.uptimeMillis()
        if (ReceiptBatch.due(firstAck, lastAck, now)) {
            // Waits a random 0 to 19999 ms, and receipts queued meanwhile join this batch.
            main.postDelayed(::flushAcks, rnd.nextInt(20000).toLong())
        } else {
            // Re-checks at whichever comes first, 2 s after the last receipt or 10 s after the
            // first, and never sooner than 10 ms. For example, first=0, last=5000 and now=6000
            // gives a wait of 1000 ms.
            main.postDelayed(::ackTimer, maxOf(10L, minOf(lastAck + 2000L, firstAck + 10000L) - now))
        }
    }

    /** Seals the pending receipts per room, keeps them and publishes them. */
    private fun flushAcks() {
        // Once stopped, the queued receipts stay unsent.
        if (stopped) return
        val r = router ?: return
        // Clearing the queue lets the next ack() start a fresh timer.
        val batch = pendingAcks.toList()
        pendingAcks.clear()
        val highRisk = app?.let { HighRisk.on(it) } ?: false
        // Receipts are grouped per room, and each group may need several packets.
        for ((k, entries) in batch.groupBy({ it.second }, { Receipt.Entry(it.first, it.third) })) {
            for (b in Receipt.batchesOf(entries)) {
                val rc = k.receipts
                val id = Packet.newId(rc.mailbox)
                val ts = System.currentTimeMillis()
                val p = packet(rc, id, ts,
                    rc.seal(id, ts, k.me, name, Receipt.text(b, highRisk)) { k.sign(it) })
                val key = MeshRouter.key(p)
                synchronized(ids) {
                    receiptIds.add(key)
                    myReceipts.add(id)
                }
                synchronized(messages) {
                    val at = clock()
                    kept[save(p, StoreCap.Kind.GROUP, at)] = KeepLess.Held(at, p.ts, k.id)
                }
                r.publish(p)
            }
        }
    }

    fun send(
        text: String,
        flag: Boolean = false,
        photo: ByteArray? = null,
        group: String? = null,
        replyTo: Message? = null,
        voice: ByteArray? = null,
    ): Boolean = post(false, name, text, flag, photo, group, replyTo, voice)

    fun sendFromBoard(who: String, text: String) {
        // Board posts are always flagged, and the sender's name is marked as coming from the
        // board.
        post(true, "$who (Wi-Fi board)", text, true)
    }
}
