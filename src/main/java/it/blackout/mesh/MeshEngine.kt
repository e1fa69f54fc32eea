package it.blackout.mesh

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.PublicKey
import java.security.SecureRandom
import java.time.Instant
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayList
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * The heart: holds your chat groups, listens on every enabled link at once,
 * delivers the right message to the right group, and keeps the encrypted
 * history on the phone.
 *
 * The mesh engine: holds each group's keys, the stored packets and messages, and the
 * transports that carry them.
 */
@Suppress("TooManyFunctions", "LargeClass") // the whole mesh lives in this one engine
object MeshEngine {

    const val MAX_TTL = 16
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604800000.
     */
    private const val WEEK = 604800000L
    private const val MAX_PUBLIC = 2000
    private const val HANDED_OFF_MAX = 2000

    private val main = Handler(Looper.getMainLooper())
    // A single background thread, so disk and key work never overlap.
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    @SuppressLint("StaticFieldLeak")
    private var app: Context? = null

    // One database for everything this engine remembers; null until start opens it.
    private var db: SQLiteDatabase? = null

    // Packets that wait for a member's key before they can be checked.
    private val unchecked = KeyWait<Keys, Pending>()

    /* Posts to groups that are not joined yet, parked by group id. */
    private val waiting = java.util.HashMap<String, MutableList<Waiting>>()

    private const val ACK_SPREAD_MS = 20000

    private const val MAX_NAME_BYTES = 200

    private const val MAX_KNOWN = 500

    /**
     * 72 hours in milliseconds, 259200000.
     */
    private const val INTRO_EVERY = 72L * 60 * 60 * 1000

    private val rnd = SecureRandom()
    // Set while a rescan after a new epoch is queued, so bursts queue only one.
    private val rescanQueued = AtomicBoolean()

    /** Each group's keys, opened and kept. */
    private val keyCache = HashMap<String, Keys>()

    /** The public mesh's keys. */
    private var publicKeys: Keys? = null

    /** The keys of the group opened at start. */
    @Volatile
    private var active: Keys? = null

    /** Every other room you hold keys for. */
    @Volatile
    private var others: List<Keys> = emptyList()

    @Volatile
    private var allKeys = false

    /** The group code given to start. */
    @Volatile
    private var activeCode = ""

    /** The id devices hear each other by; random, so it betrays nobody's identity. */
    val linkId: String = ByteArray(6).also { SecureRandom().nextBytes(it) }
        .joinToString("") { "%02x".format(it) }

    /** The messages shown, with their ids. */
    private val messages = ArrayList<Message>()
    // Packet ids behind `messages`, kept in step with it.
    private val messageIds = HashSet<String>()
  // mark -> the id shown for it.
    private val shownAs = HashMap<String, String>()
    private var deliveries = Deliveries()
    /* Reactions, guarded by [messages]. */
    private var reactions = Reactions()

    /**
     * Declared var so the whole index can be swapped for a new map, while messages and kept
     * are val and can only be changed in place.
     */
    private var index: HashMap<String, StoreCap.Entry> =
        HashMap()
    private var indexBytes = 0L

    private var doorCount = 0
    private var doorBytes = 0L
    // Stored packets that can be removed later, under Keeps less or a group timer.
    private val kept = HashMap<String, KeepLess.Held>()

    // Keys of packets removed for good, also kept in table g.
    private val gone = GoneList()

    private val joinAlertAt = HashMap<String, Long>()

    @Volatile
    private var compacting = false

    // Lock for the handed-off ids and where they went.
    private val ids = Any()
    private val receiptIds = RecentIds(20000)

    /* Ids of the packets this device posted, guarded by [ids]. */
    private val mine = HashSet<String>()

    /* Ids of the reactions this device sent, guarded by [ids]. */
    private val myReceipts = HashSet<String>()

    // Restored from preferences on start.
    private var handedOff = RecentIds(HANDED_OFF_MAX)
    private val handedOffOver = HashMap<String, String>()

    @Volatile
    private var fromRelays = FromRelays()

    private var firstAck = 0L
    private var lastAck = 0L

    @Volatile
    var router: MeshRouter? = null
        private set

    /** Once set, nothing more is posted (see [post]). */
    @Volatile
    var stopped = false
        private set

    // The transports. halt() drops them.
    var sender: ((String, Packet) -> Unit)? = null
    var lora: LoraLink? = null
        private set
    var meshcore: MeshCoreLink? = null
        private set
    internal var ble: BleLink? = null
        private set


    /** The local network transport, set while its toggle is on. */
    @Volatile
    var wifi: WifiLink? = null
        private set

    /** The internet transport, set while the internet toggle is on. */
    @Volatile
    var nostr: NostrLink? = null
        private set

    @Volatile
    var nearbyNodes: () -> Set<String> = { emptySet() }

    var listener: (() -> Unit)? = null

    var onIncoming: ((Message) -> Unit)? = null

    /** This device's own random id, persisted by the engine; set during start. */
    var deviceId: String = ""
        private set

    /** The user's chosen name, set by start. */
    var name: String = ""
        private set

    var transportStatus: String = "Starting…"

    /** Why the store cannot be opened, or null when it can. */
    @Volatile
    var storeProblem: String? = null
        internal set

    /** When start last ran. */
    private var startedAt = 0L

    /**
     * One day in milliseconds, 86400000.
     */
    const val NEW_KEY_AFTER_MS = 24L * 60 * 60 * 1000

    @Volatile
    private var dueAt = 0L
    private val dueLock = Any()

    // Whether [resendHelpOnce] has already run in this process.
    @Volatile
    private var helpLookedAt = false

    private const val OVER_PREF = "handedOffOver"

    /** The per-device history key, kept in the vault. */
    @Volatile
    internal var historyKeyHeld: ByteArray? = null
    private val historyLock = Any()

    const val BOARD = "board"

    // Groups this phone is leaving, by group id.
    private val told = java.util.HashMap<String, String>()
    @Volatile
    private var quietOut: QuietOut? = null
    @Volatile
    private var quietAhead = 0L
    private val quietQueued = AtomicBoolean()
    // Code of the group currently being left, if any.
    @Volatile
    private var leaving: String? = null

    private val leftCold = java.util.HashSet<String>()

    @Synchronized
    fun start(c: Context, name: String, code: String) {
        // Once stopped, the engine never starts again; a second call while running is ignored.
        if (router != null || stopped) return
        if (leftColdBlocks(c, code)) return
        app = c.applicationContext
        quietOut = QuietBanner()
        val prefs = c.getSharedPreferences("mesh", 0)
        // Read before the id is written below, so this is true only when an id survives from an
        // earlier run.
        val upgrade = prefs.contains("device")
        // A random UUID cut to 12 characters: eight hex digits, a hyphen and three more, as in
        // "3f2a9c1e-7b4d".
        deviceId = prefs.getString("device", null) ?: UUID.randomUUID().toString().take(12).also {
            prefs.edit().putString("device", it).apply()
        }
        this.name = name
        startedAt = System.currentTimeMillis()
        synchronized(ids) {
            handedOff = RecentIds(
                HANDED_OFF_MAX,
                prefs.getString("handedOff", "")!!.split(',').filter { it.isNotEmpty() }
            )
            handedOffOver.clear()
            handedOffOver.putAll(parseOver(prefs.getString(OVER_PREF, "") ?: ""))
        }
        if (db == null) {
            db = try {
                Db(c.applicationContext).writableDatabase
            } catch (e: SQLiteException) {
                DebugTools.log("store: can't open: $e")
                storeProblem = StoreTooNew.words(e)
                notifyUi()
                return
            }
        }
        // Cleared only after the store opened.
        storeProblem = null
        loadGone()
        sealPlainClocks()
        // One-time migration: groups saved before count as founded, and old intro times are dropped.
        if (!prefs.getBoolean("v06", false)) {
            val saved = if (upgrade) {
                (listOfNotNull(Groups.current(c)) + Groups.others(c)).map { it.code }.toSet()
            } else {
                emptySet()
            }
            Groups.setFounded(c, Groups.founded(c) + saved)
            // The block is Kotlin's scope apply on the same editor, so the flag and the key
            // removals are written together by the final apply().
            prefs.edit().putBoolean("v06", true).apply {
                prefs.all.keys.filter { it.startsWith("introAt.") }.forEach(::remove)
            }.apply()
        }
        publicKeys = keys("blackout-public")
        val k = keys(code)
        activeCode = code
        active = k
        val loaded = scan()
        synchronized(messages) { apply(loaded) }
        val relayed = FromRelays(prefs.getString("fromRelays", "") ?: "").also { fromRelays = it }
        // stop may have run during the scan; no router is built then.
        if (stopped) return
        val router = MeshRouter(
            ::route,
            ::onDeliver,
            minCipher = MeshRouter.MIN_SEALED,
            raised = ::onRaised,
        ).also {
            // Seeds the router with what was already stored and seen, so old packets are not
            // forwarded or taken as new again.
            it.restore(loaded.recent, loaded.seen) { key -> if (relayed.contains(key)) NostrLink.PEER else "" }
        }
        this.router = router
        if (prefs.getBoolean("wifiNetwork", true)) setWifi(true)
        if (prefs.getBoolean("internet", true)) setInternet(true)
        notifyUi()
        // Runs on the single background thread, after the router is set.
        io.execute { savedGroupsChanged(code) }
        hourly()
    }

    // Runs the periodic upkeep once an hour.
    private fun hourly() {
        // Each run posts the next one, so the hour restarts after every pass; the work itself goes
        // to the background thread.
        main.postDelayed({
            io.execute {
                weeklyCheck()
                compact()
                quietPassNow()
            }
            hourly()
        }, 3600000L)
    }

    fun cleanUp() {
        fun compact() {
            this.compact()
        }
        io.execute { compact() }
    }

    fun weeklyCheck() {
        // Does nothing once stopped.
        if (stopped) return
        (listOfNotNull(active) + others).forEach {
            rekeyIfDue(it)
            finishRemovals(it)
            finishLeaves(it)
            answerLeftOut(it)
        }
    }

    private fun rekeyIfDue(k: Keys) {
        val cur = k.ring.currentOrNull() ?: return
        val now = clock()
        // Public and removed groups are never rekeyed.
        if (!k.isPublic && !k.removed && Keyring.weeklyDue(cur.since, now, k.weeklyDelay)) {
            val away = Keyring.overdue(cur.since, now)
            // The group is marked as rejoining only when a rekey was made and the current key was
            // already overdue.
            if (makeRekey(k, emptyList(), null) && away) {
                setRejoining(k, System.currentTimeMillis())
            }
        }
    }

    private fun clock(): Long = System.currentTimeMillis() + 0L

    private fun setRejoining(k: Keys, since: Long) {
        // Skips the preference write and UI refresh when nothing changed.
        if (k.rejoiningSince == since) return
        k.rejoiningSince = since
        app?.getSharedPreferences("mesh", 0)?.edit()?.putLong("rejoining." + k.id, since)?.apply()
        notifyUi()
    }

    // Long ids are keys already; short ones are looked up in the store.
    private fun packetKey(id: String): String? =
        if (id.length > 16) {
            id
        } else {
            try {
                db?.rawQuery("SELECT ts, cipher FROM p WHERE id = ?", arrayOf(id))?.use { q ->
                    if (q.moveToNext()) {
                        MeshRouter.key(Packet(id, q.getLong(0), 1, q.getBlob(1)))
                    } else {
                        null
                    }
                }
            } catch (e: RuntimeException) {
                DebugTools.log("store: can't read a packet: $e")
                null
            }
        }

    /** The relays' word on how the internet link stands, kept as the transport status. */
    private fun relayStatus(status: String) {
        transportStatus = status
        notifyUi()
    }

    @Synchronized
    fun setInternet(on: Boolean) {
        if (stopped) return
        val c = app ?: return
        c.getSharedPreferences("mesh", 0).edit().putBoolean("internet", on).apply()
        // The old link is always stopped first, so turning the toggle on again replaces it rather
        // than adding a second one.
        nostr?.stop()
        nostr = null
        // Tor is used only when enabled and no debug relays are set.
        val tor = Tor.enabled(c) && DebugTools.relays(c) == null
        if (on) {
            nostr = NostrLink(
                c,
                { router },
                ::relayScopes,
                ::notifyUi,
                tor,
                ::relayStatus,
                ::packetKey,
                fromRelays
            ).also { it.start() }
        }
        // Tor is stopped on the main thread whenever the internet link will not go through it.
        if (!on || !tor) {
            main.post { Tor.stop(c) }
        }
        notifyUi()
    }

    /** An opened packet held until what it refers to is known. */
    private class Pending(
        val k: Keys,
        val o: GroupCrypto.Opened,
        val receipt: Message?,
        /** the targeted chat row. */
        val row: String? = null,
        /** row plus the reaction entry to merge once known. */
        val reaction: Pair<String, Reactions.Entry?>? = null,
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
        val reacted: List<Triple<String, it.blackout.mesh.Reactions.Entry?, String>> = emptyList(),
    )

    /** A message waiting on its media. */
    private class Waiting(val from: String, val text: String, val photo: ByteArray?, val voice: ByteArray? = null)

    /** Turns Tor on or off; with the internet link up, it is restarted so the change takes effect. */
    @Synchronized
    fun setTor(on: Boolean) {
        if (stopped) return
        val c = app ?: return
        Tor.setEnabled(c, on)
        OfflineMap.torChanged(on)
        if (nostr != null) {
            setInternet(true)
        } else {
            notifyUi()
        }
    }

    /** The mailboxes to watch on the relay for each group, plus a scope with an empty id. */
    internal fun relayScopes(): List<NostrLink.Scope> {
        val all = listOfNotNull(active) + others
        // Public groups are left out.
        val scopes = all.filter { !it.isPublic }.map { k ->
            val inbound = k.ring.all().map { it.group.mailbox } +
                (k.oldDoors + k.door).map { it.crypto.mailbox }
            NostrLink.Scope(k.id, inbound.distinct())
        }
        return scopes + NostrLink.Scope("", listOf(Nostr.PUBLIC_MAILBOX))
    }

    /**
     * Turns the Wi-Fi link on or off and remembers the choice in the preferences.
     */
    @Synchronized
    fun setWifi(on: Boolean) {
        if (stopped) return
        val c = app ?: return
        // The choice is saved even when the link state does not change.
        c.getSharedPreferences("mesh", 0).edit().putBoolean("wifiNetwork", on).apply()
        if (on && wifi == null) {
            val link = WifiLink(c, linkId, { router }, ::notifyUi)
            main.post {
                link.start()
                notifyUi()
            }
            // The link is stored before the posted start runs, so a second call in between sees it
            // and does not create another.
            wifi = link
        }
        if (!on) {
            // The link is captured before the field is cleared, so the posted stop still reaches
            // it.
            wifi?.let { w -> main.post { w.stop() } }
            wifi = null
            notifyUi()
        }
    }

    /** Makes [code] the active group; the saved groups are updated on the io thread. */
    fun switchGroup(code: String) {
        if (stopped) return
        // This runs while activeCode still names the previous group.
        flushAcks()
        activeCode = code
        io.execute { savedGroupsChanged(code) }
    }

    /** Changes the nickname; a blank one keeps the old name. */
    fun rename(newName: String) {
        if (stopped) return
        // Names are capped at 40 characters, e.g. "  bob  " becomes "bob".
        val trimmed = newName.trim().take(40)
        name = trimmed.ifEmpty { name }
        notifyUi()
    }

    /** Cached keys for [code]; with [follow], a recorded move to another saved group is followed once. */
    private fun keys(code: String, follow: Boolean = true): Keys {
        synchronized(keyCache) { keyCache[code] }?.let { return it }
        val ctx = app!!
        val k = Keys(code, ctx)
        val moved = if (follow) movedTo(k) else null
        // The redirect is followed at most once because the nested call passes follow = false, so
        // a cycle between two groups cannot recurse. The result is cached under the moved-to code
        // only, so later lookups of the old code repeat the Vault check.
        if (moved != null) return keys(moved, follow = false)
        loadKnown(k); loadRing(k); loadQuiet(k)
        synchronized(keyCache) { keyCache[code] = k }
        return k
    }

