package it.blackout.mesh

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.SecureRandom

object MeshEngine {
    private var app: Context? = null
    private val rnd = SecureRandom()
    private val keyCache = HashMap<String, Keys>()
    @Volatile private var stopped = false

    /* ---------- persistence ---------- */

    /** Loads a private group's saved state into its keys. */
    private fun loadRing(k: Keys) {
        val c = app ?: return
        if (k.isPublic) return
        // Epochs first.
        Vault.get(c, "epochs.${k.id}")?.let { raw -> runCatching {
            val a = JSONArray(String(raw, Charsets.UTF_8))
            for (i in 0 until a.length()) { val o = a.getJSONObject(i)
                // A missing "k" loads as Int.MAX_VALUE, and a missing "t" falls back to the "made"
                // time.
                k.ring.add(Keyring.Epoch(o.getLong("n"), o.getLong("made"),
                    o.getString("s").chunked(2).map { it.toInt(16).toByte() }.toByteArray(),
                    loadRingIds(o, "m"), loadRingIds(o, "a"),
                    loadRingText(o, "c"), loadRingText(o, "v"), loadRingText(o, "r"), loadRingText(o, "b"),
                    o.optInt("k", Int.MAX_VALUE), null, o.optLong("t", o.getLong("made")),
                    loadRingInt(o, "tr"), o.optBoolean("th", false), loadRingInt(o, "tv"), loadRingText(o, "tb"),
                    o.optBoolean("tc", false))) }
        } }
        // The chain's per-message keys, after the epochs they belong to exist.
        Vault.get(c, "mkeys.${k.id}")?.let { raw -> runCatching {
            val dis = DataInputStream(raw.inputStream())
            val map = HashMap<String, MessageKeys>()
            // Each entry is a UTF id, an int length, then that many bytes, read until the stream
            // runs out. Entries whose bytes fail to decode are skipped, and a truncated stream
            // abandons the rest through runCatching.
            while (dis.available() > 0) { val id = dis.readUTF(); val n = dis.readInt()
                val b = ByteArray(n); dis.readFully(b); MessageKeys.decode(b)?.let { map[id] = it } }
            // Entries are looked up by epoch id, then by hash.
            k.ring.all().forEach { e -> map[e.id]?.let { e.messageKeys = it } ?: map[e.hash]?.let { e.messageKeys = it } }
        } }
        // Opened parts, once joined.
        if (k.joined) Vault.get(c, "parts.${k.id}")?.let { k.ring.restoreParts(String(it, Charsets.UTF_8).split(",").filter { s -> s.isNotEmpty() }) }
        // Earlier doors: every via the ring has seen, except the current code.
        k.oldDoors = k.ring.all().mapNotNull { it.via }.distinct().filter { it != k.code }.map { Door(it) }
        // The door record is written only when the latest move carries the current code and no
        // door is saved yet.
        if (k.ring.lastMove()?.code == k.code && Vault.get(c, "door.${k.id}") == null) Vault.put(c, "door.${k.id}", k.code.toByteArray())
        // Removal, rejoin and closed state.
        val p = c.getSharedPreferences("mesh", 0)
        // The stored value is "time:number" with an optional third ":by" part.
        p.getString("removedAt.${k.id}", null)?.let { val parts = it.split(":"); k.removedAt = parts[0].toLong() to parts[1].toInt(); k.removedBy = parts.getOrNull(2) }
        k.rejoiningSince = p.getLong("rejoining.${k.id}", 0L)
        if (p.getBoolean("closed.${k.id}", false)) { k.closed = true; k.ring.closed = true }
        // A group founded here gets its first epoch once.
        if (!k.joined && Groups.founded(c).contains(k.code)) {
            // Epoch 1 gets a fresh random 32-byte secret, with this device as the only member and
            // admin.
            k.ring.add(Keyring.Epoch.fresh(1, System.currentTimeMillis(), ByteArray(32).also { rnd.nextBytes(it) },
                listOf(k.me), listOf(k.me), timerRaw = 0, timerCounts = true))
            // The ring is saved before the code leaves the founded set, so this runs only once per
            // code.
            saveRing(k); Groups.setFounded(c, Groups.founded(c) - k.code); DebugTools.log("epoch 1 made for a group founded here")
        }
        p.getString("timer.${k.id}", null)?.let { Disappear.Watch.parse(it)?.let { w -> synchronized(k.watchLock) { k.watch = w } } }
        observeTimer(k, clock())
        p.getString("leaving.${k.id}", null)?.let { s -> LeaveBook.parse(s.split("\n"))?.let { b ->
            synchronized(k.leaveBook) { k.leaveBook.records.putAll(b.records); k.leaveBook.removals.putAll(b.removals) } } }
    }

