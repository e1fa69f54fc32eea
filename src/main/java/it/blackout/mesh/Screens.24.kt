package it.blackout.mesh

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Must be assigned before AskTab first composes, because reading an unset lateinit property
 * throws.
 */
private lateinit var CardPress: Press

@Composable
private fun AskTab(
  g: SavedGroup,
  messages: List<Message>,
  ctx: Context,
  turns: SnapshotStateList<LocalAi.Turn>,
  draft: MutableState<String>,
) {
  val right = rememberLazyListState()
  // Keyed on the turn count, so it scrolls to the newest turn only when one is added, not when an
  // existing turn's text changes. The empty check avoids scrolling to index -1.
  LaunchedEffect(turns.size) { if (turns.isNotEmpty()) right.animateScrollToItem(turns.size - 1) }
  Column(Modifier.fillMaxSize()) {
    LazyColumn(
      Modifier.weight(1f),
      state = right,
      contentPadding = PaddingValues(horizontal = 14.dp, vertical = 14.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      if (turns.isEmpty()) item {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
          // The catch-up card is matched by its exact text below, so changing its label here also
          // requires changing that comparison.
          listOf(
            "Who in ${g.name} needs help?",
            "How do I treat a burn?",
            "Catch me up on the last 6 hours",
            "How do I make water safe to drink?",
          ).forEach { q ->
            Txt(
              q, 16, FontWeight.SemiBold,
              modifier = Modifier.fillMaxWidth()
                .tap(CardPress) { if (q == "Catch me up on the last 6 hours") askTabCatchUp(messages, ctx, g) else askTabSend(g, messages, ctx, draft, q) }
                .background(Theme.card, RoundedCornerShape(18.dp))
                .padding(horizontal = 18.dp, vertical = 14.dp),
            )
          }
        }
      }
      items(turns.size) { i ->
        val t = turns[i]
        // Only "user" turns sit on the right as plain text. Every other role is rendered as
        // markdown on the left.
        val me = t.role == "user"
        Box(Modifier.fillMaxWidth(), contentAlignment = if (me) Alignment.CenterEnd else Alignment.CenterStart) {
          // "…" marks a reply that is still being generated
          val txt = if (t.text == "…") androidx.compose.ui.text.AnnotatedString("Thinking…") else if (me) androidx.compose.ui.text.AnnotatedString(t.text) else markdown(t.text)
          // User turns are always black, even if isError is set.
          Text(
            txt,
            modifier = Modifier
              .widthIn(max = if (Here.wide) 560.dp else 320.dp)
              .clip(RoundedCornerShape(22.dp))
              .background(if (me) Color.White else Theme.tile)
              .padding(horizontal = 16.dp, vertical = 11.dp),
            color = if (me) Color.Black else if (t.isError) Theme.help else if (t.text == "…") Theme.dim else Theme.text,
            fontSize = 16.sp, lineHeight = 23.sp,
          )
        }
      }
    }
    Row {
      // Caps the draft at 1000 characters, so longer pasted text is cut off.
      TextField(value = draft.value, onValueChange = { draft.value = it.take(1000) }, modifier = Modifier.weight(1f))
      Button(onClick = { askTabSend(g, messages, ctx, draft, draft.value) }) { Text("Send") }
    }
  }
}
