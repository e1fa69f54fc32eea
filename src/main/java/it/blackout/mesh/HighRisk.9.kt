package it.blackout.mesh

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Body of the empty-state screen: icon, title, notes and a continue button pinned below. */
@Composable
private fun EmptyScreenContent(
    bars: PaddingValues,
    done: () -> Unit,
    notAll: Boolean,
    lines: List<String>,
) {
    // The background comes before padding(bars), so the theme colour also fills the area under the
    // system bars while the content stays inside them.
    Column(
        Modifier.fillMaxSize().background(Theme.bg).padding(bars).padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) gives this column all height except the button's, so the button stays pinned
        // below and long notes scroll rather than push it off screen.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(Modifier.size(104.dp).background(Theme.tile, CircleShape), contentAlignment = Alignment.Center) {
                Ic(if (notAll) 16 else 10, Theme.text, 46.dp)
            }
            // spacedBy also applies around this spacer, so the icon and title end up 12 + 6 + 12 =
            // 30dp apart.
            Spacer(Modifier.height(6.dp))
            Txt(
                if (notAll) "Not everything could be erased" else LeaveWords.empty(Here.device),
                28, FontWeight.Black, align = TextAlign.Center, lineHeight = 34,
            )
            if (notAll) {
                Txt(
                    LeaveWords.notAllLine(Here.device), 16, FontWeight.SemiBold,
                    modifier = Modifier.widthIn(max = 360.dp), align = TextAlign.Center,
                )
            }
            for (l in lines) Txt(l, 16, color = Theme.dim, modifier = Modifier.widthIn(max = 360.dp), align = TextAlign.Center)
        }
        // widthIn comes before fillMaxWidth, so the button spans the width up to 520dp and is
        // centred beyond that.
        PrimaryButton("Continue", Modifier.widthIn(max = 520.dp).fillMaxWidth().align(Alignment.CenterHorizontally), onClick = done)
    }
}
