package it.blackout.mesh

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// Background strength slider with its label and hint text.
@Composable
private fun BgStrength(
    s: BgStyle,
    enabled: Boolean,
    change: (Int) -> Unit,
    done: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weighted box takes the spare width, pushing the percentage to the right edge.
            Box(Modifier.weight(1f)) {
                Kicker("Strength")
            }
            Txt(
                "${s.strength}%",
                size = 14,
                weight = FontWeight.SemiBold,
                color = Theme.dim
            )
        }
        // Dragging only yields whole percents from 20 to 100, so change never receives a value
        // below 20. The value is read back from s, so nothing moves unless change updates it.
        // change runs on every drag step, done once when the drag ends.
        Slider(
            value = s.strength.toFloat(),
            onValueChange = { change(it.roundToInt()) },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            valueRange = 20f..100f,
            onValueChangeFinished = done,
            colors = SliderDefaults.colors(
                thumbColor = Color.White, activeTrackColor = Color.White,
                inactiveTrackColor = Theme.tile,
                disabledThumbColor = Theme.dim,
                disabledActiveTrackColor = Theme.dim,
                disabledInactiveTrackColor = Theme.tile
            )
        )
        Txt(
            "Text stays readable at every strength.",
            size = 13,
            color = Theme.dim
        )
    }
}