    /** The group code stored for [k]'s door, if it is another group that is still saved. */
    private fun movedTo(k: Keys): String? {
        val c = app ?: return null
        val target = Vault.get(c, "door.${k.id}")
            ?.toString(Charsets.UTF_8) ?: return null
        // A stored code equal to this group's own code, or one no longer saved, is ignored, so the
        // lookup never redirects to itself or to a removed group.
        return target.takeIf { it != k.code && Groups.find(c, it) != null }
    }

    private fun loadKnown(k: Keys) {
        val database = db ?: return
        database.rawQuery(
            "SELECT id, pub, enc, encAt, pq FROM k WHERE grp = ?",
            arrayOf(k.id)
        )?.use { c ->
            while (c.moveToNext()) {
                val pub = c.getBlob(1)
                val enc = if (c.isNull(2)) null else c.getBlob(2)
                val pq = if (c.isNull(4)) null else c.getBlob(4)
                // Rows whose key does not decompress are skipped.
                val fullPub = P256.decompress(pub) ?: continue
                synchronized(k.known) {
                    k.known[c.getString(0)] = Known(pub, fullPub, enc, "", c.getLong(3), pq)
                }
            }
        }
    }

    /* ---------- persistence ---------- */

    /** Loads a private group's saved state into its keys. */
    private fun loadRing(k: Keys) {
        val c = app ?: return
        if (k.isPublic) return
        // Epochs first.
        Vault.get(c, "epochs.${k.id}")?.let { raw -> runCatching {
            val a = JSONArray(String(raw, Charsets.UTF_8))
            for (i in 0 until a.length()) { val o = a.getJSONObject(i)
                // A missing "k" loads as Int.MAX_VALUE, and a missing "t" falls back to the "made"
                // time.
                k.ring.add(Keyring.Epoch(o.getLong("n"), o.getLong("made"),
                    o.getString("s").chunked(2).map { it.toInt(16).toByte() }.toByteArray(),
                    loadRingIds(o, "m"), loadRingIds(o, "a"),
                    loadRingText(o, "c"), loadRingText(o, "v"), loadRingText(o, "r"), loadRingText(o, "b"),
                    o.optInt("k", Int.MAX_VALUE), null, o.optLong("t", o.getLong("made")),
                    loadRingInt(o, "tr"), o.optBoolean("th", false), loadRingInt(o, "tv"), loadRingText(o, "tb"),
                    o.optBoolean("tc", false))) }
        } }
        // The chain's per-message keys, after the epochs they belong to exist.
        Vault.get(c, "mkeys.${k.id}")?.let { raw -> runCatching {
            val dis = DataInputStream(raw.inputStream())
            val map = HashMap<String, MessageKeys>()
            // Each entry is a UTF id, an int length, then that many bytes, read until the stream
            // runs out. Entries whose bytes fail to decode are skipped, and a truncated stream
            // abandons the rest through runCatching.
            while (dis.available() > 0) { val id = dis.readUTF(); val n = dis.readInt()
                val b = ByteArray(n); dis.readFully(b); MessageKeys.decode(b)?.let { map[id] = it } }
            // Entries are looked up by epoch id, then by hash.
            k.ring.all().forEach { e -> map[e.id]?.let { e.messageKeys = it } ?: map[e.hash]?.let { e.messageKeys = it } }
        } }
        // Opened parts, once joined.
        if (k.joined) Vault.get(c, "parts.${k.id}")?.let { k.ring.restoreParts(String(it, Charsets.UTF_8).split(",").filter { s -> s.isNotEmpty() }) }
        // Earlier doors: every via the ring has seen, except the current code.
        k.oldDoors = k.ring.all().mapNotNull { it.via }.distinct().filter { it != k.code }.map { Door(it) }
        // The door record is written only when the latest move carries the current code and no
        // door is saved yet.
        if (k.ring.lastMove()?.code == k.code && Vault.get(c, "door.${k.id}") == null) Vault.put(c, "door.${k.id}", k.code.toByteArray())
        // Removal, rejoin and closed state.
        val p = c.getSharedPreferences("mesh", 0)
        // The stored value is "time:number" with an optional third ":by" part.
        p.getString("removedAt.${k.id}", null)?.let { val parts = it.split(":"); k.removedAt = parts[0].toLong() to parts[1].toInt(); k.removedBy = parts.getOrNull(2) }
        k.rejoiningSince = p.getLong("rejoining.${k.id}", 0L)
        if (p.getBoolean("closed.${k.id}", false)) { k.closed = true; k.ring.closed = true }
        // A group founded here gets its first epoch once.
        if (!k.joined && Groups.founded(c).contains(k.code)) {
            // Epoch 1 gets a fresh random 32-byte secret, with this device as the only member and
            // admin.
            k.ring.add(Keyring.Epoch.fresh(1, System.currentTimeMillis(), ByteArray(32).also { rnd.nextBytes(it) },
                listOf(k.me), listOf(k.me), timerRaw = 0, timerCounts = true))
            // The ring is saved before the code leaves the founded set, so this runs only once per
            // code.
            saveRing(k); Groups.setFounded(c, Groups.founded(c) - k.code); DebugTools.log("epoch 1 made for a group founded here")
        }
        p.getString("timer.${k.id}", null)?.let { Disappear.Watch.parse(it)?.let { w -> synchronized(k.watchLock) { k.watch = w } } }
        observeTimer(k, clock())
        p.getString("leaving.${k.id}", null)?.let { s -> LeaveBook.parse(s.split("\n"))?.let { b ->
            synchronized(k.leaveBook) { k.leaveBook.records.putAll(b.records); k.leaveBook.removals.putAll(b.removals) } } }
    }

    /** A copy of the group's leaving records. */
    private fun leavingOf(k: Keys): LeaveBook = synchronized(k.leaveBook) { k.leaveBook.copy() }

    /** Apply a mutation to the leaving records and save them. */
    private fun changeLeaving(k: Keys, change: (LeaveBook) -> Boolean): Boolean {
        // The change runs under the records' lock and the saved lines are snapshotted there too;
        // nothing is written when the change reports no effect, and false is returned.
        val saved = synchronized(k.leaveBook) { if (change(k.leaveBook)) k.leaveBook.saved else null } ?: return false
        // Once stopped, the change still counts as applied but is no longer persisted.
        if (stopped) return true
        app?.getSharedPreferences("mesh", 0)?.edit()?.apply {
            // An empty record list deletes the key rather than storing an empty string.
            if (saved.isEmpty()) remove("leaving.${k.id}") else putString("leaving.${k.id}", saved.joinToString("\n"))
            apply()
        }
        return true
    }

    private fun saveMessageKeys(k: Keys) { val c = app ?: return
        synchronized(k) {
            val b = ByteArrayOutputStream()
            val dos = DataOutputStream(b)
            // Uses the same layout the loader reads back. Epochs without message keys write no
            // entry.
            for (e in k.ring.all()) { val enc = e.messageKeys?.encode() ?: continue; dos.writeUTF(e.id); dos.writeInt(enc.size); dos.write(enc) }
            Vault.put(c, "mkeys.${k.id}", b.toByteArray())
        }
    }

    /** Saves the group's message keys, epochs and opened parts. */
    private fun saveRing(k: Keys) { saveMessageKeys(k)
        val c = app ?: return
        val a = JSONArray()
        val timers = k.ring.timers()
        for (e in k.ring.all()) {
            // The secret is stored as two lowercase hex digits per byte, e.g. 0x0A becomes "0a",
            // which the loader splits back with chunked(2).
            val o = JSONObject().put("n", e.number).put("made", e.made)
                .put("s", e.secret.joinToString("") { "%02x".format(it) })
                .put("m", JSONArray(e.members)).put("a", JSONArray(e.admins)).put("c", e.code ?: "").put("v", e.via ?: "")
                .put("r", e.removes ?: "").put("b", e.by ?: "").put("k", e.rank).put("t", e.taken)
            e.timerRaw?.let { o.put("tr", it) }; if (e.timerSetHere) o.put("th", true)
            timers[e.id]?.let { t -> t.seconds?.let { o.put("tv", it) }; t.by?.let { o.put("tb", it) }; if (t.counts) o.put("tc", true) }
            a.put(o)
        }
        Vault.put(c, "epochs.${k.id}", a.toString().toByteArray())
        saveParts(k)
    }

    /** Saves the opened parts to their own record. */
    private fun saveParts(k: Keys) { val c = app ?: return
        k.ring.partsToSave()
        Vault.put(c, "parts.${k.id}", k.ring.openedParts().joinToString(",").toByteArray())
    }

    fun found(c: Context, code: String) = Groups.setFounded(c, Groups.founded(c) + code)
    /**
     * True only for a cached private group that is not yet joined. A null code gives false.
     */
    fun joining(code: String?) = code != null && synchronized(keyCache) { keyCache[code] }?.let { !it.isPublic && !it.joined } == true

    // Invite pins built from the current key's admins, at most five.
    fun invitePins(code: String): String? {
        val keys = held(code) ?: return null
        val admins = keys.ring.currentOrNull()?.admins ?: emptyList()
        // Admins with no known public key are dropped before take(5), so the pins are the first
        // five admins whose key is known, in admin order.
        return admins.mapNotNull { id ->
            if (id == keys.me) keys.pub
            else synchronized(keys.known) { keys.known[id]?.pub }
        }.take(5).joinToString("") { Invite.pin(it) }

    }

    // Whether this phone was removed from the group.
    fun removed(code: String?): Boolean = held(code)?.removed ?: false

    // The invite is closed, and this phone has not joined or is still rejoining.
    fun inviteClosed(code: String?): Boolean =
        held(code)?.let { it.closed && (!it.joined || it.rejoining) } ?: false

    fun rejoining(code: String?): Boolean = held(code)?.rejoining ?: false

    private fun held(code: String?): Keys? =
        synchronized(keyCache) { code?.let { keyCache[it] } }

    /** Maps a caller's id to the group's member id: this device's id
     *  becomes its own member id, web ids lose their "web-" prefix. */
    private fun memberId(k: Keys, id: String): String =
        if (id == deviceId) k.me else id.removePrefix("web-")

    fun isAdmin(code: String?, id: String): Boolean {
        val k = held(code) ?: return false
        return memberId(k, id) in (k.ring.currentOrNull()?.admins ?: emptyList())
    }

    fun inGroup(code: String?, id: String): Boolean {
        val k = held(code) ?: return false
        return memberId(k, id) in k.members
    }

    /** A group's other members: id and the name this phone knows for
     *  each (an empty string where no name is known). */
    fun otherMembers(code: String?): List<Pair<String, String>> {
        val k = held(code) ?: return emptyList()
        // Members and names are read under the lock on known, so each name matches the list it
        // came from.
        return synchronized(k.known) {
            k.members
                .filter { it != k.me }
                .map { id -> id to (k.known[id]?.name ?: "") }
        }
    }

    fun memberCount(code: String?): Int = held(code)?.members?.size ?: 0

    fun keySince(code: String?): Long? =
        held(code)?.takeIf { !it.isPublic }?.ring?.currentOrNull()?.since

    /** Whether this phone may make a new key now: the engine is running,
     *  the group is private and this phone was not removed, it is an
     *  admin of the current key, that key is at least a day old, and
     *  the ring does not find it too soon for this phone. */
    fun canMakeKey(code: String?): Boolean {
        val k = held(code) ?: return false
        val cur = k.ring.currentOrNull() ?: return false
        val now = clock()
        // stopped is volatile, so a stop from another thread is seen on the worker.
        return !stopped && !k.isPublic && !k.removed && k.me in cur.admins &&
            SecurityWords.keyOldEnough(cur.since, now, NEW_KEY_AFTER_MS) &&
            !k.ring.tooSoon(k.me, now)
    }

    /** Makes a new key on the worker. The callback runs on the main
     *  thread, with null when making a key is not allowed. */
    fun newKey(code: String?, done: (Boolean?) -> Unit) {
        io.execute {
            val k = held(code)
            // canMakeKey is checked again on the worker, because state can change between queueing
            // and running. When it fails, the callback gets null rather than false.
            val sent = if (k != null && canMakeKey(code)) makeRekey(k, emptyList(), null) else null
            // The result goes to the main thread, while notifyUi runs on the worker right after
            // the post.
            main.post { done(sent) }
            notifyUi()
        }
    }

    /** Makes a member an admin; the change runs on the worker. */
    fun makeAdmin(code: String?, id: String, done: (Boolean?) -> Unit) {
        adminChange(code, id, done) { k, m, cur -> makeAdminCheck(k, m, cur) }
    }

    /** Removes a member from the group; the change runs on the worker. */
    fun remove(code: String?, id: String, done: (Boolean?) -> Unit) {
        adminChange(code, id, done) { k, m, epoch -> removeCheck(k, m, epoch) }
    }

    private fun adminChange(
        code: String?,
        id: String,
        done: (Boolean?) -> Unit,
        act: (Keys, String, Keyring.Epoch) -> Boolean,
    ) {
        // The worker is single-threaded, so admin changes and new keys run one at a time, in the
        // order they were submitted.
        io.execute { adminChangeRun(code, act, id, done) }
    }

    /** One admin change on the worker: [done] gets null when this phone may not change the
     *  group's admins now, else whether the new key went out. */
    private fun adminChangeRun(
        code: String?,
        act: (Keys, String, Keyring.Epoch) -> Boolean,
        id: String,
        done: (Boolean?) -> Unit,
    ) {
        val k = held(code)
        val cur = k?.ring?.currentOrNull()
        val ok = if (k != null && cur != null && !stopped && !k.removed && k.me in cur.admins) {
            act(k, memberId(k, id), cur)
        } else {
            null
        }
        main.post { done(ok) }
        notifyUi()
    }

    /** Makes [m] an admin by a new key, when [m] is a member who isn't one yet. */
    private fun makeAdminCheck(k: Keys, m: String, cur: Keyring.Epoch): Boolean =
        m in cur.members && m !in cur.admins && makeRekey(k, emptyList(), null, cur.admins + m)

    /** Removes [m] by a new key, when [m] is another member of the current key. */
    private fun removeCheck(k: Keys, m: String, epoch: Keyring.Epoch): Boolean =
        m != k.me && m in epoch.members && makeRekey(k, emptyList(), null, remove = m)

    fun groupLines(code: String?): List<Pair<Long, String>> {
        val k = held(code) ?: return emptyList()
        val timers = k.ring.timers()
        // A public group starts from an empty leave book.
        val leaving = if (k.isPublic) LeaveBook() else leavingOf(k)
        // Sweep the leave records against the current key and the whole chain.
        k.ring.currentOrNull()?.let { cur ->
            val all = k.ring.all()
            leaving.sweep(
                { it in cur.members },
                { groupLinesMemberName(all, k, it) },
                all.map { it.id }.toHashSet(),
                System.currentTimeMillis(),
            )
        }
        // A removed phone is never treated as an admin here, even if the current key still lists
        // it.
        val admin = !k.removed && k.me in (k.ring.currentOrNull()?.admins ?: emptyList())
        val records = leaving.records.values.map {
            it.ts to LeaveWords.line(groupLinesName(k, it.member), waiting = !admin)
        }
        // Each key's member list, falling back to its roster and then to
        // the previous key's list when empty.
        val epochs = k.ring.lineEpochs()
        val roster = HashMap<String, List<String>>()
        // The fold carries the list forward. If key A lists [x, y] and key B has no members and no
        // roster, B gets [x, y], so nobody reads as joined or gone at B.
        epochs.fold(emptyList<String>()) { prev, e ->
            val r = e.members.ifEmpty { e.roster }.ifEmpty { prev }
            roster[e.id] = r; r
        }
        // Changes between consecutive keys: joins, new admins, removals
        // and timer changes.
        return records + epochs.zipWithNext().flatMap { (before, after) ->
            (roster.getValue(after.id) - roster.getValue(before.id).toSet() - k.me).map { id ->
                after.made to (groupLinesName(k, id) + " joined")
            } +
            (after.admins - before.admins.toSet()).map { id ->
                after.made to (groupLinesSubject(k, after.by.orEmpty()) + " made " + groupLinesObj(k, id) + " an admin")
            } +
            // A removal the member asked for reads as a leave.
            listOfNotNull(after.removes?.let { id ->
                val asked = leaving.removals[after.id]?.member == id
                // This reads as a leave only when the leave book holds a removal under this key's
                // id for the same member.
                after.made to
                    if (asked) LeaveWords.line(groupLinesName(k, id), waiting = false)
                    else groupLinesSubject(k, after.by.orEmpty()) + " removed " + groupLinesObj(k, id)
            }) +
            listOfNotNull(timers[after.id]?.seconds?.let { now ->
                timers[before.id]
                    ?.takeIf { was -> was.seconds != now && (was.seconds != null || now > 0) }
                    ?.let {
                        // There is only a line when the seconds differ, and not for null to 0. So
                        // null to 30 gives a line, and null to 0 gives none.
                        after.made to GroupTimer.changeLine(
                            now,
                            timers[after.id]?.by?.let { by -> groupLinesSubject(k, by) })
                    }
            })
        }
    }

