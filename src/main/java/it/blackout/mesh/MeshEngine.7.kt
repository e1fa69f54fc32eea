package it.blackout.mesh

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object MeshEngine {
    private val main = Handler(Looper.getMainLooper())
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    @SuppressLint("StaticFieldLeak")
    private var app: Context? = null
    private val keyCache = HashMap<String, Keys>()
    @Volatile private var activeCode = ""

    private lateinit var messages: ArrayList<Message>
    private lateinit var gone: GoneList
    private lateinit var ids: Any
    private lateinit var name: String
    @Volatile private var leaving: String? = null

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
                val made = makeRekey(k, emptyList(), null, removes = m)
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

    @Volatile private var stopped = false

    private class LeftOut(val number: Long, val rank: Int, val tries: Int)

    private fun signed(x: Seen.NewKey): Boolean {
        /**
         * The maker's id must match the sender before the signature is checked. A key that fails
         * to decompress is rejected.
         */
        if (P256.memberId(x.r.maker) != x.o.message.sender) return false
        val pub = P256.decompress(x.r.maker) ?: return false
        return P256.verify(pub, x.o.digest, x.o.signature)
    }

    private fun answerBehind(k: Keys, made: Long, at: Keyring.Epoch) {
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

}
