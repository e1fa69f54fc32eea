package it.blackout.mesh

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

object MeshEngine {

    /** What [journey] gives the screen. */
    class Journeyed(
        val steps: List<Journey.Step>,
        /** at least one member holds it, so it arrived with somebody, not from earshot */
        val carried: Boolean,
        /** someone read it */
        val confirmed: Boolean,
    )

    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor()

    private var app: Context? = null

    @Volatile private var others: List<Keys> = emptyList()

    @Volatile private var activeCode = ""

    private val messages = ArrayList<Message>()
    private var deliveries = Deliveries()
    private val kept = HashMap<String, KeepLess.Held>()

    /** Lock for [mine], [handedOff] and [handedOffOver]. */
    private val ids = Any()
    private val mine = HashSet<String>()
    private var handedOff = RecentIds()
    private val handedOffOver = HashMap<String, String>()

    private val pendingAcks = ArrayList<Triple<String, Keys, Journey.Note>>()

    @Volatile private var router: MeshRouter? = null
    @Volatile private var stopped = false
    private var sender: ((String, Packet) -> Unit)? = null
    private var ble: BleLink? = null
    @Volatile private var wifi: WifiLink? = null
    @Volatile private var nostr: NostrLink? = null

    private var deviceId = ""
    private var name = ""

    /** Group id to the id of the leave note we sent there. */
    private val told = HashMap<String, String>()

    /** Code of the group being left, while that runs. */
    @Volatile private var leaving: String? = null
    private val leftCold = HashSet<String>()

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
        val books = HashMap<String, LeaveBook>()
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
        ble?.saver = on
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
            val p = cr.packet(
                id, ts,
                sealOne(k, cr, false, id, ts, k.me, name, "\ud83d\udc4b I left the group", null,
                    field = LeaveNote.field).first,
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

    fun leave(context: Context, code: String, keeping: String? = null, done: (SavedGroup) -> Unit) {
        if (stopped) return
        // Only the application context is passed on to the background run.
        val c = context.applicationContext
        // Acks still queued for this group are dropped, and leaving is set before the background
        // run, so canTell turns false at once.
        held(code)?.let { k -> pendingAcks.removeAll { it.second.id == k.id } }
        leaving = code
        io.execute { leaveRun(c, code, keeping, done) }
    }
}
