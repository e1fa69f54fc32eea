package it.blackout.mesh

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.security.SecureRandom
import java.util.concurrent.Executors

object MeshEngine {
    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor()
    private var app: Context? = null
    private val waiting = HashMap<String, MutableList<Waiting>>()
    private val rnd = SecureRandom()
    private val keyCache = HashMap<String, Keys>()
    private val messages = ArrayList<Message>()
    private val kept = HashMap<String, KeepLess.Held>()
    private val ids = Any()
    private val receiptIds = RecentIds()
    private val myReceipts = HashSet<String>()
    @Volatile
    private var router: MeshRouter? = null
    @Volatile
    private var stopped = false
    private var sender: ((String, Packet) -> Unit)? = null
    private var name = ""
    @Volatile
    private var dueAt = 0L
    private val dueLock = Any()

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
            group.packet(id, ts, sealOne(k, group, false, id, ts, k.me, name, GroupTimer.notice(seconds), null, fifth = GroupTimer.field(seconds)).first).also {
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
            pinned = pinned, removedBy = k.removedBy, names = Invite.names(pins, r.maker),
            others = otherCodes(k), timer = GroupTimer.read(x.o.fifth)) { box -> x.door.open(box, k.me) }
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
            // A note from a different epoch starts a fresh set of leavers and sequences.
            if (it.epoch != epoch) {
                it.epoch = epoch; it.left.clear(); it.sequences.clear()
            }
            it.sequences.add(o.message.id)
            it.left.add(who)
        }) return
        notifyUi()
        main.postDelayed({ io.execute { removeLeaver(k, who) } }, rnd.nextInt(3000).toLong())
    }

}
