package it.blackout.mesh

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// ─────────────────────────────────────────────────────────────────────────────
// Components
// ─────────────────────────────────────────────────────────────────────────────

/** Press feedback shared by tappable cards. */
val CardPress = Press(0.97f, RoundedCornerShape(16.dp), dimAlpha = .24f)

/** The quick-react chip row beneath a bubble, or nothing if it has no reactions. */
@Composable
private fun Chips(x: RowExtras, modifier: Modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
    // Returning early means an empty row takes no padding or space.
    if (x.chips.isEmpty()) return
    // The react handler is passed only when canAnswer is true; otherwise ReactionChips gets null.
    ReactionChips(x.chips, modifier, if (x.canAnswer) x.react else null)
}

/** A note under a bubble: a plain-words warning when the sender's key changed,
 *  otherwise a hint while the sender is not verified yet. */
@Composable
private fun VerifyNote(m: Message) {
    val changed = MeshEngine.newKeyFor(m.group, m.sender, m.name)
    // The changed-key warning is checked first, so a message that is both changed and unverified
    // shows only the warning. If neither holds, nothing is drawn.
    when {
        changed -> Txt(
            "New key for ${m.name}: check their emoji", 13, FontWeight.SemiBold, Theme.help,
            Modifier.padding(start = 14.dp, top = 3.dp),
        )
        !m.verified -> Txt(
            "Not verified yet", 13, color = Theme.faint,
            modifier = Modifier.padding(start = 14.dp, top = 3.dp),
        )
    }
}

/** An optional tappable label followed by the spot's plus code. */
@Composable
private fun SpotLinks(find: String?, sp: Spot, open: () -> Unit) {
    Row(
        Modifier.padding(start = 18.dp, top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no label, the row holds only the plus code.
        if (find != null) {
            Txt(find, 14, FontWeight.SemiBold, Theme.text,
                Modifier.tap(Press(0.95f, RoundedCornerShape(8.dp), .35f, 0f, 2), onClick = open)
                    .padding(vertical = 4.dp))
        }
        PlusCodeLabel(sp)
    }
}
