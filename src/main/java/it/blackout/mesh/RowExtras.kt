package it.blackout.mesh

/**
 * Everything a chat row carries besides its text: the quoted parent, reaction chips, flags
 * and the row's actions. [canAnswer] offers replying to this one message; [quote] draws
 * the parent above it.
 */
class RowExtras(
    val quote: QuoteLine?,
    val chips: List<Reactions.Chip>,
    val canAnswer: Boolean,
    val flash: Boolean,
    val react: (String) -> Unit,
    val reply: () -> Unit,
    val jump: (String) -> Unit,
    val journey: () -> Unit,
    val finder: Boolean = false,
    val keepsClock: Boolean = false,
    val alertsOff: Boolean = false
)
