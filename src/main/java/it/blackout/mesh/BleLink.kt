package it.blackout.mesh

/**
 * Bluetooth neighbours. A peer id that starts with [PREFIX] is a Bluetooth link, not a Wi-Fi one.
 *
 * The desktop build has no Bluetooth support yet, so this is a stub: it reports no nodes,
 * delivers no RSSI readings and gives no finder role.
 */
internal class BleLink private constructor() {
  companion object {
    const val PREFIX = "ble:"

    /**
     * Classification is by prefix alone.
     */
    fun owns(peer: String) = peer.startsWith(PREFIX)
  }

  fun nodes(): Set<String> = emptySet()

  /**
   * The callback is never invoked.
   */
  fun startRssi(node: String, onReading: (Int) -> Unit) = Unit
  fun stopRssi() = Unit
  fun setSaver(on: Boolean) = Unit

  fun statusLine() = "Bluetooth: not on the desktop yet"

  fun rssiRole() = FinderRole.NONE
}
