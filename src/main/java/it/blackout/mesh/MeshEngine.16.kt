package it.blackout.mesh

import android.content.Context

object MeshEngine {

    private var app: Context? = null

    /* Posts to groups that are not joined yet, parked by group id. */
    private val waiting = HashMap<String, MutableList<Waiting>>()

    /* Keys for posts aimed at everyone. */
    private var publicKeys: Keys? = null

    /** The active group's keys. */
    @Volatile
    private var active: Keys? = null

    /** The other held groups' keys. */
    @Volatile
    private var others: List<Keys> = emptyList()

    /**
     * Empty when no group is active. [post] then writes nothing to a private group unless [to] is
     * given.
     */
    @Volatile
    private var activeCode = ""
    private val linkId: String

    /** The messages shown, with their ids. */
    private val messages = ArrayList<Message>()
    private val messageIds = HashSet<String>()

    private lateinit var deliveries: Deliveries

    /* Reactions, guarded by [messages]. */
    private lateinit var reactions: Reactions

    private val kept = HashMap<String, KeepLess.Held>()
    private val ids: Any = Any()
    private val receiptIds: RecentIds

    /* Ids of the packets this device posted, guarded by [ids]. */
    private val mine = HashSet<String>()

    /* Ids of the reactions this device sent, guarded by [ids]. */
    private val myReceipts = HashSet<String>()

    @Volatile
    private var router: MeshRouter? = null

    /** Once set, nothing more is posted (see [post]). */
    @Volatile
    private var stopped = false

    private lateinit var deviceId: String
    private lateinit var name: String

    /** A group code being left: nothing more is posted to it (see [post]). */
    @Volatile
    private var leaving: String? = null

    /**
     * Post a message from the UI.
     *
     * The message is sealed, saved and added to [messages], then published
     * through the router. Returns true when nothing was posted; otherwise
     * whether the packet fits Meshtastic.
     */
    private fun post(
        board: Boolean,
        from: String,
        body: String,
        public: Boolean,
        photo: ByteArray? = null,
        to: String? = null,
        reply: Message? = null,
        voice: ByteArray? = null,
        quiet: Long? = null,
        writtenAt: Long? = null
    ): Boolean {
        // True means nothing was posted, so the caller has no size to report.
        if (stopped) return true
        /* Voice notes and quiet-clock changes only go to private groups. */
        if (voice != null && (public || board)) return true
        if (quiet != null && (public || board)) return true
        val r = router ?: return true
        val ts = writtenAt ?: System.currentTimeMillis()
        val group = to ?: activeCode
        /* Nothing is written to no group, or to a group being left. */
        if (!public && (group.isEmpty() || group == leaving)) return true
        // The active group is checked first, then the other held groups, then [keys] for the code.
        val target = if (public) null
            else active?.takeIf { it.code == group } ?: others.find { it.code == group }
                ?: keys(group)
        val keys = (if (public) publicKeys else target) ?: return true
        if (!public && keys.removed) return true
        // A quiet-clock change is never parked: it needs a joined group.
        if (quiet != null && (!keys.joined || group == leaving)) return true
        /* A group not joined yet: the post is parked. */
        if (!public && !keys.joined) {
            // Parked posts are keyed by the group's id, not its code. Only sender, text, photo and
            // voice are kept; a reply, quiet clock or written time is dropped.
            synchronized(waiting) {
                waiting.getOrPut(keys.id) { ArrayList() }
                    .add(Waiting(from, body, photo, voice))
            }
            return true
        }
        introIfDue(keys, writing = true)
        var quietApplied: Pair<About.Target?, Message>? = null
        // Id, sealing, saving and showing happen under one lock, so readers of [messages] never
        // see a saved post missing from the list.
        val (id, p) = synchronized(messages) {
            val cr = keys.group
            val id = Packet.newId(cr.mailbox)
            /* Board posts carry the sender prefixed with "web-". */
            val mailboxAddr = if (board) "web-${keys.me}" else keys.me
            /* Only a plain post to a private group carries a reply. */
            val about = if (public || board || quiet != null)
                null
            else
                reply?.let { About.target(it, keys.code) }?.let { About.Reply(it) }
            /* The finder note is added only when wanted and enabled. */
            val note = if (quiet == null && FinderNote.wanted(
                    body, public, board, photo != null, voice != null, about != null
                )
            ) app?.takeIf(FinderPrefs::writes)?.let { FinderNote.field(linkId) } else null
            val receipt = quiet?.let(QuietClock::field)
            val sealed =
                sealOne(keys, cr, public, id, ts, mailboxAddr, from, body, photo, about, voice, receipt, note)
            val p = cr.packet(id, ts, sealed.first)
            if (public) save(p, StoreCap.Kind.PUBLIC)
            else {
                save(p, StoreCap.Kind.GROUP, -1L)
                kept[id] = KeepLess.Held(-1L, p.ts, keys.id)
            }
            /* The sender slot carries the prefixed name on the board and
             * the device id otherwise. */
            val mine = Message(
                id, ts,
                if (board) mailboxAddr else deviceId,
                from, body, public,
                if (public) null else photo,
                if (public) null else target?.code,
                replyTo = about,
                target = sealed.second,
                voice = if (public) null else voice,
                notice = quiet?.let { Notice.Clock(it) }
            )
            messages.add(if (public) filtered(mine) else mine)
            messageIds.add(id)
            if (!public) deliveries.sent(keys.id, id)
            if (!public && !board)
                // Set only for private, non-board posts. Public and board posts never carry a
                // quiet clock (see above).
                quietApplied = sealed.second to mine
            id to p
        }
        if (!board) synchronized(ids) { mine.add(id) }
        /* A quiet-clock effect of this post applies here at once. */
        quietApplied?.let { (target, mine) ->
            QuietClock.effect(mine)?.let { effect ->
                quietApply(
                    keys, keys.me, id.take(16), target?.mark.orEmpty(), ts,
                    effect, body
                )
            }
        }
        // Published only after the lock is released, so the router is never called while
        // [messages] is held.
        r.publish(p, if (board) "board" else "")
        notifyUi()
        return Meshtastic.fits(p)
    }

