package it.blackout.mesh

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Switch row for the slow cloud drift; locked off while the phone has animations removed.
@Composable
private fun DriftRow(s: BgStyle, enabled: Boolean, set: (Boolean) -> Unit) {
    val calm = Motion.calm
    // The row takes input only when the caller allows it and animations are not removed.
    val can = enabled && !calm
    val ctx = LocalContext.current
    // calmWhy runs again only when calm changes; a null result falls back to the generic text.
    val detail = if (calm) (remember(calm) { calmWhy(ctx) }
        ?: "Off while animations are removed on this phone")
    else if (Here.wide) "The clouds move slowly while this window is in front"
    else "The clouds move slowly while DarkProof is open. Uses a little battery."
    // The switch shows s.drift && !calm, so it reads off while animations are removed even if the
    // saved setting is on. Taps do nothing then, because enabled is false.
    Row(Modifier.fillMaxWidth().heightIn(min = 56.dp)
        .pointerHoverIcon(if (can) PointerIcon.Hand else PointerIcon.Default)
        .toggleable(s.drift && !calm, enabled = can, role = Role.Switch,
            indication = rowPress, interactionSource = null) { set(it) }
        .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Ic(54, Theme.text, 22.dp); Spacer(Modifier.width(16.dp))
        // The weight gives the text the leftover width, keeping the switch at the row's end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Txt("Slow drift", 17, FontWeight.SemiBold, maxLines = 1)
            Txt(detail, 14, color = Theme.dim)
        }
        Spacer(Modifier.width(8.dp))
        // Dimmed to 40% whenever the row cannot be toggled.
        Box(Modifier.alpha(if (can) 1f else 0.4f).widthIn(min = 44.dp)) {
            Toggle(s.drift && !calm)
        }
    }
}
