package it.blackout.mesh

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.foundation.layout.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Segmented radio picker: a highlight slides under the chosen option; tapping another
 *  option buzzes and applies it. */

@Composable private fun <T> BgChoice(
    title: String, options: List<T>, chosen: T,
    label: (T) -> String, enabled: Boolean, set: (T) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Kicker(title)
        // If chosen is not in options, indexOf gives -1 and the first option is treated as
        // selected.
        val i = options.indexOf(chosen).coerceAtLeast(0)
        // The animated index passes through fractional values, so the pill is drawn between
        // segments while it slides.
        val sel by animateFloatAsState(i.toFloat(), Motion.slide(), label = "choice")
        Row(Modifier.fillMaxWidth().background(Theme.tile, CircleShape)
            .padding(horizontal = 4.dp).drawBehind {
                // the selected segment slides under the labels
                val w = size.width / options.size
                // With 300 px of width and 3 options, w = 100; at sel = 1.5 the pill starts at 154
                // px and is 92 px wide. The 4 px inset on each side keeps it inside the segment.
                drawRoundRect(Theme.pill, topLeft = Offset(w * sel + 4f, 4f),
                    size = Size(w - 8f, size.height - 8f),
                    cornerRadius = CornerRadius(size.height / 2f))
            }.selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            options.forEachIndexed { idx, opt ->
                val on = idx == i
                // Equal weights keep each box near the w-wide slot the pill assumes.
                Box(Modifier.weight(1f).heightIn(min = 48.dp)
                    .pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default)
                    .selectable(selected = on, enabled = enabled, role = Role.RadioButton,
                        indication = Press(0.96f, null, 0f, 0.04f, 0), interactionSource = null) {
                        // Tapping the current option does nothing: no buzz and no set call.
                        if (!on) { Buzz.play(5); set(opt) } // selecting == applying
                    }, contentAlignment = Alignment.Center) {
                    Txt(label(opt), weight = FontWeight.SemiBold, size = 14,
                        color = if (on) Color(0xFF111111) else Theme.dim, maxLines = 1)
                }
            }
        }
    }
}
