/*
 * Builds the ordered list of security lines for one group from the engine's current state and sums
 * them into a verdict. A device that was removed or is still joining gets one membership line; a
 * member gets lines for people checked and the key's age, and after the relay line a timer line.
 * The relay line is always there. A line is flagged when it needs attention, and allFine and
 * verdict count only the flags.
 */
package it.blackout.mesh

import android.content.Context

/**
 * The lines of the "Group security" row and sheet, built from what the engine holds for one
 * group: who is checked, the key's age, the way to the relays and the timer. The words come
 * from [SecurityWords] and [GroupTimer].
 */
object GroupSecurity {

    /** Every security line of [g]; [fresh] once a new key was made here, so it counts as new. */
    fun lines(c: Context, g: SavedGroup, fresh: Boolean = false): List<SecurityLine> {
        val code = g.code
        val now = System.currentTimeMillis()
        val device = Here.device
        val out = ArrayList<SecurityLine>()
        val removed = MeshEngine.removed(code)
        // Removed and joining share this single flagged line; removed picks its wording.
        if (removed || MeshEngine.joining(code)) {
            // Outside the circle only that, and the way to the relays, are worth a line.
            out += SecurityLine("in", R.drawable.ic_group, SecurityWords.outside(removed),
                groupNote(g)?.second ?: "", flagged = true)
        } else {
            val others = MeshEngine.otherMembers(code)
            // The names of members not yet checked; any of them flags the line and offers Check.
            val unchecked = others.filter { !MeshEngine.isChecked(code, it.first) }.map { it.second }
            out += SecurityLine("people", R.drawable.ic_verified_user, "People checked",
                SecurityWords.people(others.size, unchecked), flagged = unchecked.isNotEmpty(),
                button = if (unchecked.isNotEmpty()) "Check" else null)
            MeshEngine.keySince(code)?.let { since ->
                val old = !fresh && SecurityWords.keyOld(since, now)
                out += SecurityLine("key", R.drawable.ic_key, "Group key",
                    if (fresh) SecurityWords.keyAge(now, now) else SecurityWords.keyAge(since, now), flagged = old,
                    button = if (old && MeshEngine.canMakeKey(code)) "New key" else null)
            }
        }
        // With the internet on, how the relays are reached now: through Tor only once a relay is
        // reached through it; Tor on but not through yet says so, with the link's last words.
        val n = MeshEngine.nostr
        // With no relay client the Tor setting alone decides; with one, Tor counts only once a
        // relay is connected through it. Example: throughTor true with 0 connected gives waiting,
        // which reads as stuck or still connecting.
        val tor = if (n == null) Tor.enabled(c) else n.throughTor == true && n.connected > 0
        val waiting = !tor && n?.throughTor == true
        out += SecurityLine("tor", R.drawable.ic_public, "Internet relays",
            if (tor) "Reached through Tor, so relays don't see this $device's address"
            else if (waiting && n?.torStuck == true) "Tor can't reach its network (${MeshEngine.transportStatus})"
            else if (waiting) "Tor is still connecting (${MeshEngine.transportStatus})"
            else "Relays can see this $device's internet address",
            flagged = !tor, button = if (Tor.enabled(c)) null else "Use Tor")
        // Only members get the timer line, with Change when they may set it and an explainer only
        // for a timer above 0.
        if (!removed && !MeshEngine.joining(code)) {
            val t = MeshEngine.timer(code)
            out += SecurityLine("gone", R.drawable.ic_schedule, "Messages disappear",
                GroupTimer.securityLine(t.seconds, t.by, HighRisk.on(c), device),
                button = if (MeshEngine.canSetTimer(code)) "Change" else null,
                explain = t.seconds?.takeIf { it > 0 }?.let { GroupTimer.explainer(it) })
        }
        return out
    }

    /** True when no line is flagged. */
    fun allFine(all: List<SecurityLine>): Boolean = all.none { it.flagged }

    /** The answer under the lines; [hard] when this device was removed. */
    fun verdict(all: List<SecurityLine>, hard: Boolean): String =
        if (hard) SecurityWords.outside(true) else SecurityWords.verdict(all.count { it.flagged })
}
