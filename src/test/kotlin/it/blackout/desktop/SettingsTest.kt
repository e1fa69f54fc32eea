/*
 * Tests desktop settings on real preference files in temporary directories. One test checks that
 * the relay default sets the internet flag at first start and keeps a later false choice. Another
 * holds the preferences' file lock so that the background writer blocks on an earlier apply while
 * a commit goes through, then checks that the file keeps the committed value. The last round-trips
 * sheets through save and restore.
 */
package it.blackout.desktop

import android.content.Context
import it.blackout.mesh.Sheet
import it.blackout.mesh.Spot
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Settings: the internet default applies once and a later choice is kept; an open sheet comes back after a restart. */
class SettingsTest {
    @Test fun internetIsOnAtFirstStartAndAChoiceIsKept() {
        val prefs = Context(Files.createTempDirectory("darkproof").toFile()).getSharedPreferences("mesh", Context.MODE_PRIVATE)
        Desktop.relayDefault(prefs, relays = true)
        assertTrue(prefs.getBoolean("internet", false))
        prefs.edit().putBoolean("internet", false).commit()
        Desktop.relayDefault(prefs, relays = true)
        assertFalse(prefs.getBoolean("internet", true))
    }

    @Test fun aCommitIsNotOverwrittenByASaveQueuedBeforeIt() {
        val dir = Files.createTempDirectory("darkproof").toFile()
        val prefs = Context(dir).getSharedPreferences("mesh", Context.MODE_PRIVATE)
        // Reflection reads the private "file" field; locking it here stalls the writer thread on
        // the queued save.
        val file = prefs.javaClass.getDeclaredField("file").apply { isAccessible = true }.get(prefs)
        fun writerIs(state: Thread.State) {
            val until = System.currentTimeMillis() + 5000
            // Polls every 5 ms for up to 5 seconds and returns silently on timeout, so a later
            // assertion reports the failure.
            while (Thread.getAllStackTraces().keys.none { it.name == "prefs-writer" && it.state == state } && System.currentTimeMillis() < until) Thread.sleep(5)
        }
        // The queued save of "Ann" waits for the file while "Ben" is committed.
        synchronized(file) {
            prefs.edit().putString("name", "Ann").apply()
            writerIs(Thread.State.BLOCKED)
            assertTrue(prefs.edit().putString("name", "Ben").commit())
        }
        // The test treats WAITING as the writer having finished the stale "Ann" save.
        writerIs(Thread.State.WAITING)
        assertTrue(File(dir, "mesh.json").readText().contains("Ben"))
    }

    @Test fun anOpenSheetIsSavedAndRestored() {
        val find = Sheet.Find("Camp", Spot(45.1, 9.2, null), 42)
        assertEquals(find, Sheet.restore(Sheet.save(find)!!))
        // An empty help detail restores as null.
        assertEquals(Sheet.HelpDetails(null), Sheet.restore(Sheet.save(Sheet.HelpDetails(""))!!))
        // A photo sheet has no saved form.
        assertNull(Sheet.save(Sheet.ViewPhoto(ByteArray(1))))
        // Malformed text yields null rather than an exception.
        assertNull(Sheet.restore("find\nCamp\nnorth"))
    }
}
