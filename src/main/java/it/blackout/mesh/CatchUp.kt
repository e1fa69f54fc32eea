package it.blackout.mesh

/** What to ask a relay for when it connects, one mailbox and one page at a
 *  time. A page that comes back full is followed by an older one, up to a
 *  few pages; what is still missing after that is recorded as owed in
 *  [RelaySince] and asked for later. Requests are counted against a shared
 *  [RelayPace]; once throttled, nothing more is marked as caught up. */
class CatchUp(
    private val relay: String,
    private val since: RelaySince,
    private val prefix: String = "cu",
    private val pace: RelayPace = RelayPace(),
) {
    private val todo = ArrayDeque<Int>()
    val done = HashSet<Int>()
    var current: Req? = null
        private set
    var sentAt = 0L
        private set
    private var startedAt = 0L
    private var pages = 0
    private var count = 0
    private var oldest = Long.MAX_VALUE
    private var n = 0
    private var throttled = false
    private var owed = false

    class Req(val subId: String, val mailbox: Int, val since: Long, val until: Long?) {
        fun text(): String = Nostr.catchUp(subId, mailbox, since, until)
    }

    /** Counts one request against the pace: at most 6000 per 60 units of [now]. */
    fun allow(now: Long): Boolean {
        // The window restarts 60 units after pace.from. The pace is shared, so every CatchUp
        // holding it counts together.
        if (now - pace.from >= 60L) {
            pace.from = now
            pace.n = 0
        }
        pace.n++
        if (pace.n > Nostr.RELAY_PER_MINUTE) {
            // Never cleared here. From now on, end and live mark nothing as done or advanced.
            throttled = true
            return false
        }
        return true
    }

    fun add(mailboxes: Collection<Int>) {
        for (m in mailboxes) {
            // Skips mailboxes that are done, waiting or in flight; a repeat in the input is added
            // once.
            if (m !in done && m !in todo && current?.mailbox != m) todo.addLast(m)
        }
    }

    /** The first page for the next waiting mailbox: from the last point seen,
     *  less 1500, but never further back than a week (604800 seconds). */
    fun next(now: Long): Req? {
        // Only one request is out at a time.
        if (current != null) return null
        val m = todo.removeFirstOrNull() ?: return null
        startedAt = now
        pages = 0
        owed = false
        // With now 1,000,000 and last seen 999,000, from is 997,500. With nothing recorded, now -
        // 604,800 wins.
        return page(m, maxOf(now - 604_800L, (since.get(relay, m) ?: 0L) - 1500L), null, now)
    }

    fun event(subId: String, createdAt: Long) {
        // Events for other subscriptions are not counted.
        if (current?.subId == subId) {
            count++
            oldest = minOf(oldest, createdAt)
        }
    }

    fun frame(text: String) {
        Nostr.dated(text)?.let { event(it.subId, it.createdAt) }
    }

    /** The end of a query: asks for the next page, an owed span, or the next
     *  mailbox. Mailbox 38262 gets a single page and is never left owing. */
    fun end(subId: String, complete: Boolean, now: Long): Req? {
        // An end for another subscription is ignored and current stays.
        val c = current?.takeIf { it.subId == subId } ?: return null
        current = null
        // An incomplete or throttled end records nothing and moves on to the next mailbox.
        if (complete && !throttled) {
            val max = if (c.mailbox == Nostr.PUBLIC_MAILBOX) 1 else Nostr.MAX_PAGES
            // 500 events mark the page as full, so older ones may remain.
            val full = count >= Nostr.PAGE
            val until = c.until
            // If the oldest event sits exactly on until, the next page stops one below it;
            // otherwise the same page would be asked again.
            val older = if (until != null && oldest == until && oldest > Long.MIN_VALUE) oldest - 1 else oldest
            if (owed) {
                // Inside an owed span, a full page leaves c.since to older still owed. Otherwise
                // since to since is recorded, an empty span.
                since.owe(relay, c.mailbox, c.since, if (full) older else c.since)
            } else {
                // pages counts every page of this mailbox, owed ones included, against max (4, or
                // 1 for 38262).
                if (full && pages < max) return page(c.mailbox, c.since, older, now)
                done.add(c.mailbox)
                // Advances to when the first page was asked for, not to now.
                since.advance(relay, c.mailbox, startedAt)
                if (full && c.mailbox != Nostr.PUBLIC_MAILBOX) {
                    // What the pages missed is owed from the earlier of c.since and any existing
                    // owed start, up to older.
                    since.owe(relay, c.mailbox,
                        minOf(c.since, since.owed(relay, c.mailbox)?.first ?: c.since), older)
                }
            }
            val left = since.owed(relay, c.mailbox)
            if (left != null && pages < max) {
                // An owed span is clipped to the last week. If nothing remains, the owed span is
                // cleared as 0, 0.
                val from = maxOf(left.first, now - 604_800L)
                if (from < left.second) {
                    owed = true
                    return page(c.mailbox, from, left.second, now)
                }
                since.owe(relay, c.mailbox, 0L, 0L)
            }
        }
        return next(now)
    }

    fun live(mailbox: Int, createdAt: Long, now: Long) {
        // Only caught-up mailboxes move, and never past now.
        if (mailbox in done && !throttled) since.advance(relay, mailbox, minOf(createdAt, now))
    }

    private fun page(m: Int, from: Long, until: Long?, now: Long): Req {
        count = 0
        oldest = Long.MAX_VALUE
        pages++
        sentAt = now
        // Subscription ids are prefix plus a counter: cu1, cu2, and so on.
        return Req(prefix + ++n, m, from, until).also { current = it }
    }
}
