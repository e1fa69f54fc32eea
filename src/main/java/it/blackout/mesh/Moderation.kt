package it.blackout.mesh

import android.content.Context
import org.json.JSONObject

// Everything reaches you by default, and you filter. A block hides a cluster
// from this device until you unblock it. What may be blocked is decided by Blocks.
object Moderation {

    private fun prefs(c: Context) = c.getSharedPreferences("mesh", Context.MODE_PRIVATE)

    /**
     * Volatile so a cache written on one thread is seen by readers on another.
     */
    @Volatile
    private var blockedCache: Map<String, String>? = null

    @Volatile
    private var hiddenCache: Set<String>? = null

    /** Blocked clusters: key -> display name. */
    fun blocked(c: Context): Map<String, String> {
        blockedCache?.let { return it }
        val m = runCatching {
            // An unreadable stored value reads as no blocks rather than throwing.
            JSONObject(prefs(c).getString("blocked", "{}")!!).let { o ->
                o.keys().asSequence().associateWith { o.getString(it) }
            }
        }.getOrDefault(emptyMap())
        blockedCache = m
        return m
    }

    /** Hide a message's cluster on this device; false when it can't be blocked. */
    fun block(c: Context, m: Message): Boolean {
        val channel = channelOf(m) ?: return false
        if (!Blocks.canBlock(m, MeshEngine.deviceId)) return false
        // The key joins channel and sender. The display name is kept only for showing in the block
        // list.
        saveBlocked(c, blocked(c) + (Blocks.key(channel, m.sender) to m.name))
        return true
    }

    fun unblock(c: Context, key: String) = saveBlocked(c, blocked(c) - key)

    /** The channel a message belongs to. */
    private fun channelOf(m: Message): String? =
        if (m.public) "everyone" else MeshEngine.groupId(m.group)

    private fun saveBlocked(c: Context, m: Map<String, String>) {
        // The cache is set before the asynchronous apply(), so reads in this process see the
        // change at once.
        blockedCache = m
        prefs(c).edit().putString("blocked", JSONObject(m).toString()).apply()
    }

    /** Drop the blocks of a group that has gone. */
    fun forgetGroup(c: Context, groupId: String) {
        val b = blocked(c)
        // Block keys of a group start with its id and "|". Only those are dropped.
        val rest = b.filterKeys { !it.startsWith("$groupId|") }
        // No write when nothing matched.
        if (rest.size != b.size) saveBlocked(c, rest)
    }

    /** Ids of messages hidden on this device. */
    fun hidden(c: Context): Set<String> {
        hiddenCache?.let { return it }
        // Copied because the set SharedPreferences returns must not be modified.
        val s = prefs(c).getStringSet("hidden", emptySet())!!.toSet()
        hiddenCache = s
        return s
    }

    /** Bounded to the last 2000 ids. */
    fun hide(c: Context, messageId: String) {
        // The new id goes last, so takeLast keeps it while trimming to 2000.
        val s = (hidden(c) + messageId).toList().takeLast(2000).toSet()
        hiddenCache = s
        prefs(c).edit().putStringSet("hidden", s).apply()
    }

    /** Let go of ids of messages we no longer hold, so they don't fill the
     *  list's cap. */
    fun forgetMessages(c: Context, ids: Collection<String>) {
        val h = hidden(c)
        val rest = h - ids.toSet()
        if (rest.size != h.size) {
            hiddenCache = rest
            prefs(c).edit().putStringSet("hidden", rest).apply()
        }
    }

    /** Should this message be shown? Not if it is hidden, or from a blocked cluster. */
    fun visible(c: Context, m: Message): Boolean {
        if (m.id in hidden(c)) return false
        val b = blocked(c)
        // With no blocks, the Blocks lookup is skipped entirely.
        return b.isEmpty() || !Blocks.hides(b.keys, channelOf(m), m.sender)
    }
}
