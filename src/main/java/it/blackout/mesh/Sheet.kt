/*
 * Lists the sheets that can be shown and gives them a line-based text form. save writes a key
 * line, then any fields one per line. restore splits the text on newlines, matches the first line
 * and rebuilds the sheet. It returns null when the key is unknown or fields are missing or can't
 * be parsed. Photo sheets have no text form, so restore never yields them.
 */
package it.blackout.mesh

/** The one sheet that can be up. [Companion.save] and [Companion.restore] turn it
 *  into newline-separated text and back. */
sealed class Sheet {
    data object Invite : Sheet()
    data object Groups : Sheet()
    data object Settings : Sheet()
    data object AddPlace : Sheet()
    data object NewGroup : Sheet()
    data object Radio : Sheet()
    data class SendPhoto(val jpeg: ByteArray) : Sheet()
    data class ViewPhoto(val jpeg: ByteArray) : Sheet()
    data class HelpDetails(val group: String?) : Sheet()
    data object Practice : Sheet()
    data object Vouch : Sheet()
    data class Person(val id: String) : Sheet()
    data class Check(val id: String) : Sheet()
    data object Joins : Sheet()
    data object Security : Sheet()
    data object Timer : Sheet()
    data class Journey(val id: String) : Sheet()
    data object Quiet : Sheet()
    data class Finder(val id: String) : Sheet()
    /** A found place, carried as plain, flat fields. */
    data class Find(val title: String, val spot: Spot, val ts: Long) : Sheet()

    companion object {
        fun restore(t: String): Sheet? {
            val p = t.split("\n")
            // split always returns at least one element, so p[0] is always present; an empty input
            // gives "" and falls to the null branch.
            return when (p[0]) {
                "invite" -> Invite
                "groups" -> Groups
                "settings" -> Settings
                "addplace" -> AddPlace
                "newgroup" -> NewGroup
                "practice" -> Practice
                "vouch" -> Vouch
                "quiet" -> Quiet
                "security" -> Security
                "timer" -> Timer
                "radio" -> Radio
                "joins" -> Joins
                "help" -> HelpDetails(p.getOrNull(1)?.takeIf { it.isNotEmpty() })
                "person" -> p.getOrNull(1)?.let { Person(it) }
                "check" -> p.getOrNull(1)?.let { Check(it) }
                "journey" -> p.getOrNull(1)?.let { Journey(it) }
                "finder" -> p.getOrNull(1)?.let { Finder(it) }
                "find" -> runCatching {
                    // A missing index or a bad number throws inside runCatching and becomes null.
                    // Example: "find\nWell\n45.1\n9.2\n\n1000" gives p[4] = "", so accuracy is
                    // null.
                    Find(
                        p[1],
                        Spot(p[2].toDouble(), p[3].toDouble(), p[4].toIntOrNull()),
                        p[5].toLong(),
                    )
                }.getOrNull()
                else -> null // unknown key
            }
        }

        /**
         * A when over a sealed class must cover every subclass, so a new sheet needs a branch
         * here. An empty help group and a null accuracy are both written as an empty line, which
         * restore reads back as null.
         */
        fun save(s: Sheet): String? = when (s) {
            is Invite -> "invite"
            is Groups -> "groups"
            is Settings -> "settings"
            is AddPlace -> "addplace"
            is NewGroup -> "newgroup"
            is Practice -> "practice"
            is Vouch -> "vouch"
            is Quiet -> "quiet"
            is Security -> "security"
            is Timer -> "timer"
            is Radio -> "radio"
            is Joins -> "joins"
            is HelpDetails -> "help\n${s.group.orEmpty()}"
            is Person -> "person\n${s.id}"
            is Check -> "check\n${s.id}"
            is Journey -> "journey\n${s.id}"
            is Finder -> "finder\n${s.id}"
            is Find -> "find\n${s.title}\n${s.spot.lat}\n${s.spot.lon}\n${s.spot.accuracy ?: ""}\n${s.ts}"
            // photo sheets are not saved
            is SendPhoto, is ViewPhoto -> null
        }
    }
}
