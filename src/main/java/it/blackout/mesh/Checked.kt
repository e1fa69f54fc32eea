package it.blackout.mesh

/**
 * Keeps track of checked people as "group|id|nameKey" entries.
 */
object Checked {
    fun entry(
        group: String,
        id: String,
        name: String,
    ): String = "$group|$id|${Vouch.key(name)}"

    private fun nameOf(
        entry: String,
        group: String,
    ): String = Vouch.key(entry.removePrefix("$group|").substringAfter('|'))

    /** True if the same name is already checked in this group under another id. */
    fun newKey(
        checked: Collection<String>,
        group: String,
        id: String,
        name: String,
    ): Boolean {
        val key = Vouch.key(name)
        // The trailing bar keeps id "4" from matching entries of id "42".
        return checked.any { it.startsWith("$group|") && !it.startsWith("$group|$id|") && nameOf(it, group) == key }
    }

    /**
     * Marks the person as checked, replacing any earlier entry in the group with
     * the same id or the same name.
     */
    fun marked(
        checked: Collection<String>,
        group: String,
        id: String,
        name: String,
    ): Set<String> {
        val key = Vouch.key(name)
        return checked
            .filterNot { it.startsWith("$group|") && (it.startsWith("$group|$id|") || nameOf(it, group) == key) }
            .toSet() +
            entry(group, id, name)
    }

    /**
     * Keeps the in-person entries that are still checked, dropping this person's,
     * and adds this person's checked entries back when [how] is IN_PERSON.
     */
    fun inPerson(
        inPerson: Collection<String>,
        checked: Collection<String>,
        group: String,
        id: String,
        how: CheckedHow,
    ): Set<String> =
        inPerson
            .filter { it in checked && !it.startsWith("$group|$id|") }
            .toSet() +
            (how == CheckedHow.IN_PERSON).let { if (it) checked.filter { s -> s.startsWith("$group|$id|") } else emptyList() }

    /** Removes only this person's entries, leaving the others intact. */
    fun unmarked(
        checked: Collection<String>,
        group: String,
        id: String,
    ): Set<String> = checked.filterNot { it.startsWith("$group|$id|") }.toSet()

    fun how(
        checked: Collection<String>,
        inPerson: Collection<String>,
        group: String,
        id: String,
    ): CheckedHow? =
        when {
            // Not being checked wins over any in-person entry. An in-person entry gives IN_PERSON,
            // otherwise EMOJI.
            checked.none { it.startsWith("$group|$id|") } -> null
            inPerson.any { it.startsWith("$group|$id|") } -> CheckedHow.IN_PERSON
            else -> CheckedHow.EMOJI
        }
}
