package it.blackout.mesh

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp

// Background settings page: a style preview, a row card, and a column holding a card and a
// second row card.
@Composable
fun BackgroundPage(c: Context) {
  // Read once, so the preview and every section below render from the same style.
  val s = AsciiBackground.style(c)

  BgPreview(s)

  // Sits outside the dimmed column, so this row stays at full opacity whatever s.on is.
  RowCard { backgroundPageFirstRow(s, c, this) }
  // controls below the row card, dimmed when the background is off
  Column(
      modifier = Modifier.alpha(if (s.on) 1f else 0.4f),
      verticalArrangement = Arrangement.spacedBy(16.dp),
      horizontalAlignment = Alignment.Start) {
        Card(rightSide = 18.dp) {
          backgroundPageCardContent(s, c, this)
        }
        RowCard { backgroundPageSecondRow(s, c, this) }
      }
}
