package it.blackout.mesh

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Waits for notes to leave before going on: polls until every
 * note has left or 15 seconds have passed, then hands over the
 * ones that left.
 */
object Telling {

    /** Whole seconds still waiting. Null when nothing is. */
    var left by mutableStateOf<Int?>(null)
        private set

    private val main = Handler(Looper.getMainLooper())
    private var notes: List<String> = emptyList()
    private var started = 0L
    private var done: ((Set<String>) -> Unit)? = null
    private var forErase = false // the running wait was started for an erase

    private val tick = object : Runnable {
        // Keeps reposting every 250 ms until check says the wait is over.
        override fun run() { if (check()) main.postDelayed(this, 250) }
    }

    /** Set while an erase is underway; plain waits are refused
     *  then. */
    @Volatile
    var erasing = false
        private set

    val waiting: Boolean get() = synchronized(this) { done != null }

    /**
     * Marks an erase as underway and cancels a plain wait,
     * returning its notes.
     */
    @Synchronized
    fun takeOver(): List<String> {
        // Set even when no wait runs, so later plain waits are refused until dryRunOver.
        erasing = true
        // A wait started for an erase is not taken over, and its notes are not returned.
        if (done == null || forErase) return emptyList()
        val ours = notes
        main.removeCallbacks(tick)
        done = null; left = null; notes = emptyList()
        return ours
    }

    /** The erase is over. */
    fun dryRunOver() { erasing = false }

    /**
     * Waits up to 15 seconds for [ids] to leave, then calls [then]
     * with the ones that did. Ends any wait already running; while
     * erasing, only a wait for the erase is taken.
     */
    @Synchronized
    fun wait(ids: List<String>, erase: Boolean = false, then: (Set<String>) -> Unit) {
        // A refused wait never calls then.
        if (erasing && !erase) return
        // A running wait is finished first, and its callback gets whatever had left.
        end()
        this.notes = ids; done = then; forErase = erase
        started = System.nanoTime(); left = LeaveNote.WAIT_SECONDS
        main.post(tick)
    }

    /** Finish with what's arrived. */
    fun now() = end()

    /** Back in front: a wait for an erase finishes now. */
    fun backInFront() { if (synchronized(this) { forErase }) end() }

    private fun gone(): Set<String> =
        notes.filter { MeshEngine.noteLeft(it) }.toSet()

    /** One scan; ends the wait once every note has left or time
     *  is up. Returns whether to keep polling. */
    private fun check(): Boolean {
        val t = synchronized(this) {
            if (done == null) return false
            val elapsed = (System.nanoTime() - started) / 1_000_000
            // For example, 4,300 ms elapsed leaves 11 seconds; the value never goes below 0.
            val secs = maxOf(0, LeaveNote.WAIT_SECONDS - (elapsed / 1000).toInt())
            if (left != secs) left = secs
            gone().size == notes.size || elapsed >= LeaveNote.WAIT_SECONDS * 1000L
        }
        if (t) end()
        return !t
    }

    private fun end() {
        val (then, g) = synchronized(this) {
            // Returns if the wait already ended, so then runs at most once.
            val then = done ?: return
            val g = gone()
            main.removeCallbacks(tick)
            done = null; left = null; notes = emptyList(); forErase = false
            then to g
        }
        // Runs later on the main thread, outside the lock, so then may start a new wait.
        main.post { then(g) }
    }
}
