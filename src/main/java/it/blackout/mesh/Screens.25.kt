package it.blackout.mesh

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Body of one model's card: title, details, and the actions for the model's current state.
@Composable
private fun ColumnScope.modelCardBody(
    m: AiModel, gb: String, st: LocalAi.State, ctx: Context, ask: MutableState<Pair<AiModel, String>?>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Txt(m.title, 18, FontWeight.Bold, modifier = Modifier.weight(1f))
        // "In use" appears only when this model is selected and Ready.
        if (LocalAi.selected == m.id && st == LocalAi.State.Ready) Chip("In use", Theme.safe)
    }
    Txt(m.detail, 15, color = Theme.dim)
    // With no timing known, the suffix is empty.
    val speed = LocalAi.typicalSeconds(m)?.let { " \u00B7 about $it s per answer here" } ?: ""
    Txt("$gb GB \u00B7 ${m.license}$speed", 14, color = Theme.dim)
    // Binding st to s lets the Downloading and Failed branches read their own fields through a
    // smart cast.
    when (val s = st) {
        LocalAi.State.Missing -> {
            PrimaryButton("Download $gb GB", size = 17, onClick = { modelListStart(ctx, ask, m) })
            Txt("Big: use Wi-Fi if you can. It takes a while; you can keep using DarkProof.", 14, color = Theme.dim)
        }
        is LocalAi.State.Downloading -> {
            // A waiting message replaces the percentage and is dimmed. The percentage truncates,
            // so 0.999 shows 99%.
            Txt(s.waiting ?: "Downloading ${(s.progress * 100).toInt()}%. Keep the internet on.",
                15, FontWeight.SemiBold, color = if (s.waiting != null) Theme.dim else Theme.text)
            Box(Modifier.fillMaxWidth().height(8.dp).clip(CircleShape).background(Theme.tile)) {
                // The fill is clamped to 2%–100% of the track, so at progress 0 a sliver still
                // shows and values above 1 never overflow; for example, 0.005 draws at 2%.
                Box(Modifier.fillMaxWidth(s.progress.coerceIn(0.02f, 1f)).fillMaxHeight().background(Theme.text, CircleShape))
            }
            GhostButton("Cancel", onClick = { LocalAi.cancel(m) })
        }
        LocalAi.State.Verifying -> Txt("Checking the download\u2026", 15, FontWeight.SemiBold, color = Theme.dim)
        LocalAi.State.Ready -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            if (LocalAi.selected != m.id) GhostButton("Use this model", onClick = { LocalAi.select(m) })
            // Delete is disabled while LocalAi.busy is set.
            GhostButton("Delete", enabled = !LocalAi.busy, onClick = { LocalAi.delete(m) })
        }
        is LocalAi.State.Failed -> {
            Txt(s.why, 15, color = Theme.help)
            // A retry goes through the same start path as the first download.
            GhostButton("Try again", onClick = { modelListStart(ctx, ask, m) })
        }
    }
}
