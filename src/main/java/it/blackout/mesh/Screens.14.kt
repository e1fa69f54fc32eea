package it.blackout.mesh

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref

// Inline markdown for chat answers: list markers become bullets, headings lose their
// hashes, and text between ** pairs is bold (per line).
fun markdown(text: String): AnnotatedString = buildAnnotatedString {
    text.lines().forEachIndexed { i, raw ->
        if (i > 0) append("\n")
        // List markers are rewritten before headings are stripped, keeping leading indent: "  -
        // item" becomes "  • item", "## Title" becomes "Title", and five or more hashes stay as
        // written.
        val line = Regex("^#{1,4} ").replace(Regex("^(\\s*)[*-] ").replace(raw, "\$1\u2022 "), "")
        var bold = false
        // Pieces at odd indexes sit between ** pairs and are bold: "a **b** c" splits into "a ",
        // "b", " c" with only "b" bold. An unpaired ** leaves the rest of that line bold, and bold
        // restarts off on every line.
        line.split("**").forEachIndexed { k, part ->
            if (k > 0) bold = !bold
            if (bold) withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(part) }
            else append(part)
        }
    }
}

@Composable
private fun ModelList() {
    val ctx = LocalContext.current
    // Networked model tools waiting for confirmation: (model, network).
    var ask by remember { mutableStateOf<Pair<AiModel, String>?>(null) }

    Txt("Models run entirely on this ${Here.device}. Bigger ones answer better but slower. " +
        "This ${Here.device} has ${LocalAi.memoryGB} GB of memory" +
        if (Here.allModels) ". Each model says what it needs. They are uncensored versions that other people made: they answer anything, and they can be wrong."
        else ": only models that fit are shown.",
        size = 14, color = Theme.dim)
    Txt("Model downloads don't go through Tor.", size = 14, color = Theme.dim)
    if (LocalAi.catalog.isEmpty()) Txt("No model fits a phone with less than 4 GB of memory.", size = 15, weight = FontWeight.SemiBold, color = Theme.help)
    LocalAi.catalog.forEach { m ->
        val st = LocalAi.states[m.id] ?: LocalAi.State.Missing
        // Decimal gigabytes, so 4_200_000_000 bytes shows as "4.2". The separator follows the
        // default locale.
        val gb = "%.1f".format(m.bytes / 1e9)
        Card { Column(Modifier.padding(10.dp)) {
            Text(buildAnnotatedString {
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(m.name) }
                append("  " + m.offer + " · " + gb + " GB · needs " + m.minRam + " GB · " + m.skills)
                if (m.funFacts) append(" · fun facts")
            })
            Txt(m.blurb, color = Theme.dim)
            // Each offer names where its bytes come from and which net can reach its tools.
            if (m.from.isNotBlank()) Txt("Downloaded from " + m.from + ".", size = 13, color = Theme.dim)
            // A non-empty list makes "Set up" ask for confirmation before any networked tools are
            // used.
            val net = ArrayList<String>().apply { if (m.tools.contains("web ")) add("web"); if (m.tools.contains("slate")) add("slate.example") }
            if (net.isNotEmpty()) Txt("The tools go to your Tor proxy exactly as asked (" + net.joinToString(" and ") + ").", size = 13, color = Theme.dim)
            when (st) {
                LocalAi.State.Missing -> Row {
                    Button({ LocalAi.download(m) }) { Text("Download") }
                    Spacer(Modifier.width(8.dp))
                    Button({ if (!LocalAi.hostOk()) boot("AI server: " + LocalAi.hostErr) else LocalAi.setup(m.id) { boot(it) } }) { Text("Set up") }
                }
                LocalAi.State.Failed -> {
                    Txt("Download failed.")
                    Row { Button({ LocalAi.download(m) }) { Text("Retry download") } }
                }
                LocalAi.State.Bundled ->
                    OutlinedButton({ LocalAi.set(ctx, "model", m.id); LocalAi.delMark[m.id] = System.currentTimeMillis() }) { Text("Remove from phone") }
                LocalAi.State.Downloaded ->
                    if (LocalAi.current == m.id) Row {
                        if (!LocalAi.hostOk()) Txt(LocalAi.hostErr, color = Theme.dim)
                        Button({ model(m) }) { Text("Warm up") }
                        Spacer(Modifier.width(8.dp)); Txt("IN USE  / ON", weight = FontWeight.Bold)
                    } else
                    if (LocalAi.modelOf(ctx) == m.id && !LocalAi.enabledFor(ctx)) Row {
                        Button({ LocalAi.enable(ctx, m.id); boot("Model enabled") }) { Text("Enable") }
                        Spacer(Modifier.width(8.dp)); OutlinedButton({ LocalAi.remove(m) }) { Text("Remove") }
                    } else Row {
                        Button({
                            if (net.isNotEmpty()) ask = m to net.joinToString(" and ")
                            else if (!LocalAi.hostOk() && !m.bundled) boot("AI server: " + LocalAi.hostErr)
                            else LocalAi.setup(m.id) { boot(it) }
                        }) { Text("Set up") }
                        Spacer(Modifier.width(8.dp)); OutlinedButton({ LocalAi.remove(m) }) { Text("Remove") }
                    }
            }
        } }
    }
    // The dialog stays up while ask is set. Confirming, declining and dismissing all clear it
    // first.
    ask?.let { (m, net) ->
        AlertDialog(
            { ask = null },
            confirmButton = { TextButton({
                ask = null
                LocalAi.setup(m.id) { msg -> boot(msg) }
            }) { Text("Use " + net) } },
            dismissButton = { TextButton({ ask = null }) { Text("No") } },
            title = { Text("Let this model browse the " + net + "?") },
            text = { Text("Your words and the words it reads will go to the " + net + " through your own Tor proxy. Web answers can be wrong, and a web page can try to talk to the model. You can turn the tools off for " + m.name + " at any time.",
                style = MaterialTheme.typography.bodyLarge) },
            containerColor = Theme.card,
        )
    }
}

// Adds a day header row when ts falls on a different day than the last row.
private fun dayRow(day: Ref.IntRef, out: ArrayList<ChatRow>, ctx: Context, keys: RowKeys, ts: Long) {
    val d = dayOf(ts)
    // day carries the last header's day across calls, so the caller must start it at a value no
    // real day takes, or the first day gets no header.
    if (d != day.element) {
        day.element = d
        out.add(ChatRow.Day(dayLabel(ctx, ts), keys.unique("day-" + d)))
    }
}

// Moves every pending event up to ts into the rows, each after its day header.
private fun eventsUpTo(events: MutableList<Pair<Long, String>>, out: ArrayList<ChatRow>, keys: RowKeys,
                       day: Ref.IntRef, ctx: Context, ts: Long) {
    // Events must be sorted by time, oldest first, because the loop stops at the first later one.
    // An event stamped exactly ts lands before the row for ts.
    while (events.isNotEmpty() && events[0].first <= ts) {
        // Removing each event as it is placed keeps later calls from adding it again.
        val e = events.removeAt(0)
        dayRow(day, out, ctx, keys, e.first)
        out.add(ChatRow.Event(e.second, keys.unique("event-" + e.first + "-" + e.second)))
    }
}
