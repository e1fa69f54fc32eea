package it.blackout.mesh

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import kotlin.text.Charsets

object MeshEngine {
    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor()

    private var app: Context? = null
    private var db: SQLiteDatabase? = null
    private val keyCache = HashMap<String, Keys>()

    @Volatile private var active: Keys? = null

    @Volatile private var others: List<Keys> = emptyList()

    @Volatile private var stopped: Boolean = false

    @Volatile private var activeCode: String = ""

    @Volatile private var linkId: String = ""

    @Volatile private var router: MeshRouter? = null

    @Volatile private var wifi: WifiLink? = null

    @Volatile private var nostr: NostrLink? = null

    private var name: String = ""

    /** Turns Tor on or off; with the internet link up, it is restarted so the change takes effect. */
    @Synchronized
    fun setTor(on: Boolean) {
        if (stopped) return
        val c = app ?: return
        Tor.setEnabled(c, on)
        OfflineMap.torChanged(on)
        if (nostr != null) {
            setInternet(true)
        } else {
            notifyUi()
        }
    }

    /** The mailboxes to watch on the relay for each group, plus a scope with an empty id. */
    internal fun relayScopes(): List<NostrLink.Scope> {
        val all = listOfNotNull(active) + others
        // Public groups are left out.
        val scopes = all.filter { !it.isPublic() }.map { k ->
            val inbound = k.ring.all().map { it.group.mailbox } +
                (k.oldDoors + k.door).map { it.crypto.mailbox }
            NostrLink.Scope(k.id, inbound.distinct())
        }
        return scopes + NostrLink.Scope("", listOf(38262))
    }

    /**
     * Turns the Wi-Fi link on or off and remembers the choice in the preferences.
     */
    @Synchronized
    fun setWifi(on: Boolean) {
        if (stopped) return
        val c = app ?: return
        // The choice is saved even when the link state does not change.
        c.getSharedPreferences("mesh", 0).edit().putBoolean("wifiNetwork", on).apply()
        if (on && wifi == null) {
            val link = WifiLink(c, linkId, { router }, ::notifyUi)
            main.post {
                link.start()
                notifyUi()
            }
            // The link is stored before the posted start runs, so a second call in between sees it
            // and does not create another.
            wifi = link
        }
        if (!on) {
            // The link is captured before the field is cleared, so the posted stop still reaches
            // it.
            wifi?.let { w -> main.post { w.stop() } }
            wifi = null
            notifyUi()
        }
    }

    /** Makes [code] the active group; the saved groups are updated on the io thread. */
    fun switchGroup(code: String) {
        if (stopped) return
        // This runs while activeCode still names the previous group.
        flushAcks()
        activeCode = code
        io.execute { savedGroupsChanged(code) }
    }

    /** Changes the nickname; a blank one keeps the old name. */
    fun rename(newName: String) {
        if (stopped) return
        // Names are capped at 40 characters, e.g. "  bob  " becomes "bob".
        val trimmed = newName.trim().take(40)
        name = trimmed.ifEmpty { name }
        notifyUi()
    }

    /** Cached keys for [code]; with [follow], a recorded move to another saved group is followed once. */
    private fun keys(code: String, follow: Boolean = true): Keys {
        synchronized(keyCache) { keyCache[code] }?.let { return it }
        val ctx = app!!
        val k = Keys(code, ctx)
        val moved = if (follow) movedTo(k) else null
        // The redirect is followed at most once because the nested call passes follow = false, so
        // a cycle between two groups cannot recurse. The result is cached under the moved-to code
        // only, so later lookups of the old code repeat the Vault check.
        if (moved != null) return keys(moved, follow = false)
        loadKnown(k); loadRing(k); loadQuiet(k)
        synchronized(keyCache) { keyCache[code] = k }
        return k
    }

    /** The group code stored for [k]'s door, if it is another group that is still saved. */
    private fun movedTo(k: Keys): String? {
        val c = app ?: return null
        val target = Vault.get(c, "door.${k.id}")
            ?.toString(Charsets.UTF_8) ?: return null
        // A stored code equal to this group's own code, or one no longer saved, is ignored, so the
        // lookup never redirects to itself or to a removed group.
        return target.takeIf { it != k.code && Groups.find(c, it) != null }
    }

    private fun loadKnown(k: Keys) {
        val database = db ?: return
        database.rawQuery(
            "SELECT id, pub, enc, encAt, pq FROM k WHERE grp = ?",
            arrayOf(k.id)
        )?.use { c ->
            while (c.moveToNext()) {
                val pub = c.getBlob(1)
                val enc = if (c.isNull(2)) null else c.getBlob(2)
                val pq = if (c.isNull(4)) null else c.getBlob(4)
                // Rows whose key does not decompress are skipped.
                val fullPub = P256.decompress(pub) ?: continue
                synchronized(k.known) {
                    k.known[c.getString(0)] = Known(pub, fullPub, enc, "", c.getLong(3), pq)
                }
            }
        }
    }

}
