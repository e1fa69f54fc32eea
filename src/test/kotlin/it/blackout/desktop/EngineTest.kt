/*
 * Starts a desktop engine for a new group in a temporary folder and waits until it has a router
 * and has finished joining. It then sends one group message and one Everyone message, and checks
 * that both are kept with the right public flag and sender name.
 */
package it.blackout.desktop

import it.blackout.mesh.Invite
import it.blackout.mesh.MeshEngine
import it.blackout.mesh.SavedGroup
import it.blackout.mesh.WifiLink
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Chat, from the program's start: a new group's engine keeps what is sent to the group and to Everyone. */
class EngineTest {
    /**
     * Polls ok every 50 ms and fails after 30 seconds. The engine's state changes only after the
     * calls that start it have returned.
     */
    private fun await(ok: () -> Boolean) {
        val until = System.currentTimeMillis() + 30_000
        while (!ok()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(50)
        }
    }

    @Test fun aNewGroupKeepsWhatIsSentInBothChannels() {
        val dir: File = Files.createTempDirectory("darkproof").toFile()
        WifiLink.discovery = null
        val a = Desktop.activity(dir, relays = false)
        val code = Invite.newCode()
        MeshEngine.found(a, code)
        a.started("Ann", SavedGroup("Street", code))
        // Sending is tried only once the router exists and the join for code is over.
        await { MeshEngine.router != null && !MeshEngine.joining(code) }
        assertTrue(MeshEngine.send("water at the school"))
        assertTrue(MeshEngine.send("road closed", everyone = true))
        // Counting by sender ignores anything not sent from this device, and both sends must be
        // stored before the texts are compared.
        await { MeshEngine.snapshotAll().count { it.sender == MeshEngine.deviceId } == 2 }
        val mine = MeshEngine.snapshotAll().filter { it.sender == MeshEngine.deviceId }
        assertEquals(setOf("water at the school" to false, "road closed" to true), mine.map { it.text to it.public }.toSet())
        assertEquals("Ann", mine.first().name)
        // MeshEngine is a single shared object, so it is shut down before another test starts it
        // again.
        MeshEngine.shutdown()
    }
}
