package it.blackout.mesh

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.max

@Composable
private fun ColumnScope.PlacesTabSharedRow(
    shown: List<Shared>,
    open: (Sheet) -> Unit,
    me: Spot?,
) {
    shown.forEach { sh ->
        val sp = sh.place.spot
        Row(
            modifier = Modifier.fillMaxWidth()
                .tap(rowPress, sp != null, null) {
                    sp?.let { open(Sheet.Find(sh.place.kind.word, it, sh.ts)) }
                }
                .alpha(if (sh.old) 0.55f else 1f)
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            KindIcon(sh.place.kind)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Txt(sh.place.kind.word, 18, FontWeight.Bold)
                if (sh.place.note.isNotEmpty())
                    Txt(sh.place.note, size = 16, color = Theme.text.copy(alpha = 0.85f))
                Txt(
                    if (sh.old) "Old: by ${sh.by}, ${ago(sh.ts)}. It may have changed."
                    else "By ${sh.by} \u00b7 ${ago(sh.ts)}",
                    size = 14, color = Theme.dim)
                if (sp != null) PlusCodeLabel(sp)
            }
            if (sp != null) Column(horizontalAlignment = Alignment.End) {
                // Distance and bearing need my own fix; without one, a dim icon is shown instead.
                if (me != null) {
                    val d = Geo.distance(me, sp)
                    // within the larger of 15 m and either fix's accuracy counts as here
                    val slack = max(15, max(me.accuracy ?: 0, sp.accuracy ?: 0))
                    if (d <= slack) Chip("Here", Theme.safe)
                    else {
                        Txt(Geo.meters(d), 15, FontWeight.SemiBold)
                        Txt(Geo.compassWord(Geo.bearing(me, sp)), size = 13, color = Theme.dim)
                    }
                } else Ic(37, Theme.dim, 26.dp)
            }
        }
    }
}
