package it.blackout.mesh

/**
 * A person as reconstructed from the feed: the thing we can show a responder. The feed is the rule
 * here, so a person exists only because of the messages that mention them.
 */
data class Person(
    val id: String,
    val name: String,
    val lastTs: Long,
    /** Their most recent status, if they ever set one. */
    val checkIn: CheckIn? = null,
    val checkInTs: Long = 0,
    /** Battery level from their last check-in, or null. */
    val battery: Int? = null,
    /** Last location they shared, if any. */
    val spot: Spot? = null,
    val spotTs: Long = 0,
    /** What they asked for with their last check-in. */
    val needs: Set<Need> = emptySet(),
    /** How many people were with them, if they said. */
    val people: Int? = null,
    /** Who vouched for them, when the card is a report. Null for a device that reported itself. */
    val reportedBy: String? = null,
    /** The sender id behind that vouch. */
    val reporterId: String? = null,
    /** Who found this person, when the card is a device that sent a verified group Help. Null otherwise. */
    val finder: String? = null,
) {
    /** True for a card built from someone else's vouch. */
    fun isReport(): Boolean = reportedBy != null

    companion object {
        /** Id prefix for reported people. */
        const val REPORT_ID = "report:"

        /**
         * Everyone the feed mentions, resolved from the non-public messages.
         * Ordered so that people who asked for help sort first, then by recency.
         */
        fun all(messages: List<Message>, me: String): List<Person> {
            // Device cards by sender, report cards by the vouched-for name.
            val by = LinkedHashMap<String, Person>()
            val reports = LinkedHashMap<String, Person>()
            for (m in messages) {
                // Public messages and senders starting with "web-" never shape any card.
                if (m.public || m.sender.startsWith("web-")) continue
                // Vouches are read before the check on your own id, so a vouch you sent still
                // makes a report card.
                Vouch.of(m.text)?.let { v ->
                    val key = "$REPORT_ID${Vouch.key(v.subject)}"
                    // A new report card starts with checkInTs 0, so its first vouch always
                    // applies.
                    val prev = reports[key] ?: Person(key, v.subject, m.ts)
                    // A vouch at least as new replaces status, needs, people and voucher together.
                    // On a tie, the later message in the list wins. An older vouch leaves the card
                    // unchanged.
                    reports[key] = if (m.ts >= prev.checkInTs) prev.copy(
                        name = v.subject, lastTs = maxOf(prev.lastTs, m.ts),
                        checkIn = v.status, checkInTs = m.ts, needs = v.needs, people = v.people,
                        reportedBy = m.name, reporterId = m.sender,
                    ) else prev
                    // The spot has its own timestamp, so a vouch without a spot keeps the earlier
                    // spot.
                    if (v.spot != null && m.ts >= reports[key]!!.spotTs)
                        reports[key] = reports[key]!!.copy(spot = v.spot, spotTs = m.ts)
                }
                // Your own messages make no device card.
                if (m.sender == me) continue
                val prev = by[m.sender] ?: Person(m.sender, m.name, m.ts)
                by[m.sender] = prev.copy(
                    name = if (m.ts >= prev.lastTs) m.name else prev.name,
                    lastTs = maxOf(prev.lastTs, m.ts),
                )
                // The check compares against the card as it was before this message, so its own
                // lastTs update cannot block it.
                CheckIn.of(m.text)?.let { c ->
                    if (m.ts >= prev.checkInTs) {
                        // Re-read the card so the name and lastTs just written are not lost by
                        // this copy.
                        val prev = by[m.sender]!!
                        // Only a verified Help within a group carries a finder.
                        val finder = m.finder.takeIf {
                            it != null && c == CheckIn.HELP && m.verified && !m.public && m.group != null
                        }
                        by[m.sender] = prev.copy(
                            checkIn = c, checkInTs = m.ts,
                            battery = CheckIn.battery(m.text),
                            needs = CheckIn.needs(m.text), people = CheckIn.people(m.text),
                            finder = finder,
                        )
                    }
                }
                CheckIn.spot(m.text)?.let { s ->
                    if (m.ts >= prev.spotTs) by[m.sender] = by[m.sender]!!.copy(spot = s, spotTs = m.ts)
                }
            }
            // A device's own check-in hides reports of the same name that are not newer. People who
            // send nothing of their own never enter this map, so it cannot suppress a person.
            val own = HashMap<String, Long>()
            for (p in by.values) if (p.checkIn != null)
                // Two devices with the same name keep the newer check-in.
                own.merge("$REPORT_ID${Vouch.key(p.name)}", p.checkInTs, ::maxOf)
            // A report is shown only if it is strictly newer. For example, a device check-in at
            // 100 hides a report at 100 but not one at 101.
            val shown = reports.values.filter { (own[it.id] ?: Long.MIN_VALUE) < it.checkInTs }
            // Help cards come first, then the most recent. The sort is stable, so ties keep device
            // cards ahead of reports.
            return (by.values + shown).sortedWith(
                compareByDescending<Person> { it.checkIn == CheckIn.HELP }.thenByDescending { it.lastTs },
            )
        }
    }
}