    /** The current timer for [code], with its setter named for display. */
    fun timer(code: String?): Keyring.Timer {
        val k = held(code) ?: return Keyring.Timer(null, null)
        // Public groups and groups not joined have no timer to show.
        if (k.isPublic || !k.joined) return Keyring.Timer(null, null)
        val t = k.ring.timer()
        val by = t.by
        val who = when (by) {
            null -> null
            // Null is matched first, so a timer with no setter is never shown as "you".
            k.me -> "you"
            // Unknown or unnamed members read as "an admin".
            else -> synchronized(k.known) { k.known[by]?.name }
                ?.ifEmpty { null } ?: "an admin"
        }
        // The seconds and counts pass through unchanged; only the setter becomes a display name.
        return Keyring.Timer(t.seconds, who, t.counts)
    }

    /** Whether this phone may set the timer: a private group it was not
     *  removed from, the engine running, and an admin of the current key. */
    fun canSetTimer(code: String?): Boolean {
        val k = held(code) ?: return false
        return !k.isPublic && !k.removed && !stopped &&
            (k.ring.currentOrNull()?.admins?.contains(k.me) == true)
    }

    fun setTimer(code: String?, seconds: Int, done: (Boolean) -> Unit) {
        io.execute {
            val k = held(code)
            var ok = false
            if (k != null && canSetTimer(code)) {
                val current = k.ring.timer().seconds
                // An unchanged value reports success without a rekey or a notice.
                if (current == seconds) {
                    ok = true // already set: nothing to do, still an answer
                } else if (makeRekey(k, emptyList(), null, timer = seconds)) {
                    ok = true
                    sendTimerNotice(k, seconds)
                }
            }
            main.post { done(ok) }
            notifyUi()
        }
    }

    private fun sendTimerNotice(k: Keys, seconds: Int) {
        if (stopped || k.removed || !k.joined) return
        val r = router ?: return
        // The packet is built and recorded under the messages lock, and published after it is
        // released.
        val packet = synchronized(messages) {
            val group = k.group; val id = Packet.newId(group.mailbox); val ts = System.currentTimeMillis()
            packet(group, id, ts, sealOne(k, group, false, id, ts, k.me, name, GroupTimer.notice(seconds), null, fifth = GroupTimer.field(seconds)).first).also {
                val key = MeshRouter.key(it)
                // The notice is recorded as this phone's own receipt.
                synchronized(ids) { myReceipts.add(id); receiptIds.add(key) }
                save(it, StoreCap.Kind.GROUP, -1L)
                kept.put(id, KeepLess.Held(-1L, it.ts, k.id))
            }
        }
        r.publish(packet)
    }

    /** Feeds the ring's timer to the group's watch and stores the watch when it moved.
     *  Returns whether the timer changed. */
    private fun observeTimer(k: Keys, now: Long): Boolean {
        if (k.isPublic) return false
        val seconds = k.ring.timer().seconds
        // The watch is observed on a copy under the lock. It is replaced whole, and the preference
        // write happens outside the lock.
        val (changed, toSave) = synchronized(k.watchLock) {
            val after = k.watch.copy()
            val changed = after.observe(seconds, now)
            val moved = after != k.watch
            k.watch = after
            // The watch is stored only when it actually moved, which can happen without the timer
            // counting as changed.
            changed to (if (moved) after.saved else null)
        }
        toSave?.let { app?.getSharedPreferences("mesh", android.content.Context.MODE_PRIVATE)?.edit()?.putString("timer.${k.id}", it)?.apply() }
        return changed
    }

    /** Something arrived that may carry the epoch timer: observe, then re-arm the scheduler. */
    private fun timerMayHaveChanged(k: Keys) {
        if (observeTimer(k, clock())) {
            DebugTools.log("timer: ${k.ring.timer().seconds ?: "not known"}")
            notifyUi()
        }
        io.execute { scheduleDue() }
    }

    /** Reaps expired messages right away if any held group has a timer. */
    fun cleanUpIfTimed() {
        // A watch with no known seconds counts as untimed.
        if (groupsHeld().any { (it.watch.seconds ?: 0) > 0 }) io.execute { compact() }
    }

    private fun groupsHeld(): List<Keys> =
        synchronized(keyCache) { keyCache.values.distinct() }.filter { !it.isPublic }

    /** Arms one wakeup for the earliest expiry across the timed groups. */
    private fun scheduleDue() {
        if (stopped) return
        val now = clock()
        var next: Long? = null
        for (k in groupsHeld()) {
            val t = k.watch
            val seconds = t.seconds ?: continue
            if (seconds <= 0) continue
            val pending = synchronized(messages) { kept.values.filter { it.group == k.id }.map { it.at } }
            val due = Disappear.next(pending, seconds * 1000L) ?: continue
            // Nothing is reaped before the watch has settled, even when a message is already due.
            val at = maxOf(due, t.settledAt)
            if (next == null || at < next) next = at
        }
        val wanted = next
        if (wanted != null) {
            synchronized(dueLock) {
                val current = dueAt
                // A wakeup already armed in the future and no later than the wanted time covers
                // this one, so it stays. The return leaves scheduleDue, not just the lock.
                if (current >= now + 1 && current <= wanted) return
                dueAt = wanted
            }
            // A wakeup whose time was replaced by a newer one finds dueAt changed and does
            // nothing. Only the latest-armed callback runs compact.
            main.postDelayed({ if (dueAt == wanted && !stopped) { dueAt = 0; io.execute { compact() } } },
                (wanted - now).coerceIn(0L, 3_600_000L) + 1_000L)
        } else {
            dueAt = 0
        }
    }

    /** Arms the reaper when nothing is scheduled yet and the group has a timer. */
    private fun dueSoon(k: Keys) {
        // A nonzero dueAt means a wakeup is armed, and scheduleDue will reconsider every group
        // when it runs.
        if (dueAt != 0L) return
        val seconds = k.watch.seconds ?: return
        if (seconds > 0) io.execute { scheduleDue() }
    }

    /** Applies a received rekey to the group's ring. Returns true when a new epoch was taken. */
    private fun acceptRekey(x: Seen.NewKey): Boolean {
        val k = x.k
        val r = x.r
        val maker = x.o.message.sender
        if (!signed(x)) return false
        val c = app ?: return false
        val pins = Groups.pins(c, k.code)
        val pinned = Invite.allows(pins, r.maker)
        // This only logs, and pinned still goes to take below.
        if (!pinned && !k.joined) {
            DebugTools.log("new key from someone this invite doesn't name: ignored")
        }
        // While rejoining, a removal from another member on the same door that the ring has moved
        // past closes the group.
        if (r.removal && k.rejoining && maker != k.me && x.door === k.door && k.ring.movedOn(r, maker)) {
            k.closed = true
        }
        val prefs = app?.getSharedPreferences("mesh", 0)
        val t = k.ring.take(r, maker, k.me, x.door.code, x.door !== k.door, k.removedAt,
            pinned = pinned, removedBy = k.removedBy, named = Invite.names(pins, r.maker),
            inUse = otherCodes(k), timer = GroupTimer.read(x.o.fifth)) { box ->
            // The part was sealed to this member's encryption keys under the door and packet it
            // came in; one that doesn't open gives no bytes, which no part unboxes to.
            k.encs.open(box, Rekey.info(x.door.id), Rekey.aad(x.packetId, k.me)) ?: ByteArray(0) }
        val accepted = when (t) {
            Keyring.Taken.Ignored -> false
            is Keyring.Taken.LeftOut -> {
                DebugTools.log("epoch ${t.number} lists this phone, but its part doesn't open")
                // Only the highest left-out epoch is kept, and its tries restart at 0.
                if ((k.leftOut?.number ?: 0L) < t.number) {
                    k.leftOut = LeftOut(t.number, t.rank, 0)
                }
                // Spread the answers out over a few seconds.
                main.postDelayed({ io.execute { answerLeftOut(k) } }, rnd.nextInt(3000).toLong())
                false
            }
            Keyring.Taken.Closed -> {
                k.closed = true
                prefs?.edit()?.putBoolean("closed.${k.id}", true)?.apply()
                false
            }
            is Keyring.Taken.Removed -> {
                k.removedAt = t.number to t.rank
                k.removedBy = t.by
                prefs?.edit()?.putString("removedAt.${k.id}", "${t.number}:${t.rank}:${t.by}")?.apply()
                DebugTools.log("removed from a group")
                false
            }
            is Keyring.Taken.Added -> {
                if (t.back) {
                    k.removedAt = null
                    k.removedBy = null
                    prefs?.edit()?.remove("removedAt.${k.id}")?.apply()
                }
                if (t.moveTo != null) moveDoor(k)
                saveRing(k)
                timerMayHaveChanged(k)
                if (k.ring.current() == t.epoch && maker != k.me) setRejoining(k, 0L)
                // Taking the list under the lock means the held messages are posted only once.
                val held = synchronized(waiting) { waiting.remove(k.id) }
                // Messages written while the key was missing go out now.
                if (held != null) {
                    io.execute {
                        held.forEach { post(false, it.from, it.text, false, it.photo, k.code, voice = it.voice) }
                    }
                }
                DebugTools.log("epoch ${r.epoch}: ${r.members.size} member(s)" + (if (r.removal) ", after a removal" else ""))
                true
            }
        }
        // Parts are saved whatever the outcome of take.
        if (k.ring.partsToSave()) saveParts(k)
        return accepted
    }

    /** Codes of every other group known on this phone, saved or cached. */
    private fun otherCodes(k: Keys): List<String> {
        val c = app ?: return emptyList()
        val saved = Groups.all(c).map { it.code }
        val cached = synchronized(keyCache) { keyCache.filterValues { it !== k }.keys.toList() }
        return (saved + cached).filter { it != k.code }
    }

    /** An epoch that lists this phone but whose part didn't open. */
    private class LeftOut(val number: Long, val rank: Int, val tries: Int)

    private fun finishRemovals(k: Keys) {
        if (k.removed) return
        val epoch = k.ring.currentOrNull() ?: return
        val admins = epoch.admins ?: return
        if (k.me !in admins) return
        for (m in k.ring.stillToRemove()) {
            if (m == k.me) continue
            // Removals stop at the first rekey that fails, and the rest wait for a later call.
            if (!makeRekey(k, emptyList(), null, remove = m)) break
        }
    }

    private fun tookNote(k: Keys, o: GroupCrypto.Opened, atSeq: Boolean?) {
        if (stopped || k.isPublic || o.message.notice != Notice.Leave) return
        // The web twin counts as the same member.
        val who = o.message.sender.removePrefix("web-")
        val det = LeaveNote.verdict(who, k.me, atSeq, o.opener, k.ring)
        DebugTools.log("leave note ${o.message.id}: $det")
        if (det != LeaveNote.Verdict.VALID) return
        val epoch = o.opener?.number ?: return
        if (!changeLeaving(k) {
            it.take(who, o.message.ts, epoch, System.currentTimeMillis())
        }) return
        notifyUi()
        main.postDelayed({ io.execute { removeLeaver(k, who) } }, rnd.nextInt(3000).toLong())
    }

    /**
     * Returns true when nothing is left to do for m, and false when the removal must be tried
     * again later. It also returns true when stopped, when m is this device, or when this group is
     * the one being left.
     */
    private fun removeLeaver(k: Keys, m: String): Boolean {
        if (stopped || m == k.me || leaving == k.code) return true
        leavingOf(k).record(m) ?: return true
        val cur = k.ring.currentOrNull() ?: return true
        val rest = cur.members.filter { it != m && it != k.me }
        val keysKnown = synchronized(k.known) {
            // Every remaining member needs both enc and pq known, otherwise the removal waits.
            rest.all { k.known[it]?.let { c -> c.enc != null && c.pq != null } == true }
        }
        val act = LeaveNote.act(
            !k.removed && k.me in cur.admins,
            m in cur.members,
            k.ring.all().any { it.removes == m },
            keysKnown,
        )
        return when (act) {
            LeaveNote.Act.REMOVE_NOW -> {
                val made = makeRekey(k, emptyList(), null, remove = m)
                DebugTools.log(
                    "leave: removing a member who left: " +
                        (if (made) "new key made" else "couldn't, tries again hourly"),
                )
                made
            }
            LeaveNote.Act.RETRY_HOURLY -> {
                DebugTools.log("leave: a member's encryption key is missing, tries again hourly")
                false
            }
            LeaveNote.Act.NOTHING -> true
        }
    }

    private fun finishLeaves(k: Keys) {
        if (k.isPublic || stopped) return
        sweepLeaving(k)
        // Leavers are handled in sorted order, and the loop stops at the first one still pending,
        // so later leavers wait for it.
        for (m in leavingOf(k).records.keys.sorted()) {
            if (!removeLeaver(k, m)) return
        }
    }

    private fun sweepLeaving(k: Keys) {
        if (k.isPublic) return
        if (synchronized(k.leaveBook) { k.leaveBook.isEmpty() }) return
        val cur = k.ring.currentOrNull() ?: return
        val all = k.ring.all()
        val held = all.mapTo(HashSet()) { it.id }
        if (changeLeaving(k) { b ->
            var changed = false
            // Iterates over a copy of the keys so records can be removed inside the loop.
            for (m in b.records.keys.toList()) {
                val drop = when (val ts = LeaveRipe.timestamp(m, held, cur, all)) {
                    LeaveRipe.Ts.WAIT -> false
                    // Clears every record and counts as a change. Later keys in the copy then find
                    // nothing to remove.
                    LeaveRipe.Ts.DROP_THE_GROUP -> { b.records.clear(); true }
                    LeaveRipe.Ts.NO_TIMESTAMP -> LeaveRipe.ripe(ts.instant, Instant.now())
                    is LeaveRipe.Ts.OF -> LeaveRipe.ripe(ts.instant, Instant.now())
                }
                if (drop) { b.records.remove(m); changed = true }
            }
            changed
        }) {
            notifyUi()
        }
    }

    private fun signed(x: Seen.NewKey): Boolean {
        /**
         * The maker's id must match the sender before the signature is checked. A key that fails
         * to decompress is rejected.
         */
        if (P256.memberId(x.r.maker) != x.o.message.sender) return false
        val pub = P256.decompress(x.r.maker) ?: return false
        return P256.verify(pub, x.o.digest, x.o.signature)
    }

    private fun answerBehind(k: Keys, made: Long, at: Keyring.Epoch?) {
        val cur = k.ring.currentOrNull() ?: return
        // Rekey only if the current epoch is still the very object the caller saw and is older
        // than made.
        if (k.removed || cur !== at || cur.made >= made) return
        if (k.ring.tooSoon(k.me, clock())) return
        makeRekey(k, emptyList(), null)
    }

    private fun answerLeftOut(k: Keys) {
        val t = k.leftOut ?: return
        val cur = k.ring.currentOrNull() ?: return
        // Stop once a newer epoch exists, or the same number is already coded or ranked below the
        // one left out.
        if (k.removed ||
            cur.number > t.number ||
            (cur.number == t.number && (cur.code != null || cur.rank < t.rank))
        ) {
            k.leftOut = null
            return
        }
        if (k.ring.tooSoon(k.me, clock())) return
        if (!makeRekey(k, emptyList(), null)) return
        setRejoining(k, System.currentTimeMillis())
        // A successful rekey is tried one more time. The first success keeps a record with tries =
        // 1, and the second clears it.
        k.leftOut = if (t.tries == 0) LeftOut(t.number, t.rank, 1) else null
    }

