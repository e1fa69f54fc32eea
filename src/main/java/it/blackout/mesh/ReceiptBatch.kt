package it.blackout.mesh

/**
 * A client-held batching window for receipts: a batch is due once nothing new has come for
 * [QUIET_MS], or [MAX_WAIT_MS] after its first receipt.
 */
object ReceiptBatch {
    const val QUIET_MS = 2_000L
    const val MAX_WAIT_MS = 10_000L

    /**
     * Example: first 0, last 9500, now 10000 is due by MAX_WAIT_MS though only 500 ms were quiet.
     */
    fun due(firstMs: Long, lastMs: Long, nowMs: Long): Boolean =
        nowMs - lastMs >= QUIET_MS || nowMs - firstMs >= MAX_WAIT_MS
}
