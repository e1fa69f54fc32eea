package it.blackout.mesh

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import it.blackout.desktop.Opener

import java.io.File
import kotlin.system.exitProcess

/**
 * Erasing runs off the calling thread; the UI watches notAll and erased, and after runs last.
 */
object Wipe {
    /** What to do last; ends the app by default. */
    @Volatile var after: () -> Unit = { exitProcess(0) }

    /** True if anything survived an erase. */
    var notAll by mutableStateOf(false)
        private set

    /** The lines to show after an erase, until [emptySeen]. */
    var erased by mutableStateOf<List<String>?>(null)
        private set

    /** How long the mesh gets to leave before the transport goes down. */
    private const val LEAVE_MS = 5_000L

    /**
     * The app only ends here when nothing survived; otherwise the user stays on the notice.
     */
    fun emptySeen() { erased = null; if (!notAll) after() }

    /**
     * The marker lives inside the erased directory, so a finished erase removes it and finish does
     * nothing next time.
     */
    private fun mark(dir: File) = File(dir, "erasing")

    /** Leaves a marker so that an interrupted erase can be finished later by [finish]. */
    fun markFirst(a: MainActivity) { runCatching { mark(a.filesDir).createNewFile() } }

    /** Finishes an interrupted erase, if its marker is there. */
    fun finish(dir: File) { if (runCatching { mark(dir).exists() }.getOrDefault(false)) runCatching { everything(dir) } }

    /**
     * Permanently erases everything the app stores.
     *
     * If [lines] are given they are shown afterwards instead of leaving at once.
     */
    fun start(a: MainActivity, lines: List<String>? = null) {
        val dir = a.filesDir
        // Before anything else.
        MeshEngine.stopping()
        // The keys first.
        runCatching { deleteKeys(dir) }
        // The local AI is halted on a thread of its own.
        val ai = Thread({ runCatching { LocalAi.halt() } }, "erase-ai").apply { start() }
        // If the mesh is leaving, the services stop only once it has left.
        val leaving = MeshEngine.isLeaving()
        // When not leaving, the services stop at once, before the erase thread starts.
        if (!leaving) stopServices(a)
        Thread({
            // Waits at most LEAVE_MS for the mesh to leave, then stops the services anyway.
            if (leaving) { MeshEngine.awaitLeft(LEAVE_MS); stopServices(a) }
            // Give the AI a while to stop.
            runCatching { ai.join(12_000) }
            runCatching { Opener.forgetCopied() }
            val left = everything(dir)
            if (left.isNotEmpty()) notAll = true
            // With lines given, after is left to emptySeen; without them, it runs only if nothing
            // was left.
            if (lines != null) erased = lines else if (left.isEmpty()) after()
        }, "erase").start()
    }

    /** Deletes the stored keys, and nothing else. */
    private fun deleteKeys(dir: File) {
        Vault.forgetKey(dir); MemberKeys.forgetAll(dir)
        runCatching { KeyProtect.clear(dir) }
    }

    /** Deletes [dir] and returns the paths, relative to it, of the files that could not be deleted. */
    fun everything(dir: File): List<String> {
        Context.forgetPreferences(dir)
        // Repeated so that finish, which skips start, also removes the keys.
        runCatching { deleteKeys(dir) }
        // Retry the delete up to 20 times.
        for (tries in 0 until 20) {
            if (!dir.exists() || dir.deleteRecursively()) break
            Thread.sleep(150)
        }
        // Only files are listed, so leftover empty directories give an empty list.
        return if (dir.exists()) dir.walkTopDown().filter { it.isFile }.map { it.relativeTo(dir).path }.toList()
        else emptyList()
    }

    // Stops the mesh and Tor, ignoring failures.
    private fun stopServices(a: MainActivity) {
        runCatching { MeshEngine.halt(true) }
        runCatching { Tor.stop(a) }
    }
}