    /**
     * Loops because the last move can change between reading it and taking the locks. The code is
     * checked again under the locks, and a mismatch starts over.
     */
    private fun moveDoor(k: Keys) {
        val c = app ?: return
        while (true) {
            val code = k.ring.lastMove()?.code ?: return
            if (k.door.code == code) return
            val next = Door(code)
            // Locks are taken in the order messages, k, then keyCache.
            val moved = synchronized(messages) {
                synchronized(k) {
                    val last = k.ring.lastMove()
                    if (last?.code != code) return@synchronized false
                    val old = k.door
                    if (old.code == code) return@synchronized true
                    Vault.put(c, "origin.${next.id}", k.id.toByteArray())
                    // The old door goes first. Any earlier entry for the new code is dropped so
                    // that code is never both current and old.
                    k.oldDoors = listOf(old) + k.oldDoors.filter { it.code != code }
                    k.door = next
                    k.closed = false
                    synchronized(keyCache) {
                        keyCache.remove(old.code)
                        keyCache[code] = k
                    }
                    Vault.put(c, "door.${k.id}", code.toByteArray())
                    Groups.replaceCode(c, old.code, code)
                    ReadMarks.rename(c, old.code, code)
                    c.getSharedPreferences("mesh", Context.MODE_PRIVATE)
                        .edit().remove("introAt.${k.id}").apply()
                    if (activeCode == old.code) activeCode = code
                    messages.replaceAll { if (it.group == old.code) it.copy(group = code) else it }
                    true
                }
            }
            if (moved) {
                DebugTools.log("the group moved to a new code")
                notifyUi()
                return
            }
        }
    }

    private fun declined(k: Keys): Set<String> {
        val sp = app?.getSharedPreferences("mesh", Context.MODE_PRIVATE) ?: return emptySet()
        return sp.getStringSet("declined.${k.id}", emptySet()) ?: emptySet()
    }

    private fun asking(k: Keys): List<String> =
        Joining.asking(
            synchronized(k.known) {
                k.known.filterValues { it.pq != null }.mapValues { it.value.encAt }
            },
            k.members.toSet(),
            declined(k),
            k.me,
            System.currentTimeMillis(),
        )

    fun joinRequests(code: String?): List<JoinRequest> {
        val k = held(code) ?: return emptyList()
        val cur = k.ring.currentOrNull() ?: return emptyList()
        if (k.removed || k.me !in cur.admins) return emptyList()
        val removed = k.ring.all().mapNotNull { it.removes }.toSet()
        // Requests from ids already removed by some epoch are hidden.
        val ids = asking(k).filter { it !in removed }
        return synchronized(k.known) {
            ids.mapNotNull {
                k.known[it]?.let { c ->
                    JoinRequest(it, c.name.ifEmpty { "Someone" }, c.pub)
                }
            }
        }
    }

    fun approveJoin(code: String?, id: String, done: (Boolean) -> Unit) {
        io.execute {
            val k = held(code)
            val cur = k?.ring?.currentOrNull()
            val ok = k != null && cur != null && !k.removed &&
                k.me in cur.admins && id !in cur.members &&
                makeRekey(k, listOf(id), id)
            // done runs on the main thread, and notifyUi runs whether or not the join succeeded.
            main.post { done(ok) }
            notifyUi()
        }
    }

