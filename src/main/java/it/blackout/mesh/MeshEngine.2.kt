package it.blackout.mesh

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.os.Handler
import android.os.Looper
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The mesh engine: holds each group's keys, the stored packets and messages, and the
 * transports that carry them.
 */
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
    private val io = Executors.newSingleThreadExecutor()
    private var app: Context? = null
    // One database for everything this engine remembers; null until start opens it.
    private var db: SQLiteDatabase? = null

    private val unchecked = KeyWait<Keys, Pending>()

    private val waiting = java.util.HashMap<String, MutableList<Waiting>>()

    private const val ACK_SPREAD_MS = 20000

    private const val MAX_NAME_BYTES = 200

    private const val MAX_KNOWN = 500

    /**
     * 72 hours in milliseconds, 259200000.
     */
    private const val INTRO_EVERY = 72L * 60 * 60 * 1000

    private val rnd = SecureRandom()
    private val rescanQueued = AtomicBoolean()

    /** Each group's keys, opened and kept. */
    private val keyCache = HashMap<String, Keys>()

    private var publicKeys: Keys? = null

    /** The keys of the group opened at start. */
    @Volatile
    private var active: Keys? = null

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

    private val messages = ArrayList<Message>()
    private val messageIds = HashSet<String>()
    private val shownAs = HashMap<String, String>()
    private var deliveries = Deliveries()
    private var reactions = Reactions()

    private var index: HashMap<String, StoreCap.Entry> =
        HashMap()
    private var indexBytes = 0L

    private var doorCount = 0
    private var doorBytes = 0L
    private val kept = HashMap<String, KeepLess.Held>()

    private val gone = GoneList()

    private val joinAlertAt = HashMap<String, Long>()

    @Volatile
    private var compacting = false

    // Lock for the handed-off ids and where they went.
    private val ids = Any()
    private val receiptIds = RecentIds(20000)

    private val mine = HashSet<String>()

    private val myReceipts = HashSet<String>()

    // Restored from preferences on start.
    private var handedOff = RecentIds(2000)
    private val handedOffOver = HashMap<String, String>()

    @Volatile
    private var fromRelays = FromRelays()

    private val pendingAcks = java.util.ArrayList<Triple<String, Keys, Journey.Note>>()

    private var firstAck = 0L
    private var lastAck = 0L

    @Volatile
    var router: MeshRouter? = null
        private set

    @Volatile
    var stopped = false
        private set

    var sender: ((String, Packet) -> Unit)? = null
    var lora: LoraLink? = null
    var meshcore: MeshCoreLink? = null
    var ble: BleLink? = null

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

    @Volatile
    private var helpLookedAt = false

    private const val OVER_PREF = "handedOffOver"

    @Volatile
    internal var historyKeyHeld: ByteArray? = null
    private val historyLock = Any()

    const val BOARD = "board"

    private val told = java.util.HashMap<String, String>()
    @Volatile
    private var quietOut: QuietOut? = null
    @Volatile
    private var quietAhead = 0L
    private val quietQueued = AtomicBoolean()
    private val quietTimer = Runnable { quietPass() }

    @Volatile
    private var leaving: String? = null

    private val leftCold = java.util.HashSet<String>()

    @Synchronized
    fun start(c: Context, name: String, code: String) {
        // Once stopped, the engine never starts again; a second call while running is ignored.
        if (router != null || stopped) return
        if (leftColdBlocks(c, code)) return
        app = c.applicationContext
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
            ::transmit,
            ::receive,
            maxBytes = 98,
            forwardDelayMs = 3000,
            relayOk = NostrLink::relayOk,
            packetKey = ::packetKey,
        ).also {
            // Seeds the router with what was already stored and seen, so old packets are not
            // forwarded or taken as new again.
            it.restore(loaded.recent, loaded.seen) { key -> relayed.from(key) }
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
                ::currentKeys,
                ::otherKeys,
                tor,
                ::arrived,
                ::relayStatus,
                fromRelays
            ).also { it.start() }
        }
        // Tor is stopped on the main thread whenever the internet link will not go through it.
        if (!on || !tor) {
            main.post { Tor.stop(c) }
        }
        notifyUi()
    }
}
