/*
 * Holds shared alert state: the Alert record, a thread-visible on-screen flag, and an optional
 * in-app handler that receives Alert values.
 */
package it.blackout.mesh

import android.content.Context

object Notifier {

    data class Alert(
        val title: String,
        val body: String,
        val group: String?,
        val urgent: Boolean,
        val ask: Boolean,
        val messageId: String
    )

    /**
     * Volatile, so a write from one thread is seen by reads on other threads without locking.
     */
    @Volatile
    var onScreen = false

    var inApp: ((Alert) -> Unit)? = null

    @Suppress("UNUSED_PARAMETER")
    fun forget(c: Context, ids: Collection<String>) {}

    @Suppress("UNUSED_PARAMETER")
    fun forgetGroup(c: Context, quietIds: Collection<String>) {}
}
