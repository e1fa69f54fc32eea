package it.blackout.mesh

// Everything the AI sees about this group. Every name gets the same cap here (limit), and the
// people, places and messages sections are each cut to a few entries.
fun situation(g: SavedGroup, messages: List<Message>, me: Spot? = null): String {
    val peop = Person.all(messages, MeshEngine.deviceId)
    val lines = mutableListOf(
        "Group \"${limit(g.name)}\": ${peop.size} other ${if (peop.size == 1) "person" else "people"} have written; ${phonesInRange()} phone(s) in range right now."
    )
    // Only the first 15 people are listed.
    peop.take(15).forEach { p ->
        val parts = buildList {
            add(AiContext.status(p) { ago(it) })
            add("last heard ${ago(p.lastTs)}")
            p.battery?.let { add("battery $it%") }
            p.spot?.let {
                add(if (me != null) "was ${Geo.meters(Geo.distance(me, it))} ${Geo.compassWord(Geo.bearing(me, it)).lowercase()} of you ${ago(p.spotTs)}"
                else "shared a position ${ago(p.spotTs)}")
            }
        }
        lines += "- ${limit(p.name)}: ${parts.joinToString(", ")}"
    }
    // Only my own non-public check-ins count, and any check-in other than HELP is reported as
    // safe.
    val mine = messages.lastOrNull { !it.public && it.sender == MeshEngine.deviceId && CheckIn.of(it.text) != null }
    lines += mine?.let { "You (the person asking) last checked in as ${if (CheckIn.of(it.text) == CheckIn.HELP) "needing help" else "safe"}, ${ago(it.ts)}." }
        ?: "You (the person asking) have not checked in yet."
    // Without my position, places are newest first; with it, nearest first, and places without a
    // spot go last via MAX_VALUE.
    val places = messages.filter { it.public }
        .mapNotNull { m -> Place.of(m.text)?.let { Triple(it, if (m.sender == MeshEngine.deviceId) "you" else m.name, m.ts) } }
        .let { ps -> if (me == null) ps.reversed() else ps.sortedBy { (p, _, _) -> p.spot?.let { Geo.distance(me, it) } ?: Double.MAX_VALUE } }
        .take(10)
    lines += if (places.isEmpty()) "Shared places: none yet." else "Shared places (nearest first):"
    places.forEach { (p, by, ts) ->
        val d = if (p.spot != null && me != null) ", ${Geo.meters(Geo.distance(me, p.spot))} ${Geo.compassWord(Geo.bearing(me, p.spot)).lowercase()}" else ""
        lines += "- ${p.kind.word}${p.note.takeIf { it.isNotEmpty() }?.let { ": ${limit(it, 120)}" } ?: ""} (by ${limit(by)}, ${ago(ts)}$d)"
    }
    // Check-ins are left out here because they are summarised above; takeLast keeps the newest
    // eight, still in oldest-first order.
    val recent = messages.filter { !it.public && CheckIn.of(it.text) == null }.takeLast(8)
    if (recent.isNotEmpty()) {
        lines += "Latest group messages, oldest first:"
        recent.forEach { m ->
            val who = if (m.sender == MeshEngine.deviceId) "You" else limit(m.name)
            val text = if (m.photo != null) "[photo] " + Photo.caption(m.text) else m.text
            lines += "- $who, ${ago(m.ts)}: ${limit(text, 160)}"
        }
    }
    return AiContext.head(lines.joinToString("\n"), 2000)
}

private fun limit(text: String, max: Int = 40) = AiContext.field(text, max)

/**
 * The group summary sits inside <data> tags after the instructions, because names and texts in it
 * come from other senders.
 */
fun aiSystem(g: SavedGroup, messages: List<Message>, me: Spot? = null): String =
    LocalAi.instructions + "\n\n" + LocalAi.situationIntro + "\n<data>\n" + situation(g, messages, me) + "\n</data>"
