package it.blackout.mesh

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.security.SecureRandom

// The Nostr wire: packets are posted to public relays and read back from them.
// There is one relay scope per chat id, plus the "everyone" scope under id "".
class NostrLink(
  private val ctx: Context,
  private val router: () -> MeshRouter?,
  private val scopes: () -> List<Scope>,
  private val changed: () -> Unit,
  // Tunnel through Tor instead of touching the wire directly.
  private val viaTor: Boolean = false,
  private val onRelays: (String) -> Unit = { },
  private val packetKey: (String) -> String? = { null },
  private val fromRelays: FromRelays = FromRelays(),
) {
  // One relay scope:
  //   id = ""  : the "everyone" relays.
  //   id = key : a chat's own scope.
  class Scope(
    val id: String,
    // The mailboxes this scope's relays are kept under.
    val mailboxes: List<Int>,
  )

  private val main = Handler(Looper.getMainLooper())
  private val rnd = SecureRandom()
  private val POST_SPREAD_MS = 8_000

  // The links: the "everyone" relays, plus one set of relays per scope id.
  private val links: LinkSets<RelayScope> = LinkSets(
    make = { RelayScope(ctx, it, router, this::scopeUp, {
      // The mailboxes this scope uses, read fresh from the live boxes map.
      links.boxes[it] ?: emptyList()
    }, changed, viaTor, onRelays, packetKey, fromRelays) },
    start = { it.start() },
  )

  // Number of scopes that are up. The first one up and the last one down are
  // reported to the router as peerUp/peerDown.
  private val upLock = Any()
  private var linksUp = 0
  private fun scopeUp(on: Boolean) {
    val edge: Boolean
    synchronized(upLock) {
      linksUp += if (on) 1 else -1
      edge = if (on) linksUp == 1 else linksUp == 0
    }
    // The router is called outside upLock, and only on an edge: the count going from zero to one,
    // or from one to zero.
    if (edge) router()?.let { if (on) it.peerUp(PEER) else it.peerDown(PEER) }
  }

  // Read under upLock so it agrees with the count scopeUp changes.
  val isUp: Boolean get() = synchronized(upLock) { linksUp > 0 }

  private val everyone get() = links[""]
  // The highest connection count across all scopes.
  val connected: Int get() = links.all().maxOfOrNull { it.connected } ?: 0
  val throughTor get() = everyone?.throughTor
  val torStuck get() = everyone?.torStuck ?: false
  val total get() = everyone?.total ?: 0
  // Without an "everyone" scope, the line reads "Internet: off".
  fun statusLine() = everyone?.statusLine() ?: "Internet: off"

  fun start() { links.start(); sync() }

  fun stop() {
    links.stop().forEach { it.stop() }
  }

  // Brings the scopes up to date, then resubscribes every one of them.
  fun resubscribe() { sync(); links.all().forEach { it.resubscribe() } }

  // Own packets go out after a random delay of up to POST_SPREAD_MS.
  fun send(p: Packet, mine: Boolean, from: String = "") {
    // Own packets wait 0 to 7,999 ms on the main looper, since nextInt excludes the bound, and are
    // routed with an empty from. Relayed packets go out at once.
    if (mine) main.postDelayed({ route(p, true, "") }, rnd.nextInt(POST_SPREAD_MS).toLong())
    else route(p, false, from)
  }

  // Sends through the scope Nostr picks for the packet, else the "everyone" scope.
  private fun route(p: Packet, mine: Boolean, from: String) {
    (links[Nostr.scope(p.id, mine, links.boxes)] ?: links[""])?.send(p, mine, from)
  }

  // One scope per distinct id; scopes no longer wanted are stopped.
  private fun sync() {
    // For a repeated id, only the first scope's mailboxes are kept. The links that sync hands back
    // are the ones no longer wanted, and each is stopped.
    links.sync { scopes().distinctBy { it.id }.associate { it.id to it.mailboxes } }
      ?.forEach { it.stop() }
  }

  companion object {
    const val PEER = "nostr"

    val RELAYS = listOf(
      "wss://nos.lol",
      "wss://relay.damus.io",
      "wss://relay.primal.net",
      "wss://nostr.mom",
      "wss://nostr.oxtr.dev",
      "wss://relay.ditto.pub",
    )

    val TOR_RELAYS = listOf(
      "wss://relay.damus.io",
      "wss://relay.primal.net",
      "wss://nostr.oxtr.dev",
      "wss://relay.ditto.pub",
      "wss://relay.nostr.net",
      "wss://nostr.data.haus",
    )

    fun owns(peer: String): Boolean = peer == PEER
  }

}
