package it.blackout.mesh

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// ---------- MODEL LIST ----------
@Composable
fun ModelList() {
    val ctx = LocalContext.current
    val progress by LocalAi.progress.collectAsState()
    val active by LocalAi.activeId.collectAsState()
    val ask = remember { mutableStateOf<Pair<AiModel, String>?>(null) }
    fun download(model: AiModel) {
        val net = netKind(ctx)
        // Only "wifi" downloads at once. Any other kind, including "none", stores the model and
        // network kind so the confirmation dialog opens.
        if (net == "wifi") LocalAi.download(model, false) else ask.value = Pair(model, net)
    }
    Card {
        Txt("On-device AI language models", 18, FontWeight.Bold)
        Txt("Once downloaded, DarkProof works fully on your own. After a model is downloaded, turn it on in the box below.", 15, color = Theme.dim)
        Spacer(Modifier.height(8.dp))
        AiModels.all.forEach { m ->
            Txt("${m.name} — about %.1f GB%s".format(m.bytes / 1e9, if (m.official) " · official" else " · unofficial"), 14, FontWeight.SemiBold)
            Txt(m.desc, 13, color = Theme.dim)
            // A progress entry, even a finished one, takes precedence over the on-disk check
            // below.
            val st = progress[m.id]
            if (st != null) {
                // A total of 0 gives a fraction of 0 rather than dividing by zero. For example,
                // 1.5e9 of 3e9 bytes gives 0.5, shown as "Downloading 50%".
                val frac = if (st.total > 0) st.received.toFloat() / st.total else 0f
                LinearProgressIndicator(progress = { frac }, modifier = Modifier.fillMaxWidth(), color = Theme.accent)
                // An error message replaces both the finished and percentage texts.
                val note = st.error ?: if (st.done) "Downloaded — it's ready to use" else "Downloading ${(frac * 100).toInt()}%"
                Txt(note, 13, color = if (st.error != null) Theme.danger else Theme.dim)
                if (st.error != null) Btn("Try again") { download(m) }
            } else if (AiModels.exists(ctx, m)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Txt("Downloaded ✓", 15, FontWeight.Bold, Theme.ok)
                    // Marks the model that is active for the text category.
                    if (active[AiModels.CAT_TEXT] == m.id) Txt("  — ON", 14, FontWeight.Bold)
                }
            } else {
                Btn("Download") { download(m) }
            }
            Spacer(Modifier.height(8.dp))
        }
        Btn("Free up memory — move text translation to the app") { LocalAi.releaseContexts() }
    }
    // The dialog shows while a pair is stored. Every button clears it before acting, so the dialog
    // closes.
    ask.value?.let { (m, net) ->
        AlertDialog(
            onDismissRequest = { ask.value = null },
            confirmButton = {
                Row {
                    // With some connection, offer to wait for Wi-Fi instead of downloading now
                    if (net != "none") TextButton({ ask.value = null; LocalAi.download(m, wifi = true) }) { Txt("Wait for Wi-Fi") }
                    // This is offered for every network kind, including "none".
                    TextButton({ ask.value = null; LocalAi.download(m, wifi = false) }) { Txt("Download anyway") }
                }
            },
            dismissButton = { TextButton({ ask.value = null }) { Txt("Cancel") } },
            title = { Txt(if (net == "none") "No internet right now" else "You're on mobile data", 20, FontWeight.Bold) },
            text = {
                Txt(
                    if (net == "none") "DarkProof can download the %.1f GB model by itself as soon as there is Wi-Fi.".format(m.bytes / 1e9)
                    else "This download is %.1f GB. On mobile data that can cost a lot or use up your plan.".format(m.bytes / 1e9),
                    15, color = Theme.dim,
                )
            },
        )
    }
}

// ---------- CHAT ----------

fun catchUpLine(ctx: Context, m: Message): String =
    "${clock(ctx, m.ts)} ${if (m.sender == MeshEngine.deviceId) "You" else ai(m.name)}: ${ai(m.text, 300)}"
