package it.blackout.mesh

import android.os.Handler
import android.os.Looper
import java.util.HashMap
import kotlin.collections.ArrayList
import kotlin.jvm.internal.Ref
import org.json.JSONObject

object MeshEngine {
    private val main = Handler(Looper.getMainLooper())
    private val messages = ArrayList<Message>()
    private val ids = Any()
    private var name = ""
    @Volatile private var leaving: String? = null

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
                cur.members.contains(it) && leaving?.isTombstoned(it) != true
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
            toGroup = code, liveUntil = persistent, clock = now)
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
}
