package it.blackout.mesh

import android.content.Context
import android.os.Handler
import android.os.Looper
import it.blackout.desktop.FoundDevices
import it.blackout.desktop.Mdns

/**
 * Links to nearby devices on the local network, found over mDNS.
 *
 * [WifiLinks] holds everything about the wire itself.
 */
class WifiLink(
    c: Context,
    private val nodeId: String,
    router: () -> MeshRouter?,
    changed: () -> Unit,
) {
    /** With DARKPROOF_DEBUG=1, loopback sockets are accepted too. */
    private val debug = System.getenv("DARKPROOF_DEBUG") == "1"

    /**
     * && binds tighter than ||, so LAN peers always pass and loopback peers pass only in debug.
     */
    val links = WifiLinks(nodeId, router, changed) { WifiLinks.onLan(it) || debug && it.isLoopbackAddress }

    /**
     * Mdns callbacks and retries are all posted here, so found and dialling run on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** Devices heard on the network (up to 256) and which of them are already linked. */
    private val found = FoundDevices(nodeId, LinkLimits.FOUND) { node, host -> links.linkedAt(node, host) }

    private var finder: Mdns? = null
    var running = false
        private set
    /**
     * Once stopped, this instance never starts again.
     */
    @Volatile private var stopped = false

    fun start() {
        if (running || stopped) return
        // Running is set before listening, so stop() still stops the links when discovery below is
        // skipped.
        running = true
        val port = links.listen()
        if (port == 0) return
        // A null discovery leaves the links listening with no mDNS and no retry loop.
        val type = discovery ?: return

        val finder = Mdns(nodeId, port,
            { n, h, p -> handler.post { onFound(n, h, p) } },
            { n -> handler.post { found.gone(n) } },
            type,
        )
        finder.start()
        this@WifiLink.finder = finder

        // Periodically redial devices that were found but are not linked.
        handler.postDelayed({ retry() }, 10_000L)
    }

    fun stop() {
        stopped = true
        if (!running) return
        running = false
        // This cancels the pending retry and any found/gone posts still queued.
        handler.removeCallbacksAndMessages(null)
        finder?.stop(); finder = null
        found.clear()
        links.stop()
    }

    private fun onFound(n: String, h: String, p: Int) {
        if (!running) return
        found.heard(n, h, p, System.currentTimeMillis())?.let { links.dial(it.first, it.second) }
    }

    private fun retry() {
        if (!running) return
        found.unlinked(System.currentTimeMillis()).forEach { links.dial(it.first, it.second) }
        // The retry reschedules itself every 10 s until stop() removes it.
        handler.postDelayed({ retry() }, 10_000L)
    }

    companion object {
        const val SERVICE = "_darkproof._tcp"

        /** The mDNS service type to advertise and browse; null means discovery isn't
         *  started at all. */
        @Volatile internal var discovery: String? = "_darkproof._tcp"
    }
}