    /**
     * Seals one message: with a message key from the group's current epoch
     * when one is available, otherwise with [GroupCrypto.seal]. Returns the
     * cipher and the target it can be answered under.
     */
    private fun sealOne(
        k: Keys,
        cr: GroupCrypto,
        public: Boolean,
        id: String,
        ts: Long,
        wire: String,
        from: String,
        text: String,
        photo: ByteArray?,
        about: About? = null,
        voice: ByteArray? = null,
        fifth: ByteArray? = null,
        note: ByteArray? = null
    ): Pair<ByteArray, About.Target?> {
        val e = if (public) null else k.ring.currentOrNull()
        val keys = e?.messageKeys
        // i is -1 when this device has no slot in the epoch's key list. takeNext is then not
        // called, and the post falls back to [GroupCrypto.seal].
        val i = keys?.index(k.me) ?: -1
        val n = if (i >= 0) keys?.takeNext() else null
        val mk = if (n != null) keys?.key(i, n) else null
        val keyed = e != null && keys != null && n != null && mk != null
        /* The finder note only travels on private posts that answer nothing. */
        val fifthOut = fifth ?: note?.takeIf { about == null && !public }
            ?.let { FinderNote.radioFirst(it, wire, from, text, keyed) }
        if (e != null && keys != null && n != null && mk != null) {
            val c = cr.sealWith(
                mk, i, n, id, ts, wire, from, text, photo,
                about = about, voice = voice, fifth = fifthOut
            ) { k.sign(it) }
            var mark: About.Target? = null
            // Opening the fresh cipher with the same key yields the target this message can be
            // answered under. If opening fails, the target stays null and the message cannot be
            // answered or reacted to.
            cr.openWith(mk, i, n, Packet(id, ts, 0, c), ts)?.let { o ->
                o.leaf = Leaf(e, i, n)
                remember(id, k, o)
                mark = About.Target.of(o)
            }
            /* Each message key is used once. */
            keys.forget(i, n)
            saveMessageKeys(k)
            return c to mark
        }
        // Public posts drop photo, reply, voice and the fifth field.
        val c = cr.seal(
            id, ts, wire, from, text, if (public) null else photo,
            about = if (public) null else about,
            voice = if (public) null else voice,
            fifth = if (public) null else fifthOut
        ) { k.sign(it) }
        // Public posts have no target and cannot be answered.
        val target = if (public) null
            else cr.openSigned(Packet(id, ts, 0, c))?.let { About.Target.of(it) }
        return c to target
    }

    /**
     * Whether [m] can be answered or reacted to: its group is held, private,
     * joined and not removed, and the message has a target.
     */
    fun canAnswer(m: Message): Boolean {
        val keys = held(m.group) ?: return false
        // Nothing is answerable once [stopped] is set.
        return !keys.isPublic && !keys.removed && keys.joined && !stopped &&
            About.target(m, keys.code) != null
    }

    /**
     * The reaction chips under [m], leaving out blocked senders. Empty when
     * the message has no target or its group is unknown.
     */
    fun chips(m: Message): List<Reactions.Chip> {
        val target = About.target(m, m.group) ?: return emptyList()
        val group = groupId(m.group) ?: return emptyList()
        // Without a context, no sender is treated as blocked.
        val muted = app?.let(Moderation::blocked)?.keys ?: emptySet()
        return synchronized(messages) {
            reactions.chips(group, target.key, deviceId) { Moderation.key(group, it) !in muted }
        }
    }

    /**
     * Put or remove a reaction on a message. Sending the reaction already
     * in place sends an empty text, which removes it.
     */
    fun react(m: Message, emoji: String) {
        if (stopped || !canAnswer(m) || !ReactionList.sendable(emoji)) return
        val r = router ?: return
        val keys = held(m.group) ?: return
        val target = About.target(m, keys.code) ?: return
        introIfDue(keys, writing = true)
        val p = synchronized(messages) {
            val prior = reactions.mine(keys.id, target.key, deviceId)
            // Sending the emoji already in place sends an empty text, which removes the reaction.
            val text = if (prior?.text == emoji) "" else emoji
            val cr = keys.group
            val id = Packet.newId(cr.mailbox)
            /* Always later than the reaction it replaces. */
            val ts = maxOf(System.currentTimeMillis(), (prior?.ts ?: 0L) + 1)
            val p = cr.packet(
                id, ts,
                sealOne(
                    keys, cr, false, id, ts, keys.me, name, text, null,
                    About.Reaction(target)
                ).first
            )
            val own = MeshRouter.key(p)
            // Both ids are recorded before [publish], so they are in place before any copy of this
            // reaction comes back.
            synchronized(ids) {
                myReceipts.add(id)
                receiptIds.add(own)
            }
            save(p, StoreCap.Kind.GROUP, -1L)
            kept[id] = KeepLess.Held(-1L, p.ts, keys.id)
            /* Shown at once, before any echo comes back. */
            reactions.add(
                id, Reactions.Entry(keys.id, target.key, deviceId, text, ts, id)
            )
            p
        }
        r.publish(p)
        notifyUi()
    }
}
