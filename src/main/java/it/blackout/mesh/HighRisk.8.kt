package it.blackout.mesh

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Content of the erase screen: the scrolling explanation, and the erase / cancel buttons below it.
@Composable
private fun EraseScreenBody(
    bars: PaddingValues,
    left: Int?,
    what: String,
    erasing: MutableState<Boolean>,
    tell: MutableState<Boolean>,
    close: () -> Unit,
    a: MainActivity,
    sure: MutableState<Boolean>,
) {
    // The bar insets are applied before the fixed padding, so the 24/20 dp margins are measured
    // from inside the system bars.
    Column(
        Modifier
            .fillMaxSize()
            .background(Theme.bg)
            .padding(bars)
            .padding(horizontal = 24.dp, vertical = 20.dp)
    ) {
        // weight(1f) lets the scrolling text take only the space left over, which keeps the
        // buttons pinned below it however long the text is.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The countdown shows only while erasing with a count of groups left. A null count
            // falls through to the plain "Erasing…" view, so it also covers erasing without
            // telling groups.
            if (erasing.value && left != null) {
                // Groups are still being told before this phone is wiped.
                Txt("Telling your groups\u2026", 28, FontWeight.Black, lineHeight = 34, align = TextAlign.Center)
                Txt(
                    "Waiting for a phone or relay to take the note.",
                    16,
                    color = Theme.dim,
                    modifier = Modifier.widthIn(max = 340.dp),
                    align = TextAlign.Center,
                )
                // The content description repeats the number so screen readers announce the count
                // itself.
                Txt(
                    left.toString(),
                    40,
                    FontWeight.Black,
                    modifier = Modifier.semantics { contentDescription = left.toString() },
                    align = TextAlign.Center,
                )
            } else {
                Box(
                    Modifier
                        .size(104.dp)
                        .background(Theme.help.copy(alpha = 0.18f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Ic(16, Theme.help, 46.dp)
                }
                Spacer(Modifier.height(6.dp))
                Txt(
                    if (erasing.value) "Erasing\u2026" else "Erase everything",
                    28,
                    FontWeight.Black,
                    lineHeight = 34,
                    align = TextAlign.Center,
                )
                Txt(
                    what,
                    16,
                    color = Theme.dim,
                    modifier = Modifier.widthIn(max = 340.dp),
                    align = TextAlign.Center,
                )
                // The switch is hidden while erasing because its value is handed to erase() when
                // the hold completes, and changing it later would have no effect.
                if (!erasing.value) {
                    Box(
                        Modifier
                            .widthIn(max = 400.dp)
                            .fillMaxWidth()
                            .background(Theme.card, RoundedCornerShape(16.dp))
                            .padding(horizontal = 14.dp, vertical = 8.dp)
                    ) {
                        SwitchRow(
                            "Tell my groups first",
                            tell.value,
                            { tell.value = it },
                            LeaveWords.tellFirstSub(Here.device),
                        )
                    }
                }
                NotAllErased()
            }
        }
        // This uses the same condition as the countdown, so "Erase now" appears only while groups
        // are still being told.
        if (erasing.value && left != null) {
            DangerButton(
                "Erase now",
                Modifier
                    .widthIn(max = 520.dp)
                    .fillMaxWidth()
                    .align(Alignment.CenterHorizontally),
            ) { Telling.now() }
        }
        // Cancel and hold-to-erase disappear once erasing starts, so neither can be triggered
        // again while it runs.
        if (!erasing.value) {
            Row(
                Modifier
                    .widthIn(max = 520.dp)
                    .align(Alignment.CenterHorizontally),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                SecondaryButton("Cancel", Modifier.weight(1f)) { close() }
                // erase() receives the tell state, so the switch above decides whether groups are
                // told before the wipe.
                HoldButton(
                    "Hold to erase",
                    Modifier.weight(1f),
                    "Erase everything",
                    { Toast.makeText(a, "Keep holding to erase", Toast.LENGTH_SHORT).show() },
                    { sure.value = true },
                    { erase(a, erasing, tell) },
                )
            }
        }
    }
}
