package it.blackout.mesh

/**
 * An "are you safe?" question, asked of one person by name or of everyone. [text] carries who it's for.
 */
data class AreYouSafe(val to: String? = null) {

    val text: String
        get() {
            // A name that cleans down to nothing counts as no name, so the text falls back to
            // asking everyone.
            val name = to?.let { Vouch.cleanName(it) }?.ifEmpty { null }
            return if (name == null) EVERYONE else "❓ $name, are you safe?"
        }

    /** Whether [myName] is the one being asked. A question to no one in particular is for everyone. */
    fun isFor(myName: String): Boolean {
        val target = to ?: return true
        // Both sides go through Vouch.key, so the match is not a plain string comparison.
        return Vouch.key(target) == Vouch.key(myName)
    }

    companion object {
        const val EVERYONE = "❓ Is everyone safe?"
        private const val SUFFIX = ", are you safe?"

        /** null when [text] isn't an "are you safe?" at all, or names nobody. */
        fun of(text: String): AreYouSafe? = when {
            text == EVERYONE -> AreYouSafe()
            // Index 2 skips "❓ ", which is one char and a space in UTF-16.
            text.startsWith("❓ ") && text.endsWith(SUFFIX) ->
                AreYouSafe(text.substring(2, text.length - SUFFIX.length).let { Vouch.cleanName(it) }
                    .ifEmpty { return null })
            else -> null
        }
    }
}
