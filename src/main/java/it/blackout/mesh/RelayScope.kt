/*
 * Keeps one set of Nostr relay connections for a scope and moves packets both ways between them
 * and the mesh router. A fixed-delay tick does the routine work: it reopens sockets whose backoff
 * has passed, publishes from the outbox, asks one relay about pending packets, sends reports,
 * saves changed state and updates the status line. Socket callbacks only post onto the single
 * worker, so opened, lost and message run there in order, one after another. Incoming events pass
 * the CatchUp budget and Nostr.takes before reaching the router.
 */
package it.blackout.mesh

import android.content.Context
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * One relay scope of [NostrLink]: a websocket to each relay, a live subscription to the scope's
 * mailboxes, a [CatchUp] per relay for what came while away, and a [RelayOutbox] for what goes
 * out. Every event is signed with a fresh key, so nothing ties two of them together.
 *
 * All state is touched on one worker thread; the sockets' callbacks are handed to it.
 */
class RelayScope(
    private val ctx: Context,
    val id: String,
    private val router: () -> MeshRouter?,
    /** Called with true when the first relay opens, false when the last one goes. */
    private val up: (Boolean) -> Unit,
    /** The mailboxes of this scope, read fresh each time. */
    private val boxes: () -> List<Int>,
    private val changed: () -> Unit,
    private val viaTor: Boolean,
    private val onRelays: (String) -> Unit,
    private val packetKey: (String) -> String?,
    private val fromRelays: FromRelays,
) {
    /**
     * A relay list from DebugTools, when it returns one, overrides both built-in lists. The choice
     * is made once, so total stays fixed for the life of the scope.
     */
    private val relays: List<String> =
        DebugTools.relays(ctx) ?: if (viaTor) NostrLink.TOR_RELAYS else NostrLink.RELAYS
    private val prefs = ctx.getSharedPreferences("mesh", Context.MODE_PRIVATE)
    private val rnd = SecureRandom()
    /**
     * A single daemon thread runs the ticks and all posted work, which is why the maps below are
     * touched without locks. Being a daemon, it doesn't keep the process alive.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "relays-" + id.ifEmpty { "everyone" }.take(12)).apply { isDaemon = true }
    }
    /**
     * This is a var because dropAll replaces the table with a new one.
     */
    private var sockets = RelaySockets<WebSocket>()
    /** The relays whose socket is open, with it. */
    private val opened = LinkedHashMap<String, WebSocket>()
    /** Each relay's live subscription id. */
    private val live = HashMap<String, String>()
    private val catchUps = HashMap<String, CatchUp>()
    private val pace = RelayPace()
    /**
     * Catch-up positions and sent ids are restored from preferences keyed by the scope id. save
     * writes them back under the same keys, so each scope resumes its own state.
     */
    private val since = RelaySince(prefs.getString(SINCE + id, "") ?: "")
    private val outbox = RelayOutbox(
        (prefs.getString(SENT + id, "") ?: "").split(',').filter { it.isNotEmpty() },
    )
    /** "Have you got these?" queries out: sub id -> the relay asked and the batch. */
    private val checking = HashMap<String, Pair<String, List<Packet>>>()
    /** The public events seen, by packet key, so a report can name them. */
    private val subjects = object : LinkedHashMap<String, Nostr.Subject>() {
        // Once the map passes SUBJECTS_MAX, the eldest entry is evicted, so at most 2,000 subjects
        // are kept. A pending report whose subject was evicted finds nothing and stays pending.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Nostr.Subject>?) = size > SUBJECTS_MAX
    }
    private val failures = HashMap<String, Int>()
    private val retryAt = HashMap<String, Long>()
    private var client: OkHttpClient? = null
    private var clientPort: Int? = null
    private var wasUp = false
    private var lastStatus = ""
    /**
     * startedAt and stopped are volatile because torStuck, post and stop read or set them off the
     * worker thread.
     */
    @Volatile private var startedAt = 0L
    @Volatile private var stopped = false

    /** How many relays are open now. */
    @Volatile var connected = 0
        private set

    /** How many relays this scope reaches for. */
    val total: Int get() = relays.size

    /** Whether this scope goes through Tor. */
    val throughTor: Boolean get() = viaTor

    /** Tor has not come up within [TOR_STUCK_MS]. */
    val torStuck: Boolean
        get() = viaTor && !stopped && Tor.socksPort() == null &&
            System.currentTimeMillis() - startedAt > TOR_STUCK_MS

    /**
     * While Tor has no SOCKS port, the line shows Tor's own progress instead of a relay count.
     * Otherwise it reads, for example, "Internet: 3 of 5 relays through Tor".
     */
    fun statusLine(): String = when {
        viaTor && Tor.socksPort() == null -> "Internet: Tor ${Tor.said}"
        else -> "Internet: $connected of $total relays" + if (viaTor) " through Tor" else ""
    }

    fun start() {
        startedAt = System.currentTimeMillis()
        if (viaTor) Tor.start(ctx)
        // With an initial delay of 0, the first tick runs at once. Each later tick starts TICK_MS
        // after the previous one ends.
        worker.scheduleWithFixedDelay({ work { tick() } }, 0, TICK_MS, TimeUnit.MILLISECONDS)
    }

    fun stop() {
        // Setting stopped first makes post refuse new work and makes work skip anything still
        // queued through it. The teardown goes straight to execute, so it still runs. runCatching
        // absorbs the rejection if the worker is already down.
        stopped = true
        runCatching {
            worker.execute {
                save()
                sockets.close().forEach { runCatching { it.close(1000, null) } }
                opened.clear()
                connected = 0
                if (wasUp) { wasUp = false; up(false) }
                // Shutting the dispatcher's executor and evicting the connection pool releases
                // this client's OkHttp threads and pooled connections.
                client?.let { it.dispatcher.executorService.shutdown(); it.connectionPool.evictAll() }
                client = null
                // The worker is shut down last, from inside this task, and the periodic tick does
                // not run again after shutdown.
                worker.shutdown()
            }
        }
    }

    /** Subscribes every open relay again, to the mailboxes as they are now. */
    fun resubscribe() = post { opened.forEach { (r, ws) -> subscribe(r, ws) } }

    /**
     * The packet is queued first. If no relay is open, pump does nothing, and the packet waits for
     * a later opened or tick.
     */
    fun send(p: Packet, mine: Boolean, from: String) = post { outbox.offer(p, mine, from); pump() }

    private fun post(f: () -> Unit) {
        // runCatching absorbs the rejection that execute throws once the worker has been shut
        // down.
        if (!stopped) runCatching { worker.execute { work(f) } }
    }

    /** Runs [f] unless stopped; a throw is logged and the worker goes on. */
    private fun work(f: () -> Unit) {
        if (stopped) return
        runCatching(f).onFailure { DebugTools.log("relays ${id.take(8)}: $it") }
    }

    private fun nowS() = System.currentTimeMillis() / 1000

    private fun tick() {
        val now = System.currentTimeMillis()
        if (viaTor) {
            val port = Tor.socksPort()
            if (port == null) Tor.start(ctx)
            // A Tor that came back on another port needs a new client and new sockets.
            if (port != clientPort) dropAll()
        }
        // With no client, and none that can be made yet (over Tor, a missing port), the tick only
        // updates the status. Nothing is connected, sent or saved on that tick.
        val c = client ?: makeClient()?.also { client = it } ?: return status()
        for (r in relays) {
            // Relays that are already open, or still inside their backoff window, are skipped. A
            // relay with no retry time yet is tried at once.
            if (r in opened || (retryAt[r] ?: 0L) > now) continue
            runCatching {
                // The socket is made through the table, which tracks it for the later checks in
                // opened and lost. A throw counts as a loss with no socket.
                sockets.connect(r) { c.newWebSocket(Request.Builder().url(r).build(), Listener(r)) }
            }.onFailure { lost(r, null) }
        }
        // Expired packets are removed before pumping, so they are never published. pump, check and
        // report each return early when no relay is open.
        outbox.expire()
        pump()
        check()
        report()
        save()
        status()
    }

    private fun makeClient(): OkHttpClient? {
        val b = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            // An open socket may stay quiet for long; the pings tell a dead one.
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(30, TimeUnit.SECONDS)
        WsLimit.apply(b, relays.any { it.startsWith("ws://") })
        if (viaTor) {
            // Without a port, null is returned and client stays unset, so the next tick tries
            // again.
            val port = Tor.socksPort() ?: return null
            // A user name of its own keeps this scope on circuits of its own.
            b.socketFactory(Socks5.factory(port, "darkproof-" + id.ifEmpty { "everyone" })).dns(Socks5.noDns)
            // Recording the port lets tick notice Tor coming back on a different one and rebuild
            // everything.
            clientPort = port
        }
        return b.build()
    }

    /** Closes every socket and drops the client, to be made again on the next tick. */
    private fun dropAll() {
        // cancel drops each socket at once, without a closing handshake.
        sockets.close().forEach { runCatching { it.cancel() } }
        // The table refuses connects once closed, so a fresh one takes its place.
        sockets = RelaySockets()
        opened.clear(); live.clear(); catchUps.clear()
        // Pending have-queries are abandoned. Their batches are settled through outbox.checked,
        // and each packet it returns goes to MeshEngine.relayTook.
        checking.values.forEach { outbox.checked(it.second).forEach(MeshEngine::relayTook) }
        checking.clear()
        connected = 0
        if (wasUp) { wasUp = false; up(false) }
        client?.dispatcher?.executorService?.shutdown()
        client = null
        clientPort = null
    }

    private inner class Listener(private val relay: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = post { opened(relay, webSocket) }
        override fun onMessage(webSocket: WebSocket, text: String) = post {
            // Frames from a socket that is no longer this relay's open one, such as a late frame
            // from a replaced connection, are ignored.
            if (opened[relay] === webSocket) message(relay, webSocket, text)
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // The peer's close is answered with a normal 1000 close. The loss itself is then
            // handled on the worker.
            webSocket.close(1000, null)
            post { lost(relay, webSocket) }
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = post { lost(relay, webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = post {
            DebugTools.log("relay $relay: ${t.message}")
            lost(relay, webSocket)
        }
    }

    private fun opened(relay: String, ws: WebSocket) {
        // A socket the table no longer tracks, such as one opened before dropAll, is cancelled
        // rather than used.
        if (!sockets.tracks(relay, ws)) { ws.cancel(); return }
        opened[relay] = ws
        // Clearing the failure count means the next loss starts its backoff again at RETRY_MS.
        failures.remove(relay)
        connected = opened.size
        // up(true) fires only on the change from no open relay to one.
        if (!wasUp) { wasUp = true; up(true) }
        subscribe(relay, ws)
        pump()
        status()
    }

    /** The socket of [relay] is gone ([ws] null: it never opened); it is tried again later. */
    private fun lost(relay: String, ws: WebSocket?) {
        // If sockets.lost returns false for this socket, the report is dropped. A null socket
        // comes from a failed connect and skips that check.
        if (ws != null && !sockets.lost(relay, ws)) return
        opened.remove(relay); live.remove(relay); catchUps.remove(relay)
        // What was asked of this relay is taken as not there.
        checking.entries.filter { it.value.first == relay }.forEach { checking.remove(it.key); outbox.checked(it.value.second).forEach(MeshEngine::relayTook) }
        val n = (failures[relay] ?: 0) + 1
        failures[relay] = n
        // The backoff doubles with each failure from RETRY_MS and is capped at RETRY_MAX_MS: 5 s,
        // 10 s, 20 s, and so on. At n = 7, 5,000 shl 6 gives 320,000, so 300,000 ms applies. The
        // shift is capped at 10, well clear of overflow.
        retryAt[relay] = System.currentTimeMillis() + minOf(RETRY_MAX_MS, RETRY_MS shl minOf(n - 1, 10))
        connected = opened.size
        if (opened.isEmpty() && wasUp) { wasUp = false; up(false) }
        status()
    }

    private fun subscribe(relay: String, ws: WebSocket) {
        val b = boxes()
        // With no mailboxes nothing is sent, and any earlier live subscription on this relay is
        // left as it was.
        if (b.isEmpty()) return
        val sub = Nostr.subId("lv")
        // put returns the previous subscription id, which is closed first, so one relay never
        // holds two live subscriptions from this scope.
        live.put(relay, sub)?.let { ws.send(Nostr.close(it)) }
        ws.send(Nostr.live(sub, b))
        // A relay's CatchUp survives resubscribes and is given the current mailboxes. next sends
        // its query now, if it has one.
        val cu = catchUps.getOrPut(relay) { CatchUp(relay, since, "cu", pace) }
        cu.add(b)
        cu.next(nowS())?.let { ws.send(it.text()) }
    }

    private fun message(relay: String, ws: WebSocket, text: String) {
        val now = nowS()
        val cu = catchUps[relay]
        // A frame is tried as an event, then as an OK answer, then as an end of stored events. The
        // first kind that parses ends the handling.
        Nostr.received(text)?.let { r -> event(relay, cu, r, text, now); return }
        Nostr.ok(text)?.let { ok ->
            outbox.answer(relay, ok)?.let(MeshEngine::relayTook)
            if (!ok.accepted && Nostr.isThrottle(ok.reason)) DebugTools.log("relay $relay refuses: ${ok.reason}")
            return
        }
        Nostr.end(text)?.let { e ->
            checking.remove(e.subId)?.let { (_, batch) ->
                ws.send(Nostr.close(e.subId))
                outbox.checked(batch).forEach(MeshEngine::relayTook)
                pump()
                return
            }
            // Only an end for the catch-up's current query advances it. Its next query, if any,
            // goes out on the same socket.
            if (cu != null && cu.current?.subId == e.subId) {
                ws.send(Nostr.close(e.subId))
                cu.end(e.subId, e.complete, now)?.let { ws.send(it.text()) }
            }
        }
    }

    private fun event(relay: String, cu: CatchUp?, r: Nostr.Received, text: String, now: Long) {
        // Past the relay's budget for this minute, events are left unread.
        if (cu != null && !cu.allow(now)) return
        cu?.frame(text)
        val p = r.packet
        // The ids still awaiting a have-query answer are handed to Nostr.takes along with the
        // subscribed mailboxes, so its decision can count packets this scope asked about.
        val asked = checking.values.flatMap { c -> c.second.map { it.id } }
        if (!Nostr.takes(p, boxes(), asked)) return
        if (Packet.mailbox(p.id) == Nostr.PUBLIC_MAILBOX) {
            // On the public mailbox only a signed event counts, and it is kept for a report.
            val s = r.subject ?: return
            if (!Nostr.signed(s)) return
            subjects[MeshRouter.key(p)] = s
        }
        // outbox.fromRelay may match this event to a queued packet. Whatever it returns is passed
        // to MeshEngine.relayTook.
        outbox.fromRelay(r)?.let(MeshEngine::relayTook)
        // Only events on the live subscription move the catch-up's live mark for the packet's
        // mailbox. Replies to catch-up queries don't.
        if (r.subId == live[relay]) cu?.live(Packet.mailbox(p.id), r.createdAt, now)
        fromRelays.add(p)
        // The packet reaches the router as if from the Nostr peer. With no router, it is only
        // recorded in fromRelays.
        router()?.receive(NostrLink.PEER, p)
    }

    /**
     * Each event gets a fresh 32-byte secret, so no two events share a signing key.
     */
    private fun secret(): ByteArray = ByteArray(32).also { rnd.nextBytes(it) }

    /** Sends [text] to every open relay; the relays it went to. */
    private fun toAll(text: String): Set<String> =
        opened.filter { (_, ws) -> ws.send(text) }.keys.toSet()

    private fun pump() {
        // Every packet the outbox releases is signed and published. posted receives only the
        // relays whose socket accepted the frame, so it can match their later OK answers.
        while (opened.isNotEmpty()) {
            val (p, mine) = outbox.next(true) ?: break
            val e = Nostr.event(p, secret())
            outbox.posted(e.getString("id"), p, mine, toAll(Nostr.publish(e)))
        }
    }

    /** Asks one relay whether it already holds packets about to be bridged. */
    private fun check() {
        if (opened.isEmpty()) return
        val batch = outbox.toCheck(CHECK_BATCH)
        if (batch.isEmpty()) return
        // One open relay is picked at random for each batch, which spreads the queries over the
        // relays.
        val (relay, ws) = opened.entries.elementAt(rnd.nextInt(opened.size)).toPair()
        val sub = Nostr.subId("hv")
        checking[sub] = relay to batch
        // If the frame can't be queued, the query is dropped and the batch is settled at once,
        // just as after an answer.
        if (!ws.send(Nostr.have(sub, batch.map { it.id }))) { checking.remove(sub); outbox.checked(batch).forEach(MeshEngine::relayTook) }
    }

    /** Sends the reports waiting on public messages this scope has seen. */
    private fun report() {
        // Only the "everyone" scope, whose id is empty, sends reports, and only while a relay is
        // open.
        if (id.isNotEmpty() || opened.isEmpty()) return
        val done = NostrReports.pending(ctx).filter { m ->
            val s = packetKey(m)?.let { subjects[it] } ?: return@filter false
            // A report counts as done once at least one relay takes the frame. Reports whose
            // subject isn't known stay pending for a later tick.
            toAll(Nostr.publish(Nostr.report(s.eventId, s.pubkey, secret()))).isNotEmpty()
        }
        if (done.isNotEmpty()) NostrReports.sent(ctx, done)
    }

    private fun save() {
        // The preferences are edited only when one of the three holders has changed.
        if (!since.changed && !outbox.changed && !fromRelays.changed) return
        prefs.edit().apply {
            if (since.changed) putString(SINCE + id, since.save())
            if (outbox.changed) putString(SENT + id, outbox.sentList().joinToString(","))
            if (fromRelays.changed) putString(FromRelays.PREF, fromRelays.save())
        }.apply()
    }

    private fun status() {
        val s = statusLine()
        // onRelays and changed fire only when the text differs from the last status, not on every
        // tick.
        if (s == lastStatus) return
        lastStatus = s
        // Only the "everyone" scope speaks for the internet link.
        if (id.isEmpty()) onRelays(s)
        changed()
    }

    companion object {
        private const val SINCE = "relaySince."
        private const val SENT = "relaySent."
        private const val TICK_MS = 5_000L
        private const val RETRY_MS = 5_000L
        private const val RETRY_MAX_MS = 300_000L
        private const val TOR_STUCK_MS = 120_000L
        private const val CHECK_BATCH = 50
        private const val SUBJECTS_MAX = 2_000
    }
}
