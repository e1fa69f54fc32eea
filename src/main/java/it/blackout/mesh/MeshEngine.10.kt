package it.blackout.mesh

import android.content.Context

object MeshEngine {
    private var app: Context? = null
    private val keyCache = HashMap<String, Keys>()
    private var publicKeys: Keys? = null

    @Volatile
    private var active: Keys? = null

    @Volatile
    private var others: List<Keys> = emptyList()

    @Volatile
    private var allKeys = false

    @Volatile
    private var activeCode = ""
    private val messages = ArrayList<Message>()

    @Volatile
    private var stopped = false
    var sender: ((String, Packet) -> Unit)? = null
        private set
    private var ble: BleLink? = null

    @Volatile
    private var wifi: WifiLink? = null

    @Volatile
    private var nostr: NostrLink? = null

    @Volatile
    private var nearbyNodes: () -> Set<String> = { emptySet() }
    private var deviceId: String = ""
    var name: String = ""
        private set

    // Whether [resendHelpOnce] has already run in this process.
    @Volatile private var helpLookedAt = false

    // Code of the group currently being left, if any.
    @Volatile private var leaving: String? = null

    // The saved groups changed: reload the keys of the active group and the others.
    private fun savedGroupsChanged(code: String) {
        if (stopped) return
        val c = app ?: return
        // Taken before any keys() call below, so keys loaded during this reload count as fresh.
        val known = synchronized(keyCache) { keyCache.keys.toSet() }
        val a = keys(code)
        // The keys found for a code can carry a different code; the saved group is pointed at that
        // code and the whole reload starts again with it.
        if (a.code != code) {
            Groups.follow(c, code, a.code)
            return savedGroupsChanged(a.code)
        }
        // Two codes can resolve to the same keys, hence distinct() after mapping; the active keys
        // are dropped by identity.
        val o = Groups.others(c).map { it.code }.filter { it != code }.distinct()
            .map { keys(it).also { k -> if (k.code != it) Groups.follow(c, it, k.code) } }
            .distinct()
            .filter { it !== a }
        // A group whose keys were not cached before means the stored
        // messages have to be scanned again.
        val fresh = (o.map { it.code } + code).any { it !in known }
        // The active code, its keys and the other keys are swapped together under the messages
        // lock, so readers holding that lock see a matching set.
        synchronized(messages) {
            activeCode = code
            active = a
            others = o
        }
        // The scan runs outside the lock; only applying its result holds it.
        if (fresh) scan().let { synchronized(messages) { apply(it) } }
        allKeys = true
        for (k in listOf(a) + o + listOfNotNull(publicKeys)) introIfDue(k)
        for (k in listOf(a) + o) {
            rekeyIfDue(k)
            finishLeaves(k)
        }
        resendHelpOnce(listOf(a) + o)
        compact()
        quietPassNow()
        nostr?.resubscribe()
        notifyUi()
    }

    /**
     * Once per run, sends this device's newest help check-in again in every
     * joined private group for which [FinderResend.due] says so.
     */
    private fun resendHelpOnce(groups: List<Keys>) {
        if (helpLookedAt || stopped) return
        // Set before any other check, so this runs at most once even when it returns early.
        helpLookedAt = true
        val c = app ?: return
        if (!FinderPrefs.writes(c)) return
        val prefs = c.getSharedPreferences("mesh", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        for (k in groups) {
            if (k.isPublic || k.removed || !k.joined || k.code == leaving) continue
            val (mine, myClock) = synchronized(messages) {
                val own = messages.filter {
                    !it.public && it.group == k.code && it.sender == deviceId
                }
                val h = own.filter { CheckIn.of(it.text) != null }
                    .maxByOrNull { it.ts }
                val mc = own.filter { it.notice is Notice.Clock }
                    .maxOfOrNull { it.ts }
                h to mc
            }
            mine ?: continue
            // The latest clock of this device, from its own notices or its quiet book.
            val knownClock = listOfNotNull(myClock, synchronized(k.quietBook) { k.quietBook.clock(k.me)?.ts })
                .maxOrNull()
            if (!FinderResend.due(CheckIn.of(mine.text), mine.ts, now,
                    prefs.getLong("finderResend.${k.id}", 0L),
                    FinderResend.clockAfter(knownClock, mine.ts))
            ) continue
            // Stored before posting, per group id, so a later due check sees this resend.
            prefs.edit().putLong("finderResend.${k.id}", now).apply()
            val spot = if (prefs.getBoolean("shareLocation", false))
                // A failed location lookup just sends without a spot.
                runCatching { Locator.lastKnown(c) }.getOrNull() else null
            DebugTools.log("finder: help check-in sent again after a restart")
            post(false, name, FinderResend.text(mine.text, batteryPercent(c), spot),
                false, to = k.code)
        }
    }

    /**
     * How a finder node can currently be reached: over Bluetooth, over any
     * other link, or not at all.
     */
    fun finderReach(node: String): FinderReach {
        val bleNodes = ble?.nodes() ?: emptySet()
        // Bluetooth is checked first, so it wins when a node is also reachable over another link.
        if (node in bleNodes) return FinderReach.BLUETOOTH
        if (node in nearbyNodes()) return FinderReach.OTHER
        val wifiNodes = wifi?.links?.nodes() ?: emptySet()
        if (node in wifiNodes) return FinderReach.OTHER
        return FinderReach.NONE
    }

    /** The name of the saved group with this code; null when unknown. */
    fun groupName(code: String?): String? {
        val c = app ?: return null
        if (code == null) return null
        // The current group wins over a saved other with the same code.
        return Groups.current(c)?.takeIf { it.code == code }?.name
            ?: Groups.others(c).firstOrNull { it.code == code }?.name
    }
}
