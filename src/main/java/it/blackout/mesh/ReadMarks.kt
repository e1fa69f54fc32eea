package it.blackout.mesh

import android.content.Context

/**
 * Per-thread "last read" timestamp, in local SharedPreferences, used to count what arrived
 * after a thread was last opened. Keyed by a hash of the channel code so the prefs file
 * holds no channel code in plaintext.
 */
object ReadMarks {
    private fun prefs(c: Context) = c.getSharedPreferences("read", Context.MODE_PRIVATE)
    private fun key(code: String) = code.hashCode().toString()

    /** When [code] was last opened, in ms; 0 if never. */
    fun lastRead(c: Context, code: String): Long = prefs(c).getLong(key(code), 0L)

    /** Mark [code] read up to [ts]. It only ever moves forward, so a stale call can't undo it. */
    fun markRead(c: Context, code: String, ts: Long) {
        // The comparison keeps the mark from moving back; an equal or older ts writes nothing.
        if (ts > lastRead(c, code)) prefs(c).edit().putLong(key(code), ts).apply()
    }

    /** How many non-public messages in [code] arrived after it was last read. Your own
     *  sends are not counted. */
    fun unread(c: Context, all: List<Message>, code: String): Int {
        val since = lastRead(c, code)
        // A mark of 0 counts every matching message. With strict >, a message stamped exactly at
        // the mark counts as read.
        return all.count { !it.public && it.group == code && it.ts > since && it.sender != MeshEngine.deviceId }
    }

    /** Move the read mark of [old] over to [new], so the new code keeps what had been read. */
    fun rename(c: Context, old: String, new: String) {
        prefs(c).edit().putLong(key(new), lastRead(c, old)).remove(key(old)).apply()
    }

    fun forget(c: Context, code: String) {
        prefs(c).edit().remove(key(code)).apply()
    }
}
