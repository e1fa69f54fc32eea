package it.blackout.mesh

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object MeshEngine {

    private val main = Handler(Looper.getMainLooper())

    /** The one background thread the work here runs on. */
    private val io = Executors.newSingleThreadExecutor()

    private var app: Context? = null

    private var db: SQLiteDatabase? = null
    private val mine = HashSet<String>()
    @Volatile private var router: MeshRouter? = null

    /** Once set, the work here no longer runs. */
    @Volatile private var stopped = false
    private var sender: ((groupId: String, packet: Packet) -> Unit)? = null
    private lateinit var deviceId: String
    private lateinit var name: String

    @Volatile private var leaving: String? = null
    @Volatile private var quietOut: QuietOut? = null
    private val quietQueued = AtomicBoolean()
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
        val changed = changeQuiet(k) { b -> b.take(effect, sender, id, mark, ts, text, now, high) }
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
        if (synchronized(k.quietBook) { k.quietBook.isEmpty() }) return
        val cur = k.ring.currentOrNull() ?: return
        val leaving = leavingOf(k)
        val now = quietNow()
        val high = highRiskNow()
        val timer = k.watch.deletes(clock())
        if (changeQuiet(k) { it.sweep(now, high, timer, cur, leaving) } && pass) quietChanged()
    }

    private fun quietReceipt(k: Keys, r: Message) {
        // Receipts from this phone are ignored; only those naming this phone's current clock id
        // change the book.
        if (k.isPublic || r.sender == deviceId) return
        val mine = synchronized(k.quietBook) { k.quietBook.clock(k.me) } ?: return
        if (mine.id !in Receipt.ids(r.text)) return
        if (changeQuiet(k) { it.receipt(k.me, mine, r) }) notifyUi()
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
            if (book.isEmpty()) continue
            // Each clock is handled once per pass: armed for later, dropped, posted now, or left
            // for a later pass.
            for ((cl, due) in book.alerts(now, k.me)) {
                if (due is QuietClock.Due.At) {
                    soon(due.at)
                    // A future alert is marked armed only when there is an output to hold it.
                    if (out != null) {
                        coming.add(quietAlert(k, cl, late = false, hide = hide, at = due.at))
                        changeQuiet(k) { it.markArmed(cl) }
                    }
                    continue
                }
                if (due == QuietClock.Due.None) {
                    changeQuiet(k) { it.dropAlert(cl) }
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
                    changeQuiet(k) { it.dropAlert(cl) }
                    continue
                }
                if (at > now) {
                    soon(at)
                    continue
                }
                out.post(quietAlert(k, cl, late = late, hide = hide, at = now))
                DebugTools.log("quiet: alert now, ${if (late) "learned late" else "on time"}${if (hide) ", without names" else ""}")
                changeQuiet(k) { it.markAlerted(cl, now) }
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
                        changeQuiet(k) { it.markReminded(k.me, mine) }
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
            r.changed.forEach { g -> saveQuiet(g, books.getValue(g).saved) }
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
}
