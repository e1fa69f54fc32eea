/*
 * Answers a check-in on a message: SAFE sends a battery-tagged reply to its group, otherwise
 * requests help for that group.
 */
package it.blackout.mesh

internal class CheckInReply(private val a: MainActivity, private val s: AppState, private val r: ChatRow) : (CheckIn) -> Unit {
    override fun invoke(c: CheckIn) {
        if (c == CheckIn.SAFE) MeshEngine.send(CheckIn.SAFE.text(batteryPercent(a)), group = (r as ChatRow.Msg).m.group)
        else { s.helpGroup = (r as ChatRow.Msg).m.group; s.askHelp = true }
    }
}
