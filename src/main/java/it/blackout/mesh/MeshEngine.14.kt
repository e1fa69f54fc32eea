package it.blackout.mesh

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object MeshEngine {

    private val main = Handler(Looper.getMainLooper())

    // Store work runs here, one task at a time, in order.
    private val io = Executors.newSingleThreadExecutor()
    private var app: Context? = null

    // Packets whose signer key is not known yet, waiting for it.
    private val unchecked = KeyWait<Keys, Pending>()
    private val rnd = SecureRandom()

    // Set while a rescan after a new epoch is queued, so bursts queue only one.
    private val rescanQueued = AtomicBoolean()
    @Volatile private var active: Keys? = null
    @Volatile private var others: List<Keys> = emptyList()
    private val messages = ArrayList<Message>()
    private val messageIds = HashSet<String>()
    private val shownAs = HashMap<String, String>()
    private var deliveries: Deliveries = Deliveries()
    private var reactions: Reactions = Reactions()
    private var index = HashMap<String, StoreCap.Entry>()
    private val kept = HashMap<String, KeepLess.Held>()
    private val gone = GoneList()
    private val joinAlertAt = HashMap<String, Long>()

    // Lock for receiptIds and mine.
    private val ids = Any()
    private val receiptIds = RecentIds()
    private val mine = HashSet<String>()
    @Volatile private var router: MeshRouter? = null
    private var sender: ((String, Packet) -> Unit)? = null
    @Volatile private var nostr: NostrLink? = null
    private var onIncoming: ((Message) -> Unit)? = null
    private var deviceId: String = ""
    private var name: String = ""

    internal fun onDeliver(p: Packet) {
        var incoming: Message? = null
        var receiptKey: Keys? = null
        var newEpoch = false
        // The gone list is checked first, under the messages lock. see(p) is only called when the
        // list is non-empty, and only inside arrival().
        val again = synchronized(messages) {
            if (gone.size == 0) {
                GoneList.Arrival.READ
            } else {
                gone.arrival(MeshRouter.key(p)) { see(p) != null }.also {
                    // A CARRY packet is stored as unreadable so it can still be carried. It is
                    // never shown.
                    if (it == GoneList.Arrival.CARRY) {
                        save(p, StoreCap.Kind.UNREADABLE)
                    }
                }
            }
        }
        if (again != GoneList.Arrival.READ) {
            DebugTools.log("${p.id} again: on the gone list (high-risk mode or a group's timer), only carried")
            compactIfFull()
            return
        }
        synchronized(messages) {
            when (val x = see(p)) {
                is Seen.Intro -> {
                    save(p, if (x.k.isPublic) StoreCap.Kind.PUBLIC else doorKind(x.k, x.id, true))
                    val fresh = learn(x.k, x.id, x.pub, x.key, x.enc, x.name, x.ts, x.pq)
                    if (fresh) {
                        DebugTools.log("introduction ${p.id}: a new member key")
                    }
                    resolve(x.k, x.id)
                    val k = x.k
                    val at = System.currentTimeMillis()
                    // An admin hears about someone new asking to join, at most once per alert window.
                    if (fresh && !k.isPublic && !k.removed && x.id != k.me && !k.members.contains(x.id)) {
                        val admins = k.ring.currentOrNull()?.admins ?: emptyList()
                        // Only admins are alerted, and never about someone already declined.
                        if (admins.contains(k.me) && !declined(k).contains(x.id)) {
                            if (Joining.alertDue(joinAlertAt[k.id] ?: 0L, at)) {
                                joinAlertAt[k.id] = at
                                main.post {
                                    onIncoming?.invoke(
                                        Message(
                                            "join-${x.id}", System.currentTimeMillis(), x.id, x.name,
                                            "asks to join", group = k.code,
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
                is Seen.NewKey -> {
                    val ok = signed(x)
                    val was = x.k.ring.currentOrNull()
                    // After an accepted rekey, the stored intro time for this group is dropped.
                    if (acceptRekey(x)) {
                        newEpoch = true
                        app?.getSharedPreferences("mesh", Context.MODE_PRIVATE)?.edit()
                            ?.remove("introAt." + x.k.id)?.apply()
                    }
                    val k = x.k
                    save(p, doorKind(k, x.o.message.sender, ok))
                    if (x.door == k.door && ok && k.ring.behind(x.r, x.o.message.sender)) {
                        // Each answer waits a random 0–2999 ms, so devices seeing the same lag
                        // don't all answer at once.
                        main.postDelayed({ io.execute { answerBehind(k, x.r.made, was) } }, rnd.nextInt(3000).toLong())
                    }
                    if (k.ring.stillToRemove().isNotEmpty()) {
                        main.postDelayed({ io.execute { finishRemovals(k) } }, rnd.nextInt(3000).toLong())
                    }
                    sweepLeaving(k)
                    sweepQuiet(k)
                }
                is Seen.Msg -> {
                    val silent = !x.m.public && x.m.silent
                    if (!x.m.public && x.m.offRadio) {
                        val key = MeshRouter.key(p)
                        synchronized(ids) {
                            receiptIds.add(key)
                        }
                    }
                    val ok = check(x.k, x.o)
                    if (ok == false) {
                        save(p, StoreCap.Kind.UNREADABLE)
                        DebugTools.log("dropped ${p.id}: signature doesn't check")
                    } else {
                        // A packet counts as a repeat when it is already stored and either its
                        // mark has been shown or this device sent it.
                        if (index.containsKey(p.id) && (shownAs.containsKey(x.o.mark) || x.m.sender == deviceId)) {
                            DebugTools.log("${p.id} again: already shown")
                            // This leaves only the locked block. compactIfFull and notifyUi below
                            // still run.
                            return@synchronized
                        }
                        val at = clock()
                        val name = save(p, if (x.m.public) StoreCap.Kind.PUBLIC else StoreCap.Kind.GROUP, at)
                        if (!x.m.public && !kept.containsKey(name)) {
                            kept[name] = KeepLess.Held(at, p.ts, x.k.id)
                            dueSoon(x.k)
                        }
                        // An unverified message is kept but marked verified = false. If save()
                        // stored it under a different name, the message takes that name as its id.
                        val m = (if (ok == true) x.m else x.m.copy(verified = false)).let {
                            if (name == p.id) it else it.copy(id = name)
                        }
                        remember(name, x.k, x.o)
                        // Only a message whose signature checks consumes its leaf, and the changed
                        // key set is saved right away.
                        if (ok == true && x.o.leaf != null) {
                            x.o.leaf?.forget()
                            saveMessageKeys(x.k)
                        }
                        // Rejoining ends when another member's message is dated at or after
                        // rejoiningSince. This device's own messages never end it.
                        if (x.k.rejoining && m.sender != deviceId && m.ts >= x.k.rejoiningSince) {
                            setRejoining(x.k, 0L)
                        }
                        if (!m.public && m.notice == Notice.Leave) {
                            shownAs[x.o.mark] = name
                            if (ok == true) {
                                tookNote(x.k, x.o, true)
                            } else {
                                unchecked.receipt(
                                    x.o.key, x.k, x.o.message.sender,
                                    Pending(x.k, x.o, null, quiet = name to null),
                                )
                            }
                            DebugTools.log("received ${p.id} leave note verified=${ok == true}")
                        } else {
                            // A member's messages dated after their leave note are hidden. This
                            // device's own messages are exempt.
                            if (!m.public && m.sender != deviceId && leavingOf(x.k).hides(x.o.message.sender, m.ts)) {
                                DebugTools.log("received ${p.id}: dated after its sender's leave note, not shown")
                                return@synchronized
                            }
                            // Silent messages (reactions and timer notices) never enter the feed.
                            // Their mark maps to the stored name instead.
                            if (silent) {
                                shownAs[x.o.mark] = name
                                val entry = reaction(m, x.k, name)
                                if (ok == true) {
                                    if (entry != null) {
                                        reactions.add(name, entry)
                                    }
                                } else {
                                    unchecked.receipt(
                                        x.o.key, x.k, x.o.message.sender,
                                        Pending(x.k, x.o, null, quiet = name to entry),
                                    )
                                }
                                DebugTools.log(
                                    "received ${p.id} ${if (m.notice != null) "timer notice" else "reaction"}" +
                                        " verified=${ok == true} listed=${entry != null}"
                                )
                            } else {
                                if (!m.public && ok == true) {
                                    quietSaw(x.k, x.o, true)
                                }
                                val fresh = messageIds.add(m.id)
                                if (fresh) {
                                    // Keep the feed ordered by timestamp.
                                    messages.add(messages.indexOfLast { it.ts <= m.ts } + 1, m)
                                    shownAs[x.o.mark] = m.id
                                }
                                // null means the signer's key isn't known yet. The message waits
                                // in unchecked until the key arrives.
                                if (ok == null) {
                                    unchecked.message(x.o.key, x.k, x.o.message.sender, m.id, fresh, Pending(x.k, x.o, null))
                                }
                                if (fresh && !m.public && m.sender == deviceId) {
                                    deliveries.sent(x.k.id, m.id)
                                }
                                DebugTools.log(
                                    "received ${p.id} ${if (m.public) "public" else "group"} photo=${m.photo?.size ?: 0}" +
                                        " voice=${m.voice?.size ?: 0} verified=${m.verified}"
                                )
                                if (fresh && !m.public && m.sender != deviceId) {
                                    incoming = m
                                    receiptKey = x.k
                                }
                            }
                        }
                    }
                }
                is Seen.Receipt -> {
                    val ok = check(x.k, x.o)
                    val at = clock()
                    val name = save(p, StoreCap.received(ok), at)
                    // Receipts are held for expiry unless the signature fails. A receipt with an
                    // unknown signer is held too.
                    if (ok != false && !kept.containsKey(name)) {
                        kept[name] = KeepLess.Held(at, p.ts, x.k.id)
                        dueSoon(x.k)
                    }
                    val key = MeshRouter.key(p)
                    synchronized(ids) {
                        receiptIds.add(key)
                    }
                    when (ok) {
                        true -> {
                            deliveries.add(x.k.id, x.r)
                            quietReceipt(x.k, x.r)
                            val confirmed = it.blackout.mesh.Receipt.ids(x.r.text)
                            val mineNow = synchronized(ids) { confirmed.count { mine.contains(it) } }
                            DebugTools.log("receipt ${p.id} confirms ${confirmed.size} message(s), $mineNow of mine")
                        }
                        null -> unchecked.receipt(x.o.key, x.k, x.o.message.sender, Pending(x.k, x.o, x.r))
                        false -> DebugTools.log("dropped receipt ${p.id}: signature doesn't check")
                    }
                }
                else -> save(p, StoreCap.Kind.UNREADABLE)
            }
        }
        // incoming is only set for fresh group messages from others. The ack and the callback are
        // posted to the main thread after the lock is released.
        incoming?.let { m ->
            val key = receiptKey
            val how = Journey.Link.ofPeer(router?.source(p))?.let { Journey.Note.of(p.ttl, it) }
            main.post {
                if (key != null) {
                    ack(p.id, key, how)
                }
                onIncoming?.invoke(m)
            }
        }
        // A new epoch can make stored packets readable: rescan once, off this thread.
        if (newEpoch && rescanQueued.compareAndSet(false, true)) {
            io.execute {
                // The flag is cleared before scanning, so an epoch that arrives during the scan
                // queues another rescan.
                rescanQueued.set(false)
                val l = scan()
                // scan() runs without the lock. Only apply() takes it.
                synchronized(messages) {
                    apply(l)
                }
                nostr?.resubscribe()
                (listOfNotNull(active) + others).forEach { introIfDue(it) }
                notifyUi()
            }
        }
        compactIfFull()
        notifyUi()
    }
}
