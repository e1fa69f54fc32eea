package it.blackout.mesh

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper

object MeshEngine {

    private val main = Handler(Looper.getMainLooper())

    private var db: SQLiteDatabase? = null
    private val unchecked = KeyWait<Keys, Pending>()
    private val waiting = HashMap<String, List<Waiting>>()
    private val keyCache = HashMap<String, Keys>()

    @Volatile private var active: Keys? = null
    @Volatile private var others: List<Keys> = emptyList()
    @Volatile private var activeCode: String = ""

    private val messages = ArrayList<Message>()
    private var index = HashMap<String, StoreCap.Entry>()
    private val kept = HashMap<String, KeepLess.Held>()
    private val gone = GoneList()
    private val joinAlertAt = HashMap<String, Long>()
    private val ids = Any()
    private val mine = HashSet<String>()
    private val myReceipts = HashSet<String>()
    private lateinit var handedOff: RecentIds
    private val handedOffOver = HashMap<String, String>()

    @Volatile private var router: MeshRouter? = null
    @Volatile private var nostr: NostrLink? = null

    private lateinit var name: String
    private val told = HashMap<String, String>()

    @Volatile private var leaving: String? = null
    @Volatile private var quietOut: QuietOut? = null

    private fun leaveNow(context: Context, code: String, note: String?, done: (SavedGroup) -> Unit) {
        val k = held(code) ?: keys(code)
        val drop = HashSet<String>()
        val passedOn = HashSet<String>()

        // Collect the stored history entries and packets that belong to the group.
        runCatching {
            val key = historyKey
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
            done(currentGroup(context))
        }
    }
}
