package it.blackout.mesh

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The ask screen: a title with a menu, the conversation (or, with no model ready, the model list),
// the question box with its send and stop buttons, and the model picker sheet.
@OptIn(ExperimentalLayoutApi::class)
@Composable fun AskTab(g: SavedGroup, messages: List<Message>) {
    val draft = remember { mutableStateOf("") }
    val choose = remember { mutableStateOf(false) }
    val m = LocalAi.model(LocalAi.selected)
    // Ready needs both a selected model that resolves and a Ready state for it. Otherwise the
    // model list takes the conversation's place.
    val ready = m != null && LocalAi.states[m.id] == LocalAi.State.Ready
    val turns = LocalAi.conversation
    val ctx = LocalContext.current
    val list = rememberLazyListState()
    // Keyed on both the turn count and the last turn's text length, so the list re-scrolls while a
    // reply grows, not only when a turn is added. With no turns there is no index to scroll to.
    LaunchedEffect(turns.size, turns.lastOrNull()?.text?.length) { if (turns.isNotEmpty()) list.scrollToItem(turns.size - 1) }
    val menu = remember { mutableStateOf(false) }
    val typing = WindowInsets.isImeVisible
    // imePadding lifts the screen above the keyboard. The 84dp gap clears the tab bar only while
    // the keyboard is hidden and the tab bar is shown.
    Column(Modifier.fillMaxSize().navigationBarsPadding().imePadding().padding(bottom = if (!typing && Here.tabBar) 84.dp else 0.dp)) {
        Row(Modifier.padding(horizontal = 20.dp).padding(top = 8.dp, bottom = 4.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.weight(1f)) { ScreenTitle("Ask", "Works with no internet. It can be wrong: double-check anything important.") }
            Spacer(Modifier.width(12.dp))
            Box {
                RoundIcon(35, contentDescription = "More: new conversation, AI model") { menu.value = true }
                DropdownMenu(menu.value, { menu.value = false }, containerColor = Theme.card) {
                    // A new conversation is offered only when a model is ready.
                    if (ready) DropdownMenuItem(text = { Text("New conversation") }, onClick = { menu.value = false; LocalAi.newConversation() })
                    DropdownMenuItem(text = { Text("AI model") }, leadingIcon = { Glyph(Icon.Gear, sp = 19) }, onClick = { menu.value = false; choose.value = true })
                }
            }
        }
        if (!ready) {
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(20.dp, 12.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Card { Text("Choose a model to get started. Once it downloads, you can talk privately, without a signal.", color = Theme.dim) }
                ModelList()
            }
        } else {
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = list, contentPadding = PaddingValues(16.dp, 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(turns) { t ->
                    val user = t.role == Role.USER
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (user) Arrangement.End else Arrangement.Start) {
                        Column(modifier = Modifier.widthIn(max = if (Here.wide) 520.dp else 560.dp).clip(RoundedCornerShape(18.dp)).background(if (user) Theme.panel else Theme.tile).border(if (user) 0.dp else 1.dp, if (user) Color.Transparent else Theme.line, RoundedCornerShape(18.dp)).padding(13.dp)) {
                            if (user) {
                                Text(t.text, color = Theme.text, fontSize = 15.sp)
                            } else if (t.text.isEmpty() && LocalAi.busy) {
                                Text("Thinking", color = Theme.dim, fontSize = 15.sp)
                            } else {
                                Bubble(t.text, Theme.text)
                                if (t.sources.isNotEmpty()) {
                                    Hairline()
                                    Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 4.dp)) {
                                        val sep = AnnotatedString.Builder().apply { append(" ") }.toAnnotatedString()
                                        Eyebrow("Sources")
                                        t.sources.forEach { s ->
                                            Column(Modifier.fillMaxWidth()) {
                                                val pars = it.blackout.messageLinks(s.snippet)
                                                // The base colour spans the whole snippet and link
                                                // styles are laid over it. Each link range also gets
                                                // a "LINK" annotation holding the link text. The
                                                // ranges come from messageLinks on this same
                                                // snippet.
                                                val resolved = AnnotatedString.Builder().apply { append(s.snippet); addStyle(SpanStyle(color = Theme.text), 0, s.snippet.length); for (p in pars) { addStyle(SpanStyle(color = Theme.amber, textDecoration = TextDecoration.Underline), p.startIndex, p.endIndex); addStringAnnotation("LINK", p.text, p.startIndex, p.endIndex) } }.toAnnotatedString()
                                                Text(resolved, style = AppType.Body.copy(lineHeight = 19.sp), color = Theme.text)
                                                Text(s.group.name, style = AppType.EyebrowText.copy(letterSpacing = 0.4.sp), color = Theme.dim)
                                            }
                                            // The check is by identity, so the spacer goes between
                                            // entries and never after the last one.
                                            if (s !== t.sources.last()) Text(sep)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // On wide layouts the box's own submit action asks too, with the same rule as the
                // button. Blank input is ignored and the draft is cleared before asking. Elsewhere
                // it gets no submit action.
                TextBox(draft.value, { draft.value = it }, "Ask anything", false, KeyboardOptions(capitalization = KeyboardCapitalization.Sentences), Modifier.weight(1f), RoundedCornerShape(26.dp), if (Here.wide) { { val q = draft.value.trim(); if (q.isNotBlank()) { draft.value = ""; it.blackout.ask(q, messages, g, ctx) } } } else null)
                // While a reply is running the button stops it instead of asking.
                if (LocalAi.busy) RoundIcon(14, size = 52.dp, contentDescription = "Stop") { LocalAi.stop() }
                else RoundIcon(3, size = 52.dp, background = if (draft.value.isBlank()) Theme.tile else Color.White, tint = if (draft.value.isBlank()) Theme.dim else Color.Black, contentDescription = "Ask") {
                    val q = draft.value.trim(); if (q.isNotBlank()) { draft.value = ""; it.blackout.ask(q, messages, g, ctx) }
                }
            }
        }
    }
    // Declared outside the Column, so the sheet is not held by its padding or weights.
    if (choose.value) SheetPage("AI model", { choose.value = false }) { ModelList() }
}
