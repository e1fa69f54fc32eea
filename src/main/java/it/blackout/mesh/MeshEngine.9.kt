package it.blackout.mesh

import android.content.Context
import java.security.PublicKey

object MeshEngine {

    private var app: Context? = null

    /** Derived keys, cached per room. */
    private val keyCache = HashMap<String, Keys>()

    @Volatile
    private var activeCode: String = ""
    private val messages = ArrayList<Message>()
    private val ids = Any()
    private val myReceipts = HashSet<String>()
    @Volatile
    private var router: MeshRouter? = null
    @Volatile
    private var stopped: Boolean = false
    private var sender: ((String, Packet) -> Unit)? = null
    private lateinit var deviceId: String

    /** What this device shows as its name to the other members. */
    private lateinit var name: String

    /** Verifies the signature of an opened message: false if the ring shuts
     *  the sender out, null if the sender's key is not known yet. */
    private fun check(k: Keys, o: GroupCrypto.Opened, had: Boolean = false): Boolean? {
        // Web senders carry a "web-" prefix. Stripping it maps them to the same key id as the
        // device.
        val id = o.message.sender.removePrefix("web-")
        // The shut-out check runs before any key lookup, so a shut-out sender gives false even
        // when its key is not known yet.
        if (k.ring.shutOut(id, o.message.ts, had)) return false
        val key: PublicKey? = if (id == k.me) {
            k.pair.public
        } else {
            synchronized(k.known) { k.known[id]?.key } ?: return null
        }
        return P256.verify(key!!, o.digest, o.signature)
    }

    /** Sends our introduction to the group when it is due: at most once every
     *  three days, unless the keys were just rotated. */
    private fun introIfDue(k: Keys, writing: Boolean = false) {
        val c = app ?: return
        val r = router ?: return
        if (k.removed) return
        val prefs = c.getSharedPreferences("mesh", 0)
        val now = System.currentTimeMillis()
        if (k.isPublic) {
            // Time of our latest message in the public room.
            val last = synchronized(messages) {
                // Messages sent from this device or from our web id both count as ours.
                messages.filter { it.public && (it.sender == deviceId || it.sender == "web-" + k.me) }
                    .maxOfOrNull { it.ts }
            }
            if (!PublicIntro.wanted(writing, last, now)) return
        }
        // Only private rooms rotate. A rotation sends the introduction at once, skipping the
        // three-day wait.
        val rotated = !k.isPublic && k.encs.rotateIfDue(clock())
        // 259200000 ms is 3 × 86,400,000, which is three days. A room with no stored time reads 0,
        // so its first introduction is due.
        if (!rotated && now - prefs.getLong("introAt." + k.id, 0L) < 259200000L) return
        val id = Packet.newId(k.intros.mailbox)
        val intro = if (k.isPublic) {
            // The leading byte marks the layout: 2 for the public room, 3 for a group, whose
            // introduction also carries the current pq key.
            byteArrayOf(2) + k.pub + k.encPub
        } else {
            byteArrayOf(3) + k.pub + k.encPub + k.encs.currentPq()
        }
        val p = k.intros.packet(
            id, now,
            k.intros.seal(id, now, k.me, if (k.isPublic) "" else name, "", body = intro) {
                P256.sign(k.pair.private, it)
            }
        )
        synchronized(ids) { myReceipts.add(id) }
        synchronized(messages) {
            save(p, if (k.isPublic) StoreCap.Kind.PUBLIC else StoreCap.Kind.GROUP)
        }
        prefs.edit().putLong("introAt." + k.id, now).apply()
        r.publish(p)
        DebugTools.log("introduction sent to " + (if (k.isPublic) "Everyone" else "a group"))
    }

    val currentCode: String
        get() = activeCode

    private fun tagOf(code: String?): String? =
        synchronized(keyCache) { keyCache[code ?: "blackout-public"] }?.id

    private fun checkedSet(): Set<String> =
        app?.getSharedPreferences("mesh", 0)?.getStringSet("checked", emptySet()) ?: emptySet()

    fun isChecked(code: String?, id: String): Boolean {
        val t = tagOf(code) ?: return false
        // The trailing "|" after the id keeps id "ab" from matching an entry stored for "abc"
        // under the same tag.
        return checkedSet().any { it.startsWith(t + "|" + id + "|") }
    }

    private fun inPersonSet(): Set<String> =
        app?.getSharedPreferences("mesh", 0)?.getStringSet("checkedInPerson", emptySet()) ?: emptySet()

    fun checkedHow(code: String?, id: String): CheckedHow? {
        val t = tagOf(code) ?: return null
        return Checked.how(checkedSet(), inPersonSet(), t, id)
    }

    fun markChecked(code: String?, id: String, name: String, how: CheckedHow = CheckedHow.EMOJI) {
        // Once stopped, nothing more is written to preferences.
        if (stopped) return
        val c = app ?: return
        val t = tagOf(code) ?: return
        val checked = Checked.marked(checkedSet(), t, id, name)
        c.getSharedPreferences("mesh", 0).edit()
            .putStringSet("checked", checked)
            .putStringSet("checkedInPerson", Checked.inPerson(inPersonSet(), checked, t, id, how))
            .apply()
        notifyUi()
    }

    fun unmarkChecked(code: String?, id: String) {
        if (stopped) return
        val c = app ?: return
        val t = tagOf(code) ?: return
        c.getSharedPreferences("mesh", 0).edit()
            .putStringSet("checked", Checked.unmarked(checkedSet(), t, id))
            .putStringSet("checkedInPerson", Checked.unmarked(inPersonSet(), t, id))
            .apply()
        notifyUi()
    }

    fun newKeyFor(code: String?, id: String, name: String): Boolean {
        if (id == deviceId) return false
        val t = tagOf(code) ?: return false
        val checked = checkedSet()
        // With nothing checked yet, no key is ever reported as new.
        return checked.isNotEmpty() && Checked.newKey(checked, t, id, name)
    }

    /** The group a code opens, also through one of its previous doors. */
    fun groupId(code: String?): String? {
        if (code == null) return null
        val keys = synchronized(keyCache) {
            // An exact code match wins before old doors are searched.
            keyCache[code] ?: keyCache.values.firstOrNull { k -> k.oldDoors.any { it.code == code } }
        }
        return keys?.id
    }

    /** The code a group has moved to, if [code] is one of its old doors. */
    fun movedCode(code: String): String? {
        val c = app ?: return null
        val keys = synchronized(keyCache) {
            keyCache.values.firstOrNull { k -> k.oldDoors.any { it.code == code } }
        }
        keys?.let { return it.door.code }
        val door = Door(code).id
        // Without an origin entry, the door's own id is used.
        val id = Vault.get(c, "origin.$door")?.let { String(it, Charsets.UTF_8) } ?: door
        // Gives null when the stored door code equals the given one, meaning the group has not
        // moved.
        return Vault.get(c, "door.$id")?.let { String(it, Charsets.UTF_8) }?.takeIf { it != code }
    }

    fun myPublicKey(code: String?): ByteArray? =
        synchronized(keyCache) { keyCache[code ?: "blackout-public"] }?.pub

    fun publicKeyOf(code: String?, id: String): ByteArray? {
        val k = synchronized(keyCache) { keyCache[code ?: "blackout-public"] } ?: return null
        return synchronized(k.known) { k.known[id.removePrefix("web-")]?.pub }
    }
}
