package it.blackout.mesh

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

object MeshEngine {

    private val main = Handler(Looper.getMainLooper())
    // Single worker thread; group changes run here, off the main thread.
    private val io = Executors.newSingleThreadExecutor()
    @Volatile
    private var stopped = false
    private lateinit var deviceId: String
    private lateinit var name: String

    // Invite pins built from the current key's admins, at most five.
    fun invitePins(code: String): String? {
        val keys = held(code) ?: return null
        val admins = keys.ring.currentOrNull()?.admins ?: emptyList()
        // Admins with no known public key are dropped before take(5), so the pins are the first
        // five admins whose key is known, in admin order.
        return admins.mapNotNull { id ->
            if (id == keys.me) keys.pub
            else synchronized(keys.known) { keys.known[id]?.pub }
        }.take(5).joinToString("") { invitePinsPin(it) }
    }

    // Whether this phone was removed from the group.
    fun removed(code: String?): Boolean = held(code)?.removed ?: false

    // The invite is closed, and this phone has not joined or is still rejoining.
    fun inviteClosed(code: String?): Boolean =
        held(code)?.let { it.closed && (!it.joined || it.rejoining) } ?: false

    fun rejoining(code: String?): Boolean = held(code)?.rejoining ?: false

    private val keyCache = HashMap<String, Keys>()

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
            SecurityWords.keyOldEnough(cur.since, now, 86_400_000L) &&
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
            it.ts to LeaveWords.line(groupLinesName(k, it.member), authored = !admin)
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
                after.made to (groupLinesSubject(k, after.by) + " made " + groupLinesObj(k, id) + " an admin")
            } +
            // A removal the member asked for reads as a leave.
            listOfNotNull(after.removes?.let { id ->
                val asked = leaving.removals[after.id]?.member == id
                // This reads as a leave only when the leave book holds a removal under this key's
                // id for the same member.
                after.made to
                    if (asked) LeaveWords.line(groupLinesName(k, id), authored = false)
                    else groupLinesSubject(k, after.by) + " removed " + groupLinesObj(k, id)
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

}
