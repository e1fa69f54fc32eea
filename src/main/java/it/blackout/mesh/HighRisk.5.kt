package it.blackout.mesh

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
private fun ColumnScope.HighRiskSheetContent(state: AppState, activity: MainActivity, close: () -> Unit, why: MutableState<String?>) {
    if (state.highRisk) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                Modifier.size(64.dp).background(Theme.safe.copy(alpha = 0.16f), CircleShape),
                contentAlignment = Alignment.Center
            ) { Ic(52, Theme.safe, 30.dp) }
            Txt("High-risk mode is on", 21, FontWeight.Black, align = TextAlign.Center)
            // Without the lock this device only keeps less.
            Txt(
                if (Here.lock) "This phone locks every time, shows less and keeps less."
                else "This ${Here.device} keeps less. It can't lock DarkProof yet.",
                15, color = Theme.dim, align = TextAlign.Center)
        }
        why.value?.let { Txt(it, 15, FontWeight.SemiBold) }   // why it stayed on
        // Switching off needs the phone's unlock. A failed unlock only sets why, so the mode and
        // the sheet stay as they are.
        SecondaryButton("Switch it off", onClick = { AppLock.ask(activity, "Switch off high-risk mode", { why.value = "High-risk mode stays on: the phone's unlock didn't go through." }) { done(activity, state, close, false) } })
        TextAction("Keep it on", onClick = close)
    } else {
        Txt("Switch on high-risk mode?", 22, FontWeight.Black, pad = 27)
        Txt("For when this ${Here.device} could be taken or searched.", 15, color = Theme.dim)
        // Locking and hiding alert text are only promised where DarkProof can lock.
        if (Here.lock) {
            Point(29, "Locks every time.", "Your fingerprint, face or screen lock whenever you open DarkProof.")
            Point(56, "Shows less.", "No names or message text in alerts or the app switcher.")
        }
        Point(48, "Keeps less.", "Messages in your groups leave this ${Here.device} 1 day after they arrive.")
        // remember reads the trial once while the sheet stays composed, not on every
        // recomposition.
        val trial = remember { FinderPrefs.trial(activity) }
        Point(47, "Says less.", HighRisk.saysLess(FinderPrefs.offered(trial)))
        if (!Here.lock) Txt("On a ${Here.device} DarkProof has no lock and shows no alerts yet, so here it only keeps less.", 14, color = Theme.dim)
        why.value?.let { Txt(it, 15, FontWeight.SemiBold) }   // why it stayed off
        // The screen-lock check comes before AppLock.ask, so the unlock is asked for only after
        // AppLock.available returns true.
        PrimaryButton("Yes, switch it on", onClick = {
            // Without the lock it switches on straight away; without a screen lock
            // it says why it stays off.
            if (!Here.lock) done(activity, state, close, true)
            else if (!AppLock.available(activity)) why.value = "High-risk mode stays off. Set a screen lock on this phone first: without one there is nothing to lock DarkProof with."
            else AppLock.ask(activity, "Switch on high-risk mode", {
                // This failure callback never calls done, so the mode stays off.
                why.value = "High-risk mode stays off: the phone's unlock didn't go through."
            }) { done(activity, state, close, true) }
        })
        TextAction("Not now", onClick = close)
    }
}
