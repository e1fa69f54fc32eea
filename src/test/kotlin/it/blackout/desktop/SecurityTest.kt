/*
 * Starts one engine for a newly made group in a temporary folder and waits for the join, then
 * checks three rules through MeshEngine and GroupSecurity. This device, as admin, sets the
 * disappearing timer, which reads back as set by "you". A new key is refused while the current key
 * is fresh. With internet on but Tor not yet through, the tor line is flagged as still connecting
 * and has no button.
 */
package it.blackout.desktop

import it.blackout.mesh.GroupSecurity
import it.blackout.mesh.Invite
import it.blackout.mesh.MeshEngine
import it.blackout.mesh.SavedGroup
import it.blackout.mesh.WifiLink
import java.nio.file.Files
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Security, from the program's start: the admin sets the disappearing timer; a key younger than a day is not replaced;
 * the relays' line claims Tor only once a relay is reached through it.
 */
class SecurityTest {
    @Test fun theAdminSetsTheTimerAndAFreshKeyIsKeptAndTorIsNotClaimedBeforeItGetsThrough() {
        WifiLink.discovery = null
        val a = Desktop.activity(Files.createTempDirectory("darkproof").toFile(), relays = false)
        val code = Invite.newCode()
        MeshEngine.found(a, code)
        a.started("Ann", SavedGroup("Street", code))
        val until = System.currentTimeMillis() + 30_000
        while (MeshEngine.router == null || MeshEngine.joining(code)) { check(System.currentTimeMillis() < until); Thread.sleep(50) }

        assertTrue(MeshEngine.canSetTimer(code))
        val timerSet = ArrayBlockingQueue<Boolean>(1)
        // setTimer answers through a callback. The one-place queue hands the result to the test
        // thread, where poll waits up to 30 seconds.
        MeshEngine.setTimer(code, 3600) { timerSet.put(it) }
        assertEquals(true, timerSet.poll(30, TimeUnit.SECONDS))
        assertEquals(3600 to "you", MeshEngine.timer(code).let { it.seconds to it.by })

        // The group's key was just made, so canMakeKey is false.
        assertFalse(MeshEngine.canMakeKey(code))
        val keyMade = ArrayBlockingQueue<Pair<Boolean?, Unit>>(1)
        // The callback gets a nullable Boolean. Wrapping it in a Pair lets a null result enter the
        // queue, since ArrayBlockingQueue refuses null elements.
        MeshEngine.newKey(code) { keyMade.put(it to Unit) }
        // The expected result is null. !! fails the test if the callback has not run within 30
        // seconds.
        assertNull(keyMade.poll(30, TimeUnit.SECONDS)!!.first)
        // A code this device never joined cannot have its timer set.
        assertFalse(MeshEngine.canSetTimer(Invite.newCode()))

        // Tor is on by default; this copy has no Tor to start, so it never gets through.
        MeshEngine.setInternet(true)
        // single fails unless exactly one line has the key "tor".
        val tor = GroupSecurity.lines(a, SavedGroup("Street", code)).single { it.key == "tor" }
        // The line's text is the failure message, so a failure shows what the line said.
        assertTrue(tor.flagged && tor.text.startsWith("Tor is still connecting") && tor.button == null, tor.text)
        MeshEngine.shutdown()
    }
}
