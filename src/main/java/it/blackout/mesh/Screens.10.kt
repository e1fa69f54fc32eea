package it.blackout.mesh

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** People known from the chat plus other same-group members not yet among them, skipping blocked ones. */
fun peopleOf(c: Context, messages: List<Message>, code: String?): List<Person> {
    val known = Person.all(messages, MeshEngine.deviceId)
    val knownIds = known.map { it.id }.toHashSet()
    val hidden = Moderation.blocked(c).keys
    val groupId = MeshEngine.groupId(code)
    // Skips members already known, so nobody is listed twice, and those hidden for this group;
    // blank names become "Someone" before the case-insensitive sort.
    val roster = MeshEngine.otherMembers(code)
        .filter { it.first !in knownIds && !Blocks.hides(hidden, groupId, it.first) }
        .map { (id, name) -> Person(id, name.ifEmpty { "Someone" }, 0) }
        .sortedBy { it.name.lowercase() }
    // Known people keep their order and always come before roster-only members.
    return known + roster
}

/** Large check-in card; shows the safe shield instead of the icon when a moment is given. */
@Composable
private fun BigCheckIn(label: String, @DrawableRes icon: Int, bg: Color, fg: Color, modifier: Modifier, moment: SafeMoment? = null, tap: () -> Unit) {
    // Remembered so press, ring and background share one shape across recompositions.
    val shape = remember { vaultShape(34.dp, 40.dp, 8.dp) }
    // Remembered without keys, so engulfs keeps whatever moment was on first composition.
    val press = remember { Press(pressedScale = 0.95f, shape = shape, shadowRadius = 0.18f, engulfs = moment == null) }
    Column(modifier.height(176.dp)
        // Safe moments get a ring around the card.
        .then(if (moment != null) Modifier.safeRing(moment, shape, glowAlpha = 0.08f) else Modifier)
        .tap(press, onClick = tap)
        .background(bg, shape).padding(20.dp), verticalArrangement = Arrangement.Bottom, horizontalAlignment = Alignment.Start) {
        if (moment != null) SafeShield(fg, 40.dp, moment)
        else Ic(icon, fg, if (icon == 53) 56.dp else 40.dp)
        Spacer(Modifier.height(10.dp))
        Txt(label, 22, FontWeight.Black, fg, maxLines = 1)
    }
}