    fun declineJoin(code: String?, id: String) {
        if (stopped) return
        val k = held(code) ?: return
        app?.getSharedPreferences("mesh", Context.MODE_PRIVATE)?.edit()
            ?.putStringSet("declined.${k.id}", declined(k) + id)?.apply()
        notifyUi()
    }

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
            val built = Rekey(next, now, k.pub, ra, remove ?: answers, seal, remove != null, members = g)
            rk = built
            val field = timed?.let { GroupTimer.field(it) }
            packet(door.rekeys, id, now, door.rekeys.seal(id, now, k.me, name, "", extra = built.encode(), pad = Pad.FULL, fifth = field) { k.sign(it) })
        }
        // Every packet carries the same epoch, so the last one built stands for all. If split
        // gives no packets, nothing is made.
        val built0 = rk ?: return false
        val next = built0.epoch
        // The new epoch is added and saved before any packet is published.
        k.ring.add(Keyring.Epoch.fresh(next, now, key, g, ra, ep, if (remove != null) door.code else null, removes = remove, by = k.me, rank = k.ring.standing(built0, k.me), timerRaw = timed, timerSetHere = setTimer, timer = k.ring.timer().seconds, timerCounts = timed != null && k.ring.setsTimer(built0, k.me)))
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
            if (k.known.size > MAX_KNOWN) {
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
                if (verified) tookNote(w.k, w.o, atSeq = true)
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

    /** Verifies the signature of an opened message: false if the ring shuts
     *  the sender out, null if the sender's key is not known yet. */
    private fun check(k: Keys, o: GroupCrypto.Opened, had: Boolean = false): Boolean? {
        // Web senders carry a "web-" prefix. Stripping it maps them to the same key id as the
        // device.
        val id = o.message.sender.removePrefix("web-")
        // The shut-out check runs before any key lookup, so a shut-out sender gives false even
        // when its key is not known yet.
        if (k.ring.shutOut(id, o.message.ts, had)) return false
        val key: PublicKey? = if (id == k.me) {
            k.pair.public
        } else {
            synchronized(k.known) { k.known[id]?.key } ?: return null
        }
        return P256.verify(key!!, o.digest, o.signature)
    }

    /** Sends our introduction to the group when it is due: at most once every
     *  three days, unless the keys were just rotated. */
    private fun introIfDue(k: Keys, writing: Boolean = false) {
        val c = app ?: return
        val r = router ?: return
        if (k.removed) return
        val prefs = c.getSharedPreferences("mesh", 0)
        val now = System.currentTimeMillis()
        if (k.isPublic) {
            // Time of our latest message in the public room.
            val last = synchronized(messages) {
                // Messages sent from this device or from our web id both count as ours.
                messages.filter { it.public && (it.sender == deviceId || it.sender == "web-" + k.me) }
                    .maxOfOrNull { it.ts }
            }
            if (!PublicIntro.wanted(writing, last, now)) return
        }
        // Only private rooms rotate. A rotation sends the introduction at once, skipping the
        // three-day wait.
        val rotated = !k.isPublic && k.encs.rotateIfDue(clock())
        // 259200000 ms is 3 × 86,400,000, which is three days. A room with no stored time reads 0,
        // so its first introduction is due.
        if (!rotated && now - prefs.getLong("introAt." + k.id, 0L) < INTRO_EVERY) return
        val id = Packet.newId(k.intros.mailbox)
        val intro = if (k.isPublic) {
            // The leading byte marks the layout: 2 for the public room, 3 for a group, whose
            // introduction also carries the current pq key.
            byteArrayOf(2) + k.pub + k.encPub
        } else {
            byteArrayOf(3) + k.pub + k.encPub + k.encs.currentPq()
        }
        val p = packet(
            k.intros, id, now,
            k.intros.seal(id, now, k.me, if (k.isPublic) "" else name, "", extra = intro) {
                P256.sign(k.pair.private, it)
            }
        )
        synchronized(ids) { myReceipts.add(id) }
        synchronized(messages) {
            save(p, if (k.isPublic) StoreCap.Kind.PUBLIC else StoreCap.Kind.GROUP)
        }
        prefs.edit().putLong("introAt." + k.id, now).apply()
        r.publish(p)
        DebugTools.log("introduction sent to " + (if (k.isPublic) "Everyone" else "a group"))
    }

    val currentCode: String
        get() = activeCode

    private fun tagOf(code: String?): String? =
        synchronized(keyCache) { keyCache[code ?: "blackout-public"] }?.id

    private fun checkedSet(): Set<String> =
        app?.getSharedPreferences("mesh", 0)?.getStringSet("checked", emptySet()) ?: emptySet()

    fun isChecked(code: String?, id: String): Boolean {
        val t = tagOf(code) ?: return false
        // The trailing "|" after the id keeps id "ab" from matching an entry stored for "abc"
        // under the same tag.
        return checkedSet().any { it.startsWith(t + "|" + id + "|") }
    }

    private fun inPersonSet(): Set<String> =
        app?.getSharedPreferences("mesh", 0)?.getStringSet("checkedInPerson", emptySet()) ?: emptySet()

    fun checkedHow(code: String?, id: String): CheckedHow? {
        val t = tagOf(code) ?: return null
        return Checked.how(checkedSet(), inPersonSet(), t, id)
    }

    fun markChecked(code: String?, id: String, name: String, how: CheckedHow = CheckedHow.EMOJI) {
        // Once stopped, nothing more is written to preferences.
        if (stopped) return
        val c = app ?: return
        val t = tagOf(code) ?: return
        val checked = Checked.marked(checkedSet(), t, id, name)
        c.getSharedPreferences("mesh", 0).edit()
            .putStringSet("checked", checked)
            .putStringSet("checkedInPerson", Checked.inPerson(inPersonSet(), checked, t, id, how))
            .apply()
        notifyUi()
    }

    fun unmarkChecked(code: String?, id: String) {
        if (stopped) return
        val c = app ?: return
        val t = tagOf(code) ?: return
        c.getSharedPreferences("mesh", 0).edit()
            .putStringSet("checked", Checked.unmarked(checkedSet(), t, id))
            .putStringSet("checkedInPerson", Checked.unmarked(inPersonSet(), t, id))
            .apply()
        notifyUi()
    }

    fun newKeyFor(code: String?, id: String, name: String): Boolean {
        if (id == deviceId) return false
        val t = tagOf(code) ?: return false
        val checked = checkedSet()
        // With nothing checked yet, no key is ever reported as new.
        return checked.isNotEmpty() && Checked.newKey(checked, t, id, name)
    }

    /** The group a code opens, also through one of its previous doors. */
    fun groupId(code: String?): String? {
        if (code == null) return null
        val keys = synchronized(keyCache) {
            // An exact code match wins before old doors are searched.
            keyCache[code] ?: keyCache.values.firstOrNull { k -> k.oldDoors.any { it.code == code } }
        }
        return keys?.id
    }

    /** The code a group has moved to, if [code] is one of its old doors. */
    fun movedCode(code: String): String? {
        val c = app ?: return null
        val keys = synchronized(keyCache) {
            keyCache.values.firstOrNull { k -> k.oldDoors.any { it.code == code } }
        }
        keys?.let { return it.door.code }
        val door = Door(code).id
        // Without an origin entry, the door's own id is used.
        val id = Vault.get(c, "origin.$door")?.let { String(it, Charsets.UTF_8) } ?: door
        // Gives null when the stored door code equals the given one, meaning the group has not
        // moved.
        return Vault.get(c, "door.$id")?.let { String(it, Charsets.UTF_8) }?.takeIf { it != code }
    }

    fun myPublicKey(code: String?): ByteArray? =
        synchronized(keyCache) { keyCache[code ?: "blackout-public"] }?.pub

    fun publicKeyOf(code: String?, id: String): ByteArray? {
        val k = synchronized(keyCache) { keyCache[code ?: "blackout-public"] } ?: return null
        return synchronized(k.known) { k.known[id.removePrefix("web-")]?.pub }
    }
    // The saved groups changed: reload the keys of the active group and the others.
    private fun savedGroupsChanged(code: String) {
        if (stopped) return
        val c = app ?: return
        // Taken before any keys() call below, so keys loaded during this reload count as fresh.
        val known = synchronized(keyCache) { keyCache.keys.toSet() }
        val a = keys(code)
        // The keys found for a code can carry a different code; the saved group is pointed at that
        // code and the whole reload starts again with it.
        if (a.code != code) {
            Groups.follow(c, code, a.code)
            return savedGroupsChanged(a.code)
        }
        // Two codes can resolve to the same keys, hence distinct() after mapping; the active keys
        // are dropped by identity.
        val o = Groups.others(c).map { it.code }.filter { it != code }.distinct()
            .map { keys(it).also { k -> if (k.code != it) Groups.follow(c, it, k.code) } }
            .distinct()
            .filter { it !== a }
        // A group whose keys were not cached before means the stored
        // messages have to be scanned again.
        val fresh = (o.map { it.code } + code).any { it !in known }
        // The active code, its keys and the other keys are swapped together under the messages
        // lock, so readers holding that lock see a matching set.
        synchronized(messages) {
            activeCode = code
            active = a
            others = o
        }
        // The scan runs outside the lock; only applying its result holds it.
        if (fresh) scan().let { synchronized(messages) { apply(it) } }
        allKeys = true
        for (k in listOf(a) + o + listOfNotNull(publicKeys)) introIfDue(k)
        for (k in listOf(a) + o) {
            rekeyIfDue(k)
            finishLeaves(k)
        }
        resendHelpOnce(listOf(a) + o)
        compact()
        quietPassNow()
        nostr?.resubscribe()
        notifyUi()
    }

    /**
     * Once per run, sends this device's newest help check-in again in every
     * joined private group for which [FinderResend.due] says so.
     */
    private fun resendHelpOnce(groups: List<Keys>) {
        if (helpLookedAt || stopped) return
        // Set before any other check, so this runs at most once even when it returns early.
        helpLookedAt = true
        val c = app ?: return
        if (!FinderPrefs.writes(c)) return
        val prefs = c.getSharedPreferences("mesh", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        for (k in groups) {
            if (k.isPublic || k.removed || !k.joined || k.code == leaving) continue
            val (mine, myClock) = synchronized(messages) {
                val own = messages.filter {
                    !it.public && it.group == k.code && it.sender == deviceId
                }
                val h = own.filter { CheckIn.of(it.text) != null }
                    .maxByOrNull { it.ts }
                val mc = own.filter { it.notice is Notice.Clock }
                    .maxOfOrNull { it.ts }
                h to mc
            }
            mine ?: continue
            // The latest clock of this device, from its own notices or its quiet book.
            val knownClock = listOfNotNull(myClock, synchronized(k.quietBook) { k.quietBook.clock(k.me)?.ts })
                .maxOrNull()
            if (!FinderResend.due(CheckIn.of(mine.text), mine.ts, now,
                    prefs.getLong("finderResend.${k.id}", 0L),
                    FinderResend.clockAfter(knownClock, mine.ts))
            ) continue
            // Stored before posting, per group id, so a later due check sees this resend.
            prefs.edit().putLong("finderResend.${k.id}", now).apply()
            val spot = if (prefs.getBoolean("shareLocation", false))
                // A failed location lookup just sends without a spot.
                runCatching { Locator.lastKnown(c) }.getOrNull() else null
            DebugTools.log("finder: help check-in sent again after a restart")
            post(false, name, FinderResend.text(mine.text, batteryPercent(c), spot),
                false, to = k.code)
        }
    }

    /**
     * How a finder node can currently be reached: over Bluetooth, over any
     * other link, or not at all.
     */
    fun finderReach(node: String): FinderReach {
        val bleNodes = ble?.nodes() ?: emptySet()
        // Bluetooth is checked first, so it wins when a node is also reachable over another link.
        if (node in bleNodes) return FinderReach.BLUETOOTH
        if (node in nearbyNodes()) return FinderReach.OTHER
        val wifiNodes = wifi?.links?.nodes() ?: emptySet()
        if (node in wifiNodes) return FinderReach.OTHER
        return FinderReach.NONE
    }

    /** The name of the saved group with this code; null when unknown. */
    fun groupName(code: String?): String? {
        val c = app ?: return null
        if (code == null) return null
        // The current group wins over a saved other with the same code.
        return Groups.current(c)?.takeIf { it.code == code }?.name
            ?: Groups.others(c).firstOrNull { it.code == code }?.name
    }
  /**
   * Reads the whole store back: every packet opened with the keys held now, or from its history
   * copy once its message key is spent, sorted into what [apply] and the router take.
   */
  private fun scan(): Loaded {
    val now = System.currentTimeMillis()
    val recent = ArrayList<Packet>()
    val seen = HashSet<String>()
    val shown = ArrayList<Message>()
    val receipts = ArrayList<Pair<String, Message>>()
    val index = HashMap<String, StoreCap.Entry>()
    val own = HashSet<String>()
    val ownReceipts = HashSet<String>()
    val receiptIds = HashSet<String>()
    val future = ArrayList<String>()
    val pending = ArrayList<Pending>()
    val sent = ArrayList<Pair<String, String>>()
    val marks = HashMap<String, String>()
    val kept = HashMap<String, KeepLess.Held>()
    val reacted = ArrayList<Triple<String, Reactions.Entry?, String>>()
    try {
      val history = HashMap<String, ByteArray>()
      db?.rawQuery("SELECT id, data FROM h", null)?.use { q ->
        while (q.moveToNext()) history[q.getString(0)] = q.getBlob(1)
      }
      db?.rawQuery("SELECT id, ts, ttl, cipher, at FROM p", null)?.use { q ->
        while (q.moveToNext()) {
          val name = q.getString(0)
          val p = MeshRouter.clamp(Packet(StoreCap.packetId(name), q.getLong(1), q.getInt(2), q.getBlob(3)))
          val at = q.getLong(4)
          recent.add(p)
          seen.add(MeshRouter.key(p))
          if (MeshRouter.inFuture(p.ts, now)) future.add(name)
          // A message whose key is spent opens only from its history copy.
          val kind = when (val x = see(p) ?: history[name]?.let { fromHistory(name, it) }) {
            is Seen.Msg -> {
              val ok = check(x.k, x.o)
              if (ok == false) StoreCap.Kind.UNREADABLE else {
                val m = (if (ok == true) x.m else x.m.copy(verified = false)).let { if (it.id == name) it else it.copy(id = name) }
                marks[name] = x.o.mark
                if (m.sender == deviceId) own.add(p.id)
                if (!m.public && at != 0L) kept[name] = KeepLess.Held(at, p.ts, x.k.id)
                // Reactions, timer notices and leave notes never enter the feed.
                val quiet = m.silent || (!m.public && m.notice == Notice.Leave)
                if (quiet) {
                  reacted.add(Triple(name, if (ok == true) reaction(m, x.k, name) else null, x.o.mark))
                } else {
                  shown.add(m)
                  if (!m.public && m.sender == deviceId) sent.add(x.k.id to name)
                }
                if (ok == null) {
                  pending.add(if (quiet) Pending(x.k, x.o, null, reaction = name to reaction(m, x.k, name)) else Pending(x.k, x.o, null, row = name))
                }
                if (m.public) StoreCap.Kind.PUBLIC else StoreCap.Kind.GROUP
              }
            }
            is Seen.Receipt -> {
              val ok = check(x.k, x.o)
              receiptIds.add(MeshRouter.key(p))
              if (x.r.sender == deviceId) ownReceipts.add(p.id)
              if (ok != false && at != 0L) kept[name] = KeepLess.Held(at, p.ts, x.k.id)
              if (ok == true) receipts.add(x.k.id to x.r)
              if (ok == null) pending.add(Pending(x.k, x.o, x.r))
              StoreCap.received(ok)
            }
            is Seen.Intro -> {
              if (x.id == x.k.me) ownReceipts.add(p.id)
              // The store keeps keys without names, so a stored intro gives its member's name back.
              learn(x.k, x.id, x.pub, x.key, x.enc, x.name, x.ts, x.pq)
              if (x.k.isPublic) StoreCap.Kind.PUBLIC else doorKind(x.k, x.id, true)
            }
            is Seen.NewKey -> {
              if (x.o.message.sender == x.k.me) ownReceipts.add(p.id)
              doorKind(x.k, x.o.message.sender, signed(x))
            }
            else -> StoreCap.Kind.UNREADABLE
          }
          index[name] = StoreCap.Entry(name, p.ts, 18 + p.cipher.size, kind)
        }
      }
    } catch (e: RuntimeException) {
      DebugTools.log("store: can't read the stored packets: $e")
    }
    return Loaded(recent, seen, shown, receipts, index, own, ownReceipts, receiptIds, future, pending, sent, marks, kept, reacted)
  }

  private fun apply(l: Loaded) {

    if (l.future.isNotEmpty()) {
      DebugTools.log("store: ${l.future.size} packets dated ahead of this phone's clock stay stored")
    }
    synchronized(ids) {
      mine.addAll(l.own)
      myReceipts.addAll(l.ownReceipts)
      l.receiptIds.forEach { receiptIds.add(it) }
    }
    val added = HashSet<String>()
    for (m in l.messages) {
      val mark = l.marks[m.id]
      val left = mark?.let { shownAs[it] }
      // Another copy is already shown under this mark.
      if (left != null && left != m.id) continue
      if (messageIds.add(m.id)) { messages.add(m); added.add(m.id) }
      if (mark != null) {
        shownAs[mark] = m.id
      }
    }
    // Sorting runs only when new messages were added, which keeps the list ordered by timestamp.
    if (added.isNotEmpty()) messages.sortBy { it.ts }
    for ((group, id) in l.sent) deliveries.sent(group, id)
    for ((group, r) in l.receipts) deliveries.add(group, r)
    for ((row, shown, id) in l.reacted) {
      // Only fills a missing entry, so a mark already mapped by the message loop keeps its shown
      // id.
      if (!shownAs.containsKey(id)) shownAs[id] = row
      if (shown != null) reactions.add(row, shown)
    }
    for (w in l.pending) {
      if (w.receipt != null || w.reaction != null) {
        unchecked.receipt(w.o.key, w.k, w.o.message.sender, w)
      } else {
        // A message without a row waits under its own id.
        val row = w.row ?: w.o.message.id
        unchecked.message(w.o.key, w.k, w.o.message.sender, row,
          row in added, w)
      }
    }
    index.putAll(l.index)
    kept.putAll(l.kept)
    // Kept entries without a time that were already handed off.
    for (k in l.kept.filter { it.value.at == -1L && synchronized(ids) { handedOff.contains(it.key) } }.keys) {
      handedOffNow(k)
    }
    // Totals are recomputed over the whole index, not just the loaded entries.
    indexBytes = index.values.sumOf { it.size.toLong() }
    val d = index.values.filter { it.kind == StoreCap.Kind.DOOR }
    doorCount = d.size
    doorBytes = d.sumOf { it.size.toLong() }
  }

  private fun compact() {
    // Nothing is compacted until every key is loaded, or after the engine has stopped.
    if (!allKeys || stopped) return
    val now = System.currentTimeMillis()
    val expired = HashMap<String, Pair<List<Keyring.Epoch>, List<Keyring.Epoch>>>()
    val list = synchronized(keyCache) { keyCache.values.toList() }
    for (k in list) {
      if (k.removed && !k.isPublic) k.encs.rotateIfDue(clock())
      val gone = k.ring.expire(now)
      if (gone.isNotEmpty()) {
        saveRing(k)
        // Only old doors that a remaining epoch came through are kept.
        k.oldDoors = k.oldDoors.filter { d -> k.ring.all().any { it.via == d.code } }
        expired[k.id] = gone to k.ring.all()
      }
    }
    // Stored copies tied to the expired epochs are dropped below.
    val stale = copiesOf(expired)
    val clockNow = clock()
    val timers = HashMap<String, Long>()
    for (k in groupsHeld()) {
      observeTimer(k, clockNow)
      // Groups whose watch gives no deletion time get no entry in the timer map.
      timers[k.id] = k.watch.deletes(clockNow) ?: continue
    }
    val faded = HashSet<String>()
    val size = synchronized(messages) {
      val cut = System.currentTimeMillis() - WEEK
      val drop = LinkedHashSet<String>()
      // Unreadable packets and doors older than a week go.
      drop.addAll(index.values.filter {
        (it.kind == StoreCap.Kind.UNREADABLE || it.kind == StoreCap.Kind.DOOR) && it.ts < cut
      }.map { it.id })
      drop.addAll(stale)
      val listed = HashSet<String>()
      keepLessNow().let { drop.addAll(it); listed.addAll(it) }
      timerNow(timers, drop, clockNow).let { (gone, waiting) ->
        drop.addAll(gone); listed.addAll(gone); listed.addAll(waiting)
        faded.addAll(waiting)
      }
      forgetGone(this.gone.expire(now))
      val pub = index.values.filter { it.kind == StoreCap.Kind.PUBLIC }
      // Public packets are capped at 2000, and the cap is shared out across senders.
      if (pub.size > MAX_PUBLIC) {
        val shown = messages.filter { it.public }.associateBy { it.id }
        val written = synchronized(ids) { pub.filter { it.id in myReceipts }.map { it.id }.toHashSet() }
        drop.addAll(StoreCap.everyone(pub.map {
          // Counted under the verified sender, or a shared bucket otherwise.
          val m = shown[it.id]
          StoreCap.Held(it.id, it.ts, m?.let { m -> if (m.verified) m.sender.removePrefix("web-") else "not verified" } ?: "introductions", if (m == null) it.id in written else m.sender == deviceId)
        }, MAX_PUBLIC))
      }
      // Ids already being dropped are removed here, so the faded pass does not forget them as
      // well.
      faded.removeAll(drop)
      forgetStored(faded, false, listed)
      // Whatever is left is trimmed to the store's limits.
      val rest = index.values.filter { it.id !in drop }
      // Overflow is judged only on entries not already dropped, so those entries do not count
      // against the limits.
      drop.addAll(StoreCap.overflow(rest))
      forgetStored(drop, listed = listed)
      drop.size
    }
    compacting = false
    if (faded.isNotEmpty()) {
      DebugTools.log("timer: ${faded.size} message(s) gone, their packets still carried")
      notifyUi()
    }
    if (size > 0) { DebugTools.log("store: removed $size packets"); notifyUi() }
    scheduleDue()
  }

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

    /** Whether a shown message is one of the [gone] ids. */
    private fun isGoneMessage(gone: Set<String>, m: Message): Boolean = m.id in gone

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
        if (full) { compacting = true; io.execute { compact() } }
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
                // Nostr sends return early; they are marked as handed off once a relay takes them
                // ([relayTook]).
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

    /** One of this node's own packets that a relay took: it answered OK, or holds it already. */
    internal fun relayTook(id: String) {
        markHandedOff(id, Journey.Link.ofPeer(NostrLink.PEER))
        if (synchronized(ids) { id in myReceipts }) handedOffNow(id)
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

    /** How a door's packet is kept: as the group's own when it is ours (checked) or we are a
     *  member, else as a door's. */
    private fun doorKind(k: Keys, sender: String, ok: Boolean): StoreCap.Kind =
        StoreCap.door(ok && sender.removePrefix("web-") == k.me, k.joined && !k.removed)

    internal fun onDeliver(p: Packet) {
        var incoming: Message? = null
        var receiptKey: Keys? = null
        var newEpoch = false
        // The gone list is checked first, under the messages lock. see(p) is only called when the
        // list is non-empty, and only inside arrival().
        val again = synchronized(messages) {
            if (gone.size == 0) {
                GoneList.Arrival.READ
            } else {
                gone.arrival(MeshRouter.key(p)) { see(p) != null }.also {
                    // A CARRY packet is stored as unreadable so it can still be carried. It is
                    // never shown.
                    if (it == GoneList.Arrival.CARRY) {
                        save(p, StoreCap.Kind.UNREADABLE)
                    }
                }
            }
        }
        if (again != GoneList.Arrival.READ) {
            DebugTools.log("${p.id} again: on the gone list (high-risk mode or a group's timer), only carried")
            compactIfFull()
            return
        }
        synchronized(messages) {
            when (val x = see(p)) {
                is Seen.Intro -> {
                    save(p, if (x.k.isPublic) StoreCap.Kind.PUBLIC else doorKind(x.k, x.id, true))
                    val fresh = learn(x.k, x.id, x.pub, x.key, x.enc, x.name, x.ts, x.pq)
                    if (fresh) {
                        DebugTools.log("introduction ${p.id}: a new member key")
                    }
                    resolve(x.k, x.id)
                    val k = x.k
                    val at = System.currentTimeMillis()
                    // An admin hears about someone new asking to join, at most once per alert window.
                    if (fresh && !k.isPublic && !k.removed && x.id != k.me && !k.members.contains(x.id)) {
                        val admins = k.ring.currentOrNull()?.admins ?: emptyList()
                        // Only admins are alerted, and never about someone already declined.
                        if (admins.contains(k.me) && !declined(k).contains(x.id)) {
                            if (Joining.alertDue(joinAlertAt[k.id] ?: 0L, at)) {
                                joinAlertAt[k.id] = at
                                main.post {
                                    onIncoming?.invoke(
                                        Message(
                                            "join-${x.id}", System.currentTimeMillis(), x.id, x.name,
                                            "asks to join", group = k.code,
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
                is Seen.NewKey -> {
                    val ok = signed(x)
                    val was = x.k.ring.currentOrNull()
                    // After an accepted rekey, the stored intro time for this group is dropped.
                    if (acceptRekey(x)) {
                        newEpoch = true
                        app?.getSharedPreferences("mesh", Context.MODE_PRIVATE)?.edit()
                            ?.remove("introAt." + x.k.id)?.apply()
                    }
                    val k = x.k
                    save(p, doorKind(k, x.o.message.sender, ok))
                    if (x.door == k.door && ok && k.ring.behind(x.r, x.o.message.sender)) {
                        // Each answer waits a random 0–2999 ms, so devices seeing the same lag
                        // don't all answer at once.
                        main.postDelayed({ io.execute { answerBehind(k, x.r.made, was) } }, rnd.nextInt(3000).toLong())
                    }
                    if (k.ring.stillToRemove().isNotEmpty()) {
                        main.postDelayed({ io.execute { finishRemovals(k) } }, rnd.nextInt(3000).toLong())
                    }
                    sweepLeaving(k)
                    sweepQuiet(k)
                }
                is Seen.Msg -> {
                    val silent = !x.m.public && x.m.silent
                    if (!x.m.public && x.m.offRadio) {
                        val key = MeshRouter.key(p)
                        synchronized(ids) {
                            receiptIds.add(key)
                        }
                    }
                    val ok = check(x.k, x.o)
                    if (ok == false) {
                        save(p, StoreCap.Kind.UNREADABLE)
                        DebugTools.log("dropped ${p.id}: signature doesn't check")
                    } else {
                        // A packet counts as a repeat when it is already stored and either its
                        // mark has been shown or this device sent it.
                        if (index.containsKey(p.id) && (shownAs.containsKey(x.o.mark) || x.m.sender == deviceId)) {
                            DebugTools.log("${p.id} again: already shown")
                            // This leaves only the locked block. compactIfFull and notifyUi below
                            // still run.
                            return@synchronized
                        }
                        val at = clock()
                        val name = save(p, if (x.m.public) StoreCap.Kind.PUBLIC else StoreCap.Kind.GROUP, at)
                        if (!x.m.public && !kept.containsKey(name)) {
                            kept[name] = KeepLess.Held(at, p.ts, x.k.id)
                            dueSoon(x.k)
                        }
                        // An unverified message is kept but marked verified = false. If save()
                        // stored it under a different name, the message takes that name as its id.
                        val m = (if (ok == true) x.m else x.m.copy(verified = false)).let {
                            if (name == p.id) it else it.copy(id = name)
                        }
                        remember(name, x.k, x.o)
                        // Only a message whose signature checks consumes its leaf, and the changed
                        // key set is saved right away.
                        if (ok == true && x.o.leaf != null) {
                            x.o.leaf?.forget()
                            saveMessageKeys(x.k)
                        }
                        // Rejoining ends when another member's message is dated at or after
                        // rejoiningSince. This device's own messages never end it.
                        if (x.k.rejoining && m.sender != deviceId && m.ts >= x.k.rejoiningSince) {
                            setRejoining(x.k, 0L)
                        }
                        if (!m.public && m.notice == Notice.Leave) {
                            shownAs[x.o.mark] = name
                            if (ok == true) {
                                tookNote(x.k, x.o, true)
                            } else {
                                unchecked.receipt(
                                    x.o.key, x.k, x.o.message.sender,
                                    Pending(x.k, x.o, null, reaction = name to null),
                                )
                            }
                            DebugTools.log("received ${p.id} leave note verified=${ok == true}")
                        } else {
                            // A member's messages dated after their leave note are hidden. This
                            // device's own messages are exempt.
                            if (!m.public && m.sender != deviceId && leavingOf(x.k).hides(x.o.message.sender, m.ts)) {
                                DebugTools.log("received ${p.id}: dated after its sender's leave note, not shown")
                                return@synchronized
                            }
                            // Silent messages (reactions and timer notices) never enter the feed.
                            // Their mark maps to the stored name instead.
                            if (silent) {
                                shownAs[x.o.mark] = name
                                val entry = reaction(m, x.k, name)
                                if (ok == true) {
                                    if (entry != null) {
                                        reactions.add(name, entry)
                                    }
                                } else {
                                    unchecked.receipt(
                                        x.o.key, x.k, x.o.message.sender,
                                        Pending(x.k, x.o, null, reaction = name to entry),
                                    )
                                }
                                DebugTools.log(
                                    "received ${p.id} ${if (m.notice != null) "timer notice" else "reaction"}" +
                                        " verified=${ok == true} listed=${entry != null}"
                                )
                            } else {
                                if (!m.public && ok == true) {
                                    quietSaw(x.k, x.o, true)
                                }
                                val fresh = messageIds.add(m.id)
                                if (fresh) {
                                    // Keep the feed ordered by timestamp.
                                    messages.add(messages.indexOfLast { it.ts <= m.ts } + 1, m)
                                    shownAs[x.o.mark] = m.id
                                }
                                // null means the signer's key isn't known yet. The message waits
                                // in unchecked until the key arrives.
                                if (ok == null) {
                                    unchecked.message(x.o.key, x.k, x.o.message.sender, m.id, fresh, Pending(x.k, x.o, null))
                                }
                                if (fresh && !m.public && m.sender == deviceId) {
                                    deliveries.sent(x.k.id, m.id)
                                }
                                DebugTools.log(
                                    "received ${p.id} ${if (m.public) "public" else "group"} photo=${m.photo?.size ?: 0}" +
                                        " voice=${m.voice?.size ?: 0} verified=${m.verified}"
                                )
                                if (fresh && !m.public && m.sender != deviceId) {
                                    incoming = m
                                    receiptKey = x.k
                                }
                            }
                        }
                    }
                }
                is Seen.Receipt -> {
                    val ok = check(x.k, x.o)
                    val at = clock()
                    val name = save(p, StoreCap.received(ok), at)
                    // Receipts are held for expiry unless the signature fails. A receipt with an
                    // unknown signer is held too.
                    if (ok != false && !kept.containsKey(name)) {
                        kept[name] = KeepLess.Held(at, p.ts, x.k.id)
                        dueSoon(x.k)
                    }
                    val key = MeshRouter.key(p)
                    synchronized(ids) {
                        receiptIds.add(key)
                    }
                    when (ok) {
                        true -> {
                            deliveries.add(x.k.id, x.r)
                            quietReceipt(x.k, x.r)
                            val confirmed = it.blackout.mesh.Receipt.ids(x.r.text)
                            val mineNow = synchronized(ids) { confirmed.count { mine.contains(it) } }
                            DebugTools.log("receipt ${p.id} confirms ${confirmed.size} message(s), $mineNow of mine")
                        }
                        null -> unchecked.receipt(x.o.key, x.k, x.o.message.sender, Pending(x.k, x.o, x.r))
                        false -> DebugTools.log("dropped receipt ${p.id}: signature doesn't check")
                    }
                }
                else -> save(p, StoreCap.Kind.UNREADABLE)
            }
        }
        // incoming is only set for fresh group messages from others. The ack and the callback are
        // posted to the main thread after the lock is released.
        incoming?.let { m ->
            val key = receiptKey
            val how = Journey.Link.ofPeer(router?.source(p))?.let { Journey.Note.of(p.ttl, it) }
            main.post {
                if (key != null) {
                    ack(p.id, key, how)
                }
                onIncoming?.invoke(m)
            }
        }
        // A new epoch can make stored packets readable: rescan once, off this thread.
        if (newEpoch && rescanQueued.compareAndSet(false, true)) {
            io.execute {
                // The flag is cleared before scanning, so an epoch that arrives during the scan
                // queues another rescan.
                rescanQueued.set(false)
                val l = scan()
                // scan() runs without the lock. Only apply() takes it.
                synchronized(messages) {
                    apply(l)
                }
                nostr?.resubscribe()
                (listOfNotNull(active) + others).forEach { introIfDue(it) }
                notifyUi()
            }
        }
        compactIfFull()
        notifyUi()
    }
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
        val flattened = m.copy(mark = About.Target.of(o))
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
            mark = About.Target.of(s.opened)), k, s.opened, true)
    }

    /** Wraps a sealed payload in a packet, its timestamp hidden under the group's crypto. */
    private fun packet(crypto: GroupCrypto, id: String, ts: Long, cipher: ByteArray) =
        Packet(id, crypto.hideTime(ts, cipher), MAX_TTL, cipher)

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
            o.message.name.toByteArray(Charsets.UTF_8).size <= MAX_NAME_BYTES) {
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

    /** Queues a receipt; the first one of a batch starts the timer. */
    private fun ack(id: String, key: Keys, note: Journey.Note? = null) {
        val now = SystemClock.uptimeMillis()
        if (pendingAcks.isEmpty()) {
            firstAck = now
            main.postDelayed(::ackTimer, ReceiptBatch.QUIET_MS)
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
            main.postDelayed(::flushAcks, rnd.nextInt(ACK_SPREAD_MS).toLong())
        } else {
            // Re-checks at whichever comes first, 2 s after the last receipt or 10 s after the
            // first, and never sooner than 10 ms. For example, first=0, last=5000 and now=6000
            // gives a wait of 1000 ms.
            main.postDelayed(::ackTimer, maxOf(10L, minOf(lastAck + ReceiptBatch.QUIET_MS, firstAck + ReceiptBatch.MAX_WAIT_MS) - now))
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
        everyone: Boolean = false,
        jpeg: ByteArray? = null,
        group: String? = null,
        to: Message? = null,
        voice: ByteArray? = null,
    ): Boolean = post(false, name, text, everyone, jpeg, group, to, voice)


    fun sendFromBoard(who: String, text: String) {
        // Board posts are always flagged, and the sender's name is marked as coming from the
        // board.
        post(true, "$who (Wi-Fi board)", text, true)
    }
    /**
     * Post a message from the UI.
     *
     * The message is sealed, saved and added to [messages], then published
     * through the router. Returns true when nothing was posted; otherwise
     * whether the packet fits Meshtastic.
     */
    private fun post(
        board: Boolean,
        from: String,
        body: String,
        public: Boolean,
        photo: ByteArray? = null,
        to: String? = null,
        reply: Message? = null,
        voice: ByteArray? = null,
        quiet: Long? = null,
        writtenAt: Long? = null
    ): Boolean {
        // True means nothing was posted, so the caller has no size to report.
        if (stopped) return true
        /* Voice notes and quiet-clock changes only go to private groups. */
        if (voice != null && (public || board)) return true
        if (quiet != null && (public || board)) return true
        val r = router ?: return true
        val ts = writtenAt ?: System.currentTimeMillis()
        val group = to ?: activeCode
        /* Nothing is written to no group, or to a group being left. */
        if (!public && (group.isEmpty() || group == leaving)) return true
        // The active group is checked first, then the other held groups, then [keys] for the code.
        val target = if (public) null
            else active?.takeIf { it.code == group } ?: others.find { it.code == group }
                ?: keys(group)
        val keys = (if (public) publicKeys else target) ?: return true
        if (!public && keys.removed) return true
        // A quiet-clock change is never parked: it needs a joined group.
        if (quiet != null && (!keys.joined || group == leaving)) return true
        /* A group not joined yet: the post is parked. */
        if (!public && !keys.joined) {
            // Parked posts are keyed by the group's id, not its code. Only sender, text, photo and
            // voice are kept; a reply, quiet clock or written time is dropped.
            synchronized(waiting) {
                waiting.getOrPut(keys.id) { ArrayList() }
                    .add(Waiting(from, body, photo, voice))
            }
            return true
        }
        introIfDue(keys, writing = true)
        var quietApplied: Pair<About.Target?, Message>? = null
        // Id, sealing, saving and showing happen under one lock, so readers of [messages] never
        // see a saved post missing from the list.
        val (id, p) = synchronized(messages) {
            val cr = keys.group
            val id = Packet.newId(cr.mailbox)
            /* Board posts carry the sender prefixed with "web-". */
            val mailboxAddr = if (board) "web-${keys.me}" else keys.me
            /* Only a plain post to a private group carries a reply. */
            val about = if (public || board || quiet != null)
                null
            else
                reply?.let { About.target(it, keys.code) }?.let { About.Reply(it) }
            /* The finder note is added only when wanted and enabled. */
            val note = if (quiet == null && FinderNote.wanted(
                    body, public, board, photo != null, voice != null, about != null
                )
            ) app?.takeIf(FinderPrefs::writes)?.let { FinderNote.field(linkId) } else null
            val receipt = quiet?.let(QuietClock::field)
            val sealed =
                sealOne(keys, cr, public, id, ts, mailboxAddr, from, body, photo, about, voice, receipt, note)
            val p = packet(cr, id, ts, sealed.first)
            if (public) save(p, StoreCap.Kind.PUBLIC)
            else {
                save(p, StoreCap.Kind.GROUP, -1L)
                kept[id] = KeepLess.Held(-1L, p.ts, keys.id)
            }
            /* The sender slot carries the prefixed name on the board and
             * the device id otherwise. */
            val mine = Message(
                id, ts,
                if (board) mailboxAddr else deviceId,
                from, body, public,
                if (public) null else photo,
                if (public) null else target?.code,
                about = about,
                mark = sealed.second,
                voice = if (public) null else voice,
                notice = quiet?.let { Notice.Clock(it) }
            )
            messages.add(if (public) filtered(mine) else mine)
            messageIds.add(id)
            if (!public) deliveries.sent(keys.id, id)
            if (!public && !board)
                // Set only for private, non-board posts. Public and board posts never carry a
                // quiet clock (see above).
                quietApplied = sealed.second to mine
            id to p
        }
        if (!board) synchronized(ids) { mine.add(id) }
        /* A quiet-clock effect of this post applies here at once. */
        quietApplied?.let { (target, mine) ->
            QuietClock.effect(mine)?.let { effect ->
                quietApply(
                    keys, keys.me, id.take(16), target?.mark.orEmpty(), ts,
                    effect, body
                )
            }
        }
        // Published only after the lock is released, so the router is never called while
        // [messages] is held.
        r.publish(p, if (board) "board" else "")
        notifyUi()
        return Meshtastic.fits(p)
    }

    /**
     * Seals one message: with a message key from the group's current epoch
     * when one is available, otherwise with [GroupCrypto.seal]. Returns the
     * cipher and the target it can be answered under.
     */
    private fun sealOne(
        k: Keys,
        cr: GroupCrypto,
        public: Boolean,
        id: String,
        ts: Long,
        wire: String,
        from: String,
        text: String,
        photo: ByteArray?,
        about: About? = null,
        voice: ByteArray? = null,
        fifth: ByteArray? = null,
        note: ByteArray? = null
    ): Pair<ByteArray, About.Target?> {
        val e = if (public) null else k.ring.currentOrNull()
        val keys = e?.messageKeys
        // i is -1 when this device has no slot in the epoch's key list. takeNext is then not
        // called, and the post falls back to [GroupCrypto.seal].
        val i = keys?.index(k.me) ?: -1
        val n = if (i >= 0) keys?.takeNext() else null
        val mk = if (n != null) keys?.key(i, n) else null
        val keyed = e != null && keys != null && n != null && mk != null
        /* The finder note only travels on private posts that answer nothing. */
        val fifthOut = fifth ?: note?.takeIf { about == null && !public }
            ?.let { FinderNote.radioFirst(it, wire, from, text, keyed) }
        if (e != null && keys != null && n != null && mk != null) {
            val c = cr.sealWith(
                mk, i, n, id, ts, wire, from, text, photo,
                about = about, voice = voice, fifth = fifthOut
            ) { k.sign(it) }
            var mark: About.Target? = null
            // Opening the fresh cipher with the same key yields the target this message can be
            // answered under. If opening fails, the target stays null and the message cannot be
            // answered or reacted to.
            cr.openWith(mk, i, n, Packet(id, ts, 0, c), ts)?.let { o ->
                o.leaf = Leaf(e, i, n)
                remember(id, k, o)
                mark = About.Target.of(o)
            }
            /* Each message key is used once. */
            keys.forget(i, n)
            saveMessageKeys(k)
            return c to mark
        }
        // Public posts drop photo, reply, voice and the fifth field.
        val c = cr.seal(
            id, ts, wire, from, text, if (public) null else photo,
            about = if (public) null else about,
            voice = if (public) null else voice,
            fifth = if (public) null else fifthOut
        ) { k.sign(it) }
        // Public posts have no target and cannot be answered.
        val target = if (public) null
            else cr.openSigned(Packet(id, ts, 0, c))?.let { About.Target.of(it) }
        return c to target
    }

    /**
     * Whether [m] can be answered or reacted to: its group is held, private,
     * joined and not removed, and the message has a target.
     */
    fun canAnswer(m: Message): Boolean {
        val keys = held(m.group) ?: return false
        // Nothing is answerable once [stopped] is set.
        return !keys.isPublic && !keys.removed && keys.joined && !stopped &&
            About.target(m, keys.code) != null
    }

    /**
     * The reaction chips under [m], leaving out blocked senders. Empty when
     * the message has no target or its group is unknown.
     */
    fun chips(m: Message): List<Reactions.Chip> {
        val target = About.target(m, m.group) ?: return emptyList()
        val group = groupId(m.group) ?: return emptyList()
        // Without a context, no sender is treated as blocked.
        val muted = app?.let(Moderation::blocked)?.keys ?: emptySet()
        return synchronized(messages) {
            reactions.chips(group, target.key, deviceId) { Blocks.key(group, it) in muted }
        }
    }

    /**
     * Put or remove a reaction on a message. Sending the reaction already
     * in place sends an empty text, which removes it.
     */
    fun react(m: Message, emoji: String) {
        if (stopped || !canAnswer(m) || !ReactionList.sendable(emoji)) return
        val r = router ?: return
        val keys = held(m.group) ?: return
        val target = About.target(m, keys.code) ?: return
        introIfDue(keys, writing = true)
        val p = synchronized(messages) {
            val prior = reactions.mine(keys.id, target.key, deviceId)
            // Sending the emoji already in place sends an empty text, which removes the reaction.
            val text = if (prior?.text == emoji) "" else emoji
            val cr = keys.group
            val id = Packet.newId(cr.mailbox)
            /* Always later than the reaction it replaces. */
            val ts = maxOf(System.currentTimeMillis(), (prior?.ts ?: 0L) + 1)
            val p = packet(
                cr, id, ts,
                sealOne(
                    keys, cr, false, id, ts, keys.me, name, text, null,
                    About.Reaction(target)
                ).first
            )
            val own = MeshRouter.key(p)
            // Both ids are recorded before [publish], so they are in place before any copy of this
            // reaction comes back.
            synchronized(ids) {
                myReceipts.add(id)
                receiptIds.add(own)
            }
            save(p, StoreCap.Kind.GROUP, -1L)
            kept[id] = KeepLess.Held(-1L, p.ts, keys.id)
            /* Shown at once, before any echo comes back. */
            reactions.add(
                id, Reactions.Entry(keys.id, target.key, deviceId, text, ts, id)
            )
            p
        }
        r.publish(p)
        notifyUi()
    }

    /** What [journey] gives the screen. */
    class Journeyed(
        val steps: List<Journey.Step>,
        /** at least one member holds it, so it arrived with somebody, not from earshot */
        val carried: Boolean,
        /** someone read it */
        val confirmed: Boolean,
    )

    fun journey(m: Message, now: Long = System.currentTimeMillis()): Journeyed? {
        if (m.sender != deviceId || m.`public`) return null
        val readers = synchronized(messages) { deliveries.readers(m.id) }
        // Both sets are read under one hold of the lock, so the sent flag and the hand-off detail
        // always come from the same moment.
        val (sent, elsewhere) = synchronized(ids) {
            handedOff.contains(m.id) to handedOffOver[m.id]?.let(Journey.Left::parse)
        }
        return Journeyed(
            Journey.steps(m.ts, sent, elsewhere, readers, now),
            Journey.wasCarried(readers),
            readers.isNotEmpty(),
        )
    }

    /**
     * One group's rows, and no others (unlike [snapshot]).
     */
    fun groupRows(code: String?): List<Message> = synchronized(messages) {
        messages.filter { !it.`public` && it.group == code }
    }

    fun snapshot(): List<Message> {
        val cur = activeCode
        // activeCode is read once, so every row is filtered against the same group even if it
        // changes meanwhile.
        return shown(synchronized(messages) { messages.filter { it.`public` || it.group == cur } })
    }

    /**
     * Every row held.
     */
    fun snapshotAll(): List<Message> = shown(synchronized(messages) { messages.toList() })

    /** Drops group rows from others that the group's leave book hides. */
    private fun shown(all: List<Message>): List<Message> {
        // One map per call, handed to shownBook, so rows of the same group can share one book
        // within this pass.
        val books = HashMap<String, LeaveBook?>()
        return all.filter {
            // Public rows and our own rows are never hidden; a group with no leave book keeps
            // every row, since a null result is not true.
            it.`public` || it.sender == deviceId ||
                shownBook(books, it.group)?.hides(it.sender, it.ts) != true
        }
    }

    fun batterySaver(c: Context): Boolean =
        c.getSharedPreferences("mesh", Context.MODE_PRIVATE).getBoolean("batterySaver", false)

    fun setBatterySaver(on: Boolean) {
        if (stopped) return
        val c = app ?: return
        c.getSharedPreferences("mesh", Context.MODE_PRIVATE).edit().putBoolean("batterySaver", on).apply()
        ble?.setSaver(on)
        // The internet side is refreshed only when it already runs, so toggling the saver never
        // switches it on.
        if (nostr != null) setInternet(true)
        notifyUi()
    }

    fun shutdown() {
        // Queued acks are flushed before the links stop, while they can still go out.
        flushAcks()
        nostr?.stop().also { nostr = null }
        wifi?.stop().also { wifi = null }
        app?.let(Tor::stop)
    }

    fun canTell(code: String?): Boolean {
        val k = held(code) ?: return false
        return !stopped && router != null && !k.isPublic && !k.removed && k.joined && code != leaving
    }

    /** Whether we are an admin and no other member is. */
    fun onlyAdmin(code: String?): Boolean {
        val k = held(code) ?: return false
        val cur = k.ring.currentOrNull() ?: return false
        if (k.isPublic || k.removed || k.me !in cur.admins) return false
        val rest = cur.members.filterNot { it == k.me }
        // A group where we are the only member gives false. With members {me, A} and admins {me}
        // this is true; once A is an admin it is false.
        return rest.isNotEmpty() && rest.none { it in cur.admins }
    }

    /** Makes the given members admins by a rekey; [done] gets whether it went through. */
    fun handOver(code: String?, ids: List<String>, done: (Boolean) -> Unit) = io.execute {
        val k = held(code)
        val cur = k?.ring?.currentOrNull()
        var ok = false
        if (k != null && cur != null && !k.removed && k.me in cur.admins) {
            // Only current members who are not yet admins count, and each only once; if none are
            // left, no rekey is made and done gets false.
            val add = ids.map { memberId(k, it) }.filter { it in cur.members && it !in cur.admins }.distinct()
            if (add.isNotEmpty()) ok = makeRekey(k, emptyList(), null, cur.admins + add)
        }
        // done always runs on the main thread, whether or not the rekey happened.
        main.post { done(ok) }
        notifyUi()
    }

    /**
     * Seals and publishes a leave note to the group.
     *
     * @return the note's id, or null if it could not be sent.
     */
    fun sendLeaveNote(code: String?): String? {
        if (!canTell(code)) return null
        val k = held(code) ?: return null
        val r = router ?: return null
        val p = synchronized(messages) {
            val cr = k.group
            val id = Packet.newId(cr.mailbox)
            val ts = System.currentTimeMillis()
            val p = packet(
                cr, id, ts,
                sealOne(k, cr, false, id, ts, k.me, name, "\ud83d\udc4b I left the group", null,
                    fifth = LeaveNote.field).first,
            )
            save(p, StoreCap.Kind.GROUP, -1L)
            kept[id] = KeepLess.Held(-1L, p.ts, k.id)
            p
        }
        synchronized(ids) { mine += p.id }
        synchronized(told) { told[k.id] = p.id }
        // Publishing comes after the note is saved and recorded as ours.
        r.publish(p)
        DebugTools.log("leave note ${p.id} sent")
        return p.id
    }

    fun toldNote(code: String?): String? {
        val k = held(code) ?: return null
        return synchronized(told) { told[k.id] }
    }

    fun untold() {
        synchronized(told) { told.clear() }
    }

    fun noteLeft(id: String): Boolean = synchronized(ids) { handedOff.contains(id) }

    /** True while [code] is marked left and the group is still gone; clears the mark once it is back. */
    @Synchronized
    private fun leftColdBlocks(c: Context, code: String): Boolean {
        if (code !in leftCold) return false
        // While the group is still missing, the mark stays and keeps blocking.
        if (Groups.find(c, code) == null) return true
        leftCold -= code
        return false
    }

    fun isLeaving(): Boolean = leaving != null

    /** Waits up to [ms] for a running leave to finish. */
    fun awaitLeft(ms: Long) {
        // A 250 ms wait becomes 250,000,000 ns; nanoTime is used because it does not jump with
        // wall-clock changes.
        val end = System.nanoTime() + ms * 1000000L
        while (leaving != null && System.nanoTime() < end) {
            Thread.sleep(20L)
        }
    }

    fun leave(context: Context, code: String, keeping: String? = null, done: (SavedGroup?) -> Unit) {
        if (stopped) return
        // Only the application context is passed on to the background run.
        val c = context.applicationContext
        // Acks still queued for this group are dropped, and leaving is set before the background
        // run, so canTell turns false at once.
        held(code)?.let { k -> pendingAcks.removeAll { it.second.id == k.id } }
        leaving = code
        io.execute { leaveNow(c, code, keeping, done) }
    }
    private fun leaveNow(context: Context, code: String, note: String?, done: (SavedGroup?) -> Unit) {
        val k = held(code) ?: keys(code)
        val drop = HashSet<String>()
        val passedOn = HashSet<String>()

        // Collect the stored history entries and packets that belong to the group.
        runCatching {
            val key = getHistoryKey()
            db?.rawQuery("SELECT id,data FROM h", null)?.use { q ->
                while (q.moveToNext()) {
                    val id = q.getString(0)
                    // Without historyKey, history rows can't be opened, so only packets matched by
                    // see() are collected.
                    if (key != null) {
                        val saved = History.open(key, id, q.getBlob(1))
                        if (saved?.group == k.id) drop.add(id)
                    }
                }
            }
            db?.rawQuery("SELECT id,ts,ttl,cipher FROM p", null)?.use { q ->
                while (q.moveToNext()) {
                    val rowId = q.getString(0)
                    val packet = Packet(StoreCap.packetId(rowId), q.getLong(1), q.getInt(2), q.getBlob(3))
                    // A row is dropped if its id was already picked from history or if it opens
                    // with the group's keys.
                    if (!drop.contains(rowId) && see(packet, listOf(k)) == null) continue
                    drop.add(rowId)
                    passedOn.add(MeshRouter.key(packet))
                }
            }
        }.onFailure { problem ->
            DebugTools.log("leave: can't read the store: $problem")
        }

        // The leave note itself is kept, and its packet is still passed on.
        val noteKey = note?.let {
            drop.remove(it)
            // The note's packet is taken out of passedOn, and it is also excluded again at
            // forgetWhere below, so the router keeps relaying it.
            synchronized(messages) { packetKey(it) }?.also { held -> passedOn.remove(held) }
        }

        // Alert ids for everyone the group was tracking or knew about.
        val watched = synchronized(k.quietBook) {
            k.quietBook.clocks.keys + k.quietBook.checkIns.keys + k.quietBook.posted.keys
        }
        val people = watched + k.members + synchronized(k.known) { k.known.keys.toList() }
        val notices = people.map { it -> QuietAlerts.id(k.id, it) } + QuietAlerts.remindId(k.id)

        val wasActive = synchronized(messages) {
            note?.let {
                if (index.containsKey(it)) forgetStored(listOf(it), false)
            }
            messages.filter { it -> it.group == k.code }.mapTo(drop) { it -> it.id }
            val pieces = gone.forgetGroup(k.id)
            passedOn.addAll(pieces)
            for (piece in pieces) {
                // A piece may be stored under its own name or under its packet id.
                val reconstructed = StoreCap.packetId(piece)
                if (index.containsKey(piece)) {
                    drop.add(piece)
                    continue
                }
                // The packet id is dropped only when it maps back to this same piece, so an
                // unrelated entry that shares the id is kept.
                if (index.containsKey(reconstructed) && packetKey(reconstructed) == piece) drop.add(reconstructed)
            }
            forgetStored(drop)
            kept.values.removeAll { holding -> holding.group == k.id }
            forgetGone(pieces)
            runCatching { db?.delete("g", "grp = ?", arrayOf(k.id)) }
            synchronized(k.quietBook) {
                k.quietBook.clocks.clear()
                k.quietBook.checkIns.clear()
                k.quietBook.posted.clear()
            }
            runCatching { db?.delete("q", "grp = ?", arrayOf(k.id)) }
            Notifier.forgetGroup(context, notices)
            runCatching { db?.delete("k", "grp = ?", arrayOf(k.id)) }
            unchecked.forgetChannel(k)
            // Only this exact instance is removed, because the check uses identity (===).
            synchronized(keyCache) { keyCache.values.removeAll { it -> it === k } }
            others = others.filter { it !== k }
            // Checking and clearing active happens under the same lock that drops the messages, so
            // both change together.
            val was = active === k
            if (was) {
                active = null
                activeCode = ""
            }
            was
        }
        val alerts = router?.forgetWhere { packet ->
            val key = MeshRouter.key(packet)
            key != noteKey && (key in passedOn || see(packet, listOf(k)) != null)
        } ?: 0
        if (alerts > 0) DebugTools.log("left a group: $alerts packet(s) no longer passed on")
        synchronized(waiting) { waiting.remove(k.id) }
        joinAlertAt.remove(k.id)
        // Every dropped entry under both its stored name and its packet id, plus the note.
        val goneIds = drop.mapTo(HashSet()) { StoreCap.packetId(it) } + drop + listOfNotNull(note)
        val (handed, over) = synchronized(ids) {
            mine.removeAll(goneIds)
            myReceipts.removeAll(goneIds)
            handedOff.removeAll(goneIds)
            handedOffOver.keys.removeAll(goneIds)
            // The sets are read under the ids lock and written to preferences after the lock is
            // released.
            handedOff.toList() to saveOver(handedOffOver)
        }
        context.getSharedPreferences("mesh", Context.MODE_PRIVATE).edit()
            .putString("handedOff", handed.joinToString(","))
            .putString("handedOffOver", over)
            .apply()
        Moderation.forgetMessages(context, goneIds)
        NostrReports.sent(context, goneIds)
        // Drop the group's keys and door origins.
        k.encs.wipe()
        MemberKeys.forget(k.id)
        for (d in k.oldDoors + k.door) Vault.put(context, "origin.${d.id}", null)
        // Any vault entry naming the group goes too.
        context.getSharedPreferences("vault", Context.MODE_PRIVATE).all.keys
            .filter { it -> it.contains(k.id) }
            .forEach { it -> Vault.put(context, it, null) }
        // A threshold of -1 drops every entry from 0 upward.
        k.ring.dropAbove(-1L)
        synchronized(k.known) { k.known.clear() }
        context.getSharedPreferences("mesh", Context.MODE_PRIVATE).edit()
            .apply {
                // Remove every mesh setting that names the group, and its verification marks.
                context.getSharedPreferences("mesh", Context.MODE_PRIVATE).all.keys
                    .filter { it -> it.contains(k.id) }
                    .forEach { it -> remove(it) }
                // The prefix ends with "|", so entries of a group whose id only begins with k.id
                // are kept.
                putStringSet("checked", checkedSet().filterNot { has -> has.startsWith("${k.id}|") }.toSet())
                putStringSet("checkedInPerson", inPersonSet().filterNot { has -> has.startsWith("${k.id}|") }.toSet())
            }.apply()
        Moderation.forgetGroup(context, k.id)
        runCatching { VoiceAudio.forget() }
        ReadMarks.forget(context, k.code)
        // The group may have been reached under an older code than its current one.
        if (code != k.code) Groups.forget(context, code)
        // The return value is the group that remains after forgetting, or null if none does.
        val last = Groups.forget(context, k.code)
        synchronized(told) { told.remove(k.id) }
        leaving = null
        DebugTools.log("left a group: ${drop.size} packet(s) removed")
        // The app switches to another saved group only when the router is running, the left group
        // was active, and one remains.
        if (router != null && wasActive && last != null) savedGroupsChanged(last.code)
        else {
            nostr?.resubscribe()
            notifyUi()
        }
        if (router != null) quietPassNow() else quietOut?.arm(emptyList())
        // done runs on the main looper, whatever thread called leaveNow.
        main.post {
            done(Groups.current(context))
        }
    }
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
            if (change(k.quietBook)) { if (!stopped) saveQuiet(k.id, k.quietBook.getSaved()); true } else false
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

    /**
     * Checks stopped again since the timer may fire after a stop.
     */
    private val quietTimer = Runnable { if (!stopped) io.execute { quietPassNow() } }

    private fun quietSaw(k: Keys, o: GroupCrypto.Opened, checked: Boolean?) {
        if (stopped || k.isPublic) return
        val effect = QuietClock.effect(o.message) ?: return
        val sender = o.message.sender
        val counts = QuietClock.counts(
            sender, checked, o.opener,
            k.ring, leavingOf(k).hides(sender, o.message.ts),
        )
        if (!counts) return
        val target = About.Target.of(o)
        quietApply(k, sender, target.id, target.mark, o.message.ts, effect, o.message.text)
    }

    private fun quietApply(
        k: Keys, sender: String, id: String, mark: String, ts: Long,
        effect: QuietClock.Effect, text: String,
    ) {
        if (stopped || k.isPublic) return
        val now = quietNow()
        val high = highRiskNow()
        val changed = changeQuiet(k) { b ->
            when (effect) {
                is QuietClock.Effect.Clock -> b.take(sender, id, mark, ts, effect.deadline, QuietClock.spot(text), now, high)
                QuietClock.Effect.CheckIn -> b.checkIn(sender, ts, now, high)
            }
        }
        if (!changed) return
        DebugTools.log(
            "quiet: ${if (effect is QuietClock.Effect.Clock) {
                if (effect.deadline == 0L) "a stop" else "a clock"
            } else "a check-in"} taken${if (sender == k.me) " (this phone's)" else ""}",
        )
        quietChanged()
    }

    private fun quietChanged() {
        notifyUi()
        // Coalesces bursts of changes into one pass 300 ms later; the flag is cleared before the
        // pass so changes made during it queue another.
        if (quietQueued.compareAndSet(false, true)) {
            main.postDelayed({ quietQueued.set(false); quietPass() }, 300)
        }
    }

    private fun sweepQuiet(k: Keys, pass: Boolean = true) {
        if (k.isPublic || stopped) return
        // An empty book is skipped before the ring or the clock is read.
        if (synchronized(k.quietBook) { k.quietBook.isEmpty }) return
        val cur = k.ring.currentOrNull() ?: return
        val leaving = leavingOf(k)
        val now = quietNow()
        val high = highRiskNow()
        val timer = k.watch.deletes(clock())
        if (changeQuiet(k) { it.sweep(now, high, timer) { m -> m in cur.members && !leaving.left(m) } } && pass) quietChanged()
    }

    private fun quietReceipt(k: Keys, r: Message) {
        // Receipts from this phone are ignored; only those naming this phone's current clock id
        // change the book.
        if (k.isPublic || r.sender == deviceId) return
        val mine = synchronized(k.quietBook) { k.quietBook.clock(k.me) } ?: return
        if (mine.id !in Receipt.ids(r.text)) return
        if (changeQuiet(k) { it.addKeeper(k.me, mine.id, r.sender) }) notifyUi()
    }

    fun quietPass() {
        if (stopped) return
        io.execute { quietPassNow() }
    }

    private fun quietPassNow() {
        if (stopped) return
        val c = app ?: return
        val out = quietOut
        val now = quietNow()
        val hide = AppLock.enabled(c)
        val coming = ArrayList<QuietAlert>()
        val over = ArrayList<String>()
        var wake: Long? = null
        fun soon(at: Long) {
            // Keeps the earliest of all times given.
            wake = wake?.let { minOf(it, at) } ?: at
        }
        for (k in groupsHeld()) {
            // pass = false because this pass already runs; letting the sweep queue another would
            // loop.
            sweepQuiet(k, pass = false)
            val book = quietOf(k)
            if (book.isEmpty) continue
            // Each clock is handled once per pass: armed for later, dropped, posted now, or left
            // for a later pass.
            for ((cl, due) in book.alerts(now, k.me)) {
                if (due is QuietClock.Due.At) {
                    soon(due.at)
                    // A future alert is marked armed only when there is an output to hold it.
                    if (out != null) {
                        coming.add(quietAlert(k, cl, late = false, hide = hide, at = due.at))
                        changeQuiet(k) { it.note(cl.member, cl.mark, scheduled = true) }
                    }
                    continue
                }
                if (due == QuietClock.Due.None) {
                    changeQuiet(k) { it.note(cl.member, cl.mark, alerted = true) }
                    continue
                }
                // Without an output, due alerts stay in the book untouched so a later pass can
                // still post them.
                if (out == null) continue
                val late = due == QuietClock.Due.Late
                // Null means the alert can no longer be posted; a time ahead of now only sets the
                // wake.
                val at = book.postableAt(cl, late, now)
                if (at == null) {
                    changeQuiet(k) { it.note(cl.member, cl.mark, alerted = true) }
                    continue
                }
                if (at > now) {
                    soon(at)
                    continue
                }
                out.post(quietAlert(k, cl, late = late, hide = hide, at = now))
                DebugTools.log("quiet: alert now, ${if (late) "learned late" else "on time"}${if (hide) ", without names" else ""}")
                changeQuiet(k) { it.note(cl.member, cl.mark, alerted = true); it.didPost(cl, now) }
            }
            // Alerts of other members' clocks that are no longer armed are taken down
            for (cl in book.clocks.values) {
                // This phone's own clock is left out here; its reminder is taken down below.
                if (cl.member != k.me && !book.armed(cl.member)) over.add(QuietAlerts.id(k.id, cl.member))
            }
            val mine = book.clock(k.me)
            if (mine == null || !book.armed(k.me)) {
                over.add(QuietAlerts.remindId(k.id)) // there's no mine here anymore, for whatever reason
                continue
            }
            if (mine.deadline > now) soon(mine.deadline)
            if (!mine.alerted) {
                val remindAt = QuietClock.remindAt(mine.ts, mine.deadline)
                if (remindAt != null) {
                    if (remindAt > now) {
                        soon(remindAt)
                        if (out != null) coming.add(quietReminder(k, mine, hide, remindAt))
                    } else if (now < mine.deadline && out != null) {
                        out.post(quietReminder(k, mine, hide, now))
                        changeQuiet(k) { it.note(k.me, mine.mark, alerted = true) }
                    }
                }
            }
        }
        if (out != null) {
            out.take(over)
            out.arm(coming.sortedBy { it.at })
        }
        DebugTools.log("quiet: pass, ${coming.size} to come${if (out == null) ", no alerts here" else ""}")
        notifyUi()
        // Only one wake timer is ever pending; each pass replaces the last.
        main.removeCallbacks(quietTimer)
        // Wakes half a second after the earliest time found, held between 1 s and 1 hour: a wake
        // 10 s away waits 10.5 s, one already past waits 1 s, one 3 hours away waits 1 hour and
        // the next pass reckons again.
        wake?.let { main.postDelayed(quietTimer, (it - now + 500).coerceIn(1000L, 60 * 60_000L)) }
    }

    /**
     * Called when a quiet alarm rings: posts the alerts that are due, saves the changed books
     * and returns the alerts still to come, or null when they have to be armed again.
     */
    fun quietAlarmRang(c: Context, due: List<QuietAlert>, out: QuietOut): List<QuietAlert>? {
        if (stopped) return emptyList()
        // While the router runs, the live pass handles alarms, so nothing is returned to arm. The
        // check repeats under the lock in case the router started meanwhile.
        if (router != null) { quietPass(); return emptyList() }
        synchronized(this) {
            if (stopped) return emptyList()
            if (router != null) { quietPass(); return emptyList() }
            val now = quietNow()
            if (app == null) app = c.applicationContext
            if (db == null) {
                runCatching { db = Db(c.applicationContext).writableDatabase }
                    .onFailure { DebugTools.log("quiet: can't open the store: $it") }
            }
            // Without the store only alerts still in the future are handed back to be armed.
            val d = db ?: return due.filter { it.at > now }
            // Sealed clocks can't be read without the history key: arm again
            if (getHistoryKey() == null && quietSealed(d)) {
                DebugTools.log("quiet: the alarm rang, the clocks can't be opened right now: armed again")
                return null
            }
            sealPlainClocks()
            val books = quietBooks(d) ?: return due.filter { it.at > now }
            val r = QuietRang.handle(due, books, now)
            for (p in r.post) out.post(p)
            r.changed.forEach { g -> saveQuiet(g, books.getValue(g).getSaved()) }
            // Dropped is what is neither posted nor left: 5 due, 2 posted and 1 left means 2
            // dropped.
            DebugTools.log("quiet: the alarm rang, ${r.post.size} posted, ${r.left.size} to come, ${due.size - r.post.size - r.left.size} dropped")
            return r.left
        }
    }

    /**
     * Empty when no context is held yet.
     */
    private fun hm(ms: Long): String = app?.let { clock(it, ms) } ?: ""

    /** The alert for a member's clock that ran out; in hide mode it names no one. */
    private fun quietAlert(k: Keys, cl: QuietBook.Clock, late: Boolean, hide: Boolean, at: Long): QuietAlert {
        val name = quietName(k, cl.member)
        val group = groupName(k.code) ?: "your group"
        val title = QuietWords.alertTitle(name, late, hm(cl.deadline))
        return QuietAlert(
            QuietAlerts.id(k.id, cl.member),
            cl.mark, at,
            if (hide) "DarkProof" else title,
            if (hide) "A check-in clock in your group ran out. Open DarkProof."
            else QuietWords.alertBody(name, hm(cl.ts), late, quietPosition(k, cl)?.let { hm(it) }),
            title,
            QuietWords.banner(name, group),
            k.code, false, false,
        )
    }

    /** The reminder that this phone's own clock ends soon. */
    private fun quietReminder(k: Keys, mine: QuietBook.Clock, hide: Boolean, at: Long): QuietAlert {
        val title = QuietWords.remindTitle(hm(mine.deadline))
        return QuietAlert(
            QuietAlerts.remindId(k.id), mine.mark, at,
            if (hide) "DarkProof" else title,
            if (hide) "Your check-in clock ends soon. Open DarkProof." else "Check in now?",
            title, "Check in now?",
            k.code, true, !hide,
        )
    }

    /** How a member is named in quiet alerts: the name, whether it is checked, whether another member shares it, and the key's emoji. */
    private fun quietName(k: Keys, member: String): String {
        // Only current members count toward a shared name; empty names compare as "Someone" on
        // both sides, so two unnamed members count as sharing.
        val members = k.members.toSet()
        val (n, pub, others) = synchronized(k.known) {
            Triple(
                k.known[member]?.name ?: "",
                k.known[member]?.pub,
                k.known.entries.filter { it.key != member && it.key in members }.map { it.value.name },
            )
        }
        val name = n.ifEmpty { "Someone" }
        val key = Vouch.key(name)
        val shared = others.any { Vouch.key(it.ifEmpty { "Someone" }) == key }
        val emoji = pub?.let { P256.emoji(it).map(Fingerprint.EMOJI::get) } ?: emptyList()
        return QuietWords.who(name, isChecked(k.code, member), shared, emoji)
    }
    /** Short, user-facing rendering of a member's advisory spot. `member` may
     *  carry the `web-` prefix, which is dropped before the lookup. */
    fun quietName(code: String?, member: String): String? {
        val k = held(code)?.takeIf { !it.isPublic }
            ?: return null
        return quietName(k, member.removePrefix("web-"))
    }

    /** The latest time `cl.member` shared a position: their clock's timestamp if
     *  it carries a spot, or their newest verified check-in in this group. Null
     *  in high-risk mode or when nothing has been shared. */
    private fun quietPosition(k: Keys, cl: QuietBook.Clock): Long? {
        if (highRiskNow()) return null
        val check = synchronized(messages) {
            messages.lastOrNull {
                !it.public && it.group == k.code && it.verified &&
                    it.sender == cl.member && CheckIn.spot(it.text) != null
            }?.ts
        }
        // Takes the newer of the two times: the clock's timestamp counts only when the clock
        // carries a spot. Null when neither exists.
        return listOf(if (cl.spot != null) cl.ts else null, check).filterNotNull().maxOrNull()
    }

    /** This member's own clock and the state it resolves to, read together.
     *  Null unless a clock is set, resolves to a state and is armed. */
    fun quietOwn(code: String?, now: Long = quietNow()):
        Pair<QuietBook.Clock, QuietBook.State>? {
        val k = held(code)?.takeIf { !it.isPublic } ?: return null
        // One lock for all three reads.
        return synchronized(k.quietBook) {
            val cl = k.quietBook.clock(k.me)
            val st = k.quietBook.state(k.me, now)
            if (cl == null || st == null || !k.quietBook.armed(k.me)) null
            else cl to st
        }
    }

    /** The state a peer's clock resolves to now; null for ourselves. */
    fun quietState(code: String?, member: String,
                   now: Long = quietNow()): QuietBook.State? {
        val k = held(code)?.takeIf { !it.isPublic } ?: return null
        val id = memberId(k, member)
        if (id == k.me) return null  // our own clock isn't "their" state; see quietOwn
        return synchronized(k.quietBook) { k.quietBook.state(id, now) }
    }

    /** Names of the current members keeping a quiet clock for us; a member
     *  without a known name reads "Someone". Empty outside a private group or
     *  without a current epoch. */
    fun quietKeepers(code: String?): List<String> {
        val k = held(code)?.takeIf { !it.isPublic } ?: return emptyList()
        val cur = k.ring.currentOrNull() ?: return emptyList()
        val leaving = leavingOf(k)
        val keepers = synchronized(k.quietBook) {
            k.quietBook.keptBy(k.me) {
                // Only members of the current epoch who are not tombstoned count as keepers;
                // without a leave book nobody is excluded.
                cur.members.contains(it) && leaving?.left(it) != true
            }
        }
        return keepers.map { id ->
            val nick = synchronized(k.known) { k.known[id]?.name?.takeIf(String::isNotEmpty) }
            nick ?: "Someone"
        }
    }

    /** Send our quiet clock to a group. `deadline` maps the send time to an
     *  absolute deadline; zero stops the clock and leaves the spot out. */
    fun sendClock(code: String?, deadline: (Long) -> Long, spot: Spot?): Boolean {
        if (code == null || !canTell(code)) return false
        val now = System.currentTimeMillis()
        val persistent = deadline(now)
        if (!QuietClock.valid(persistent, now)) return false
        // A stopped clock (zero deadline) never carries a spot, even if one was given.
        post(false, name, QuietClock.text(persistent, now, if (persistent == 0L) null else spot), false,
            to = code, quiet = persistent, writtenAt = now)

        // Minutes round down by integer division, so 90_000 ms reports 1 min.
        DebugTools.log("quiet: clock " + (if (persistent == 0L) "stopped" else "of ${(persistent - now) / 60_000} min") + " sent")
        return true
    }

    /** Reads the string array stored under `n`. */
    private fun loadRingIds(o: JSONObject, n: String): List<String> =
        o.getJSONArray(n).let { a -> (0 until a.length()).map(a::getString) }

    /**
     * `optString` yields "" for a missing key; that and a stored empty string both read as null.
     */
    private fun loadRingText(o: JSONObject, n: String): String? =
        o.optString(n).ifEmpty { null }

    /**
     * An absent key gives null, but a present value that is not an int throws.
     */
    private fun loadRingInt(o: JSONObject, n: String): Int? = if (o.has(n)) o.getInt(n) else null

    /** The id of the key in [all] that removed [member] from [k], or null when none did. */
    private fun groupLinesMemberName(all: List<Keyring.Epoch>, k: Keys, member: String): String? =
        all.lastOrNull { it.removes == member && member != k.me }?.id

    private fun groupLinesName(k: Keys, id: String): String =
        synchronized(k.known) { k.known[id]?.name }?.takeIf(String::isNotEmpty) ?: "Someone"

    /**
     * Sentence-start form of the name; the object form below uses lower-case "you".
     */
    private fun groupLinesSubject(k: Keys, id: String): String =
        if (id == k.me) "You" else groupLinesName(k, id)

    private fun groupLinesObj(k: Keys, id: String): String =
        if (id == k.me) "you" else groupLinesName(k, id)

    // Caches the non-empty leave book of each private group, null for the rest.
    private fun shownBook(books: HashMap<String, LeaveBook?>, code: String?): LeaveBook? =
        books.getOrPut(code ?: "") {
            // A null result is not stored by `getOrPut`, so groups without a non-empty leave book
            // are looked up again on every call. A null code shares the "" key.
            held(code)?.takeIf { !it.isPublic }?.let { leavingOf(it) }
                ?.takeIf { !it.isEmpty() }
        }

    // Keeps the earliest wake-up time.
    private fun quietPassNowSoon(wake: Ref.ObjectRef<Long>, at: Long) {
        // Replaces the wake-up when none is set yet or when `at` is strictly earlier; an equal or
        // later time leaves it unchanged.
        if (wake.element?.let { at < it } != false) wake.element = at
    }
    /** A member we've met — used to verify their signatures. */
    private class Known(val pub: ByteArray, val key: PublicKey,
                        val enc: ByteArray?, val name: String, val encAt: Long = 0L,
                        val pq: ByteArray? = null)
    /** One group code's crypto: the group key and its receipt, intro and rekey keys. */
    private class Door(val code: String) {
        val crypto = GroupCrypto(code)
        val receipts = crypto.receipts()
        val intros = crypto.intros()
        val rekeys = crypto.rekeys()
        val id = crypto.groupId()
    }
    private class Keys(code: String, c: Context) {
        /** The door of the group's current code. */
        @Volatile var door = Door(code)

        /** Doors of earlier codes. */
        @Volatile var oldDoors: List<Door> = emptyList()
        /** The group's stable id: the origin id stored for this door,
         *  else the door's own id. */
        val id = run {
            // The stable id is read once, from the door held at construction; replacing door later
            // leaves id, pair and encs unchanged.
            val bytes = Vault.get(c, "origin." + door.id)
            bytes?.toString(Charsets.UTF_8) ?: door.id
        }
        val ring = Keyring()
        /** Random delay of up to six hours for this member's weekly work. */
        val weeklyDelay = rnd.nextInt(21_600_000).toLong()

        /** This member's private identity — signs every word they say. */
        val pair = MemberKeys.forGroup(id)
        val pub = P256.compress(pair.public)
        /**
         * Derived from the compressed public key, so it changes only if the key pair changes.
         */
        val me = P256.memberId(pub)
        /** This member's encryption keys for the group. */
        val encs = EncKeys(c, id)
        /**
         * Access-ordered map: every get() moves the entry to the end, so iteration runs from least
         * to most recently used member.
         */
        val known = LinkedHashMap<String, Known>(16, 0.75f, true)
        /** When this group's messages disappear. */
        @Volatile var watch = Disappear.Watch()
        val watchLock = Any()

        /** The code of the current door. */
        val code: String get() = door.code
        /** The current epoch's group key, or the door's before joining. */
        val group: GroupCrypto get() = ring.currentOrNull()?.group ?: door.crypto
        /** The current epoch's receipt key, or the door's. */
        val receipts: GroupCrypto get() = ring.currentOrNull()?.receipts ?: door.receipts
        /** Introductions always use the door's key. */
        val intros: GroupCrypto get() = door.intros
        val rekeys: GroupCrypto get() = door.rekeys
        /** The current epoch's members, empty until joined. */
        val members: List<String> get() = ring.currentOrNull()?.members ?: emptyList()
        /** Admitted into the group: the ring has a current epoch. */
        val joined: Boolean get() = ring.currentOrNull() != null
        /** Set once this member has been removed; null otherwise. */
        @Volatile var removedAt: Pair<Long, Int>? = null
        /** Who removed this member, if known. */
        @Volatile var removedBy: String? = null
        @Volatile var leftOut: LeftOut? = null
        /** Whether this group has been closed. */
        @Volatile var closed = false
        val rejoining get() = rejoiningSince > 0L
        /**
         * Zero means not rejoining; any positive value makes rejoining true.
         */
        @Volatile var rejoiningSince = 0L
        /**
         * True from the moment removedAt is set; removedBy may still be null.
         */
        val removed get() = removedAt != null
        val encPub: ByteArray get() = encs.currentPub()
        fun sign(msg: ByteArray): ByteArray = P256.sign(pair.private, msg)
        /**
         * Follows the current door, so it changes if the door is replaced with another code.
         */
        val isPublic: Boolean get() = code == "blackout-public"
        /** This group's leave records. */
        val leaveBook = LeaveBook()
        /** This group's quiet clocks. */
        val quietBook = QuietBook()
    }
}