    /** A copy of the group's leaving records. */
    private fun leavingOf(k: Keys): LeaveBook = synchronized(k.leaveBook) { k.leaveBook.copy() }

    /** Apply a mutation to the leaving records and save them. */
    private fun changeLeaving(k: Keys, change: (LeaveBook) -> Boolean): Boolean {
        // The change runs under the records' lock and the saved lines are snapshotted there too;
        // nothing is written when the change reports no effect, and false is returned.
        val saved = synchronized(k.leaveBook) { if (change(k.leaveBook)) k.leaveBook.saved else null } ?: return false
        // Once stopped, the change still counts as applied but is no longer persisted.
        if (stopped) return true
        app?.getSharedPreferences("mesh", 0)?.edit()?.apply {
            // An empty record list deletes the key rather than storing an empty string.
            if (saved.isEmpty()) remove("leaving.${k.id}") else putString("leaving.${k.id}", saved.joinToString("\n"))
            apply()
        }
        return true
    }

    private fun saveMessageKeys(k: Keys) { val c = app ?: return
        synchronized(k) {
            val b = ByteArrayOutputStream()
            val dos = DataOutputStream(b)
            // Uses the same layout the loader reads back. Epochs without message keys write no
            // entry.
            for (e in k.ring.all()) { val enc = e.messageKeys?.encode() ?: continue; dos.writeUTF(e.id); dos.writeInt(enc.size); dos.write(enc) }
            Vault.put(c, "mkeys.${k.id}", b.toByteArray())
        }
    }

    /** Saves the group's message keys, epochs and opened parts. */
    private fun saveRing(k: Keys) { saveMessageKeys(k)
        val c = app ?: return
        val a = JSONArray()
        val timers = k.ring.timers()
        for (e in k.ring.all()) {
            // The secret is stored as two lowercase hex digits per byte, e.g. 0x0A becomes "0a",
            // which the loader splits back with chunked(2).
            val o = JSONObject().put("n", e.number).put("made", e.made)
                .put("s", e.secret.joinToString("") { "%02x".format(it) })
                .put("m", JSONArray(e.members)).put("a", JSONArray(e.admins)).put("c", e.code ?: "").put("v", e.via ?: "")
                .put("r", e.removes ?: "").put("b", e.by ?: "").put("k", e.rank).put("t", e.taken)
            e.timerRaw?.let { o.put("tr", it) }; if (e.timerSetHere) o.put("th", true)
            timers[e.id]?.let { t -> t.seconds?.let { o.put("tv", it) }; t.by?.let { o.put("tb", it) }; if (t.counts) o.put("tc", true) }
            a.put(o)
        }
        Vault.put(c, "epochs.${k.id}", a.toString().toByteArray())
        saveParts(k)
    }

    /** Saves the opened parts to their own record. */
    private fun saveParts(k: Keys) { val c = app ?: return
        k.ring.partsToSave()
        Vault.put(c, "parts.${k.id}", k.ring.openedParts().joinToString(",").toByteArray())
    }

    fun found(c: Context, code: String) = Groups.setFounded(c, Groups.founded(c) + code)
    /**
     * True only for a cached private group that is not yet joined. A null code gives false.
     */
    fun joining(code: String?) = code != null && synchronized(keyCache) { keyCache[code] }?.let { !it.isPublic && !it.joined } == true

}
