/*
 * Builds invite links with Invite and reads them back with Groups.readInvite, and checks that
 * malformed or foreign links are refused. It also checks that replaceCode moves a group's saved
 * code, pins and founded mark to a new code in a temporary settings folder.
 */
package it.blackout.mesh

import android.content.Context
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** Groups: an invite as the Invite sheet writes it is read back by the join. */
class InviteTest {
    @Test fun anInviteLinkCarriesTheGroupToTheJoiner() {
        val code = Invite.newCode()
        // Both link forms must read back to the same name and code.
        for (link in listOf(Invite.url("Via Roma 4", code), Invite.webUrl("Via Roma 4", code))) {
            val g = Groups.readInvite(link)!!
            assertEquals("Via Roma 4" to code, g.name to g.code)
        }
        // A code typed alone, or a link, normalise to the same code.
        assertEquals(code, Invite.normalizeCode(Invite.url("x", code)))
    }

    @Test fun whatIsNotAnInviteIsRefused() {
        // A code that is too short, a web link on another host, and a link with no code all give
        // null.
        assertNull(Groups.readInvite("darkproof://join?name=x&code=short"))
        assertNull(Groups.readInvite("https://elsewhere.example/join#name=x&code=abcdefghij"))
        assertNull(Groups.readInvite("darkproof://join?name=x"))
    }

    @Test fun aGroupMovedToANewCodeKeepsItsPinsAndFounder() {
        val c = Context(Files.createTempDirectory("darkproof").toFile())
        val (old, new) = Invite.newCode() to Invite.newCode()
        val pins = Invite.pin(ByteArray(33) { 2 })
        Groups.setUp(c, "Ann", SavedGroup("Street", old, pins))
        Groups.setFounded(c, setOf(old))
        // After replaceCode, the current group, its pins and the founded set all name new in place
        // of old.
        Groups.replaceCode(c, old, new)
        assertEquals(Triple(new, pins, setOf(new)), Triple(Groups.current(c)?.code, Groups.pins(c, new), Groups.founded(c)))
    }
}
