package it.blackout.mesh

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.system.exitProcess

/**
 * Each entry in lines becomes its own centred row under the title. With an empty list only the
 * title and the button show, and done runs on each tap.
 */
@Composable
fun EmptyScreen(lines: List<String>, done: () -> Unit) {
    EmptyScreenContent(WindowInsets.systemBars.asPaddingValues(), done, Wipe.notAll, lines)
}

/** When erase can't see the whole group, don't pretend it did. Be honest
 *  about the limitation and get out — don't just fade to black with no answer. */
@Composable
fun NotAllErased() {
    Box(Modifier.fillMaxSize().background(Theme.bg).padding(32.dp), Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("can't see the whole group — ask everyone to open Blackout and tap erase",
                color = Theme.text, fontFamily = FontFamily.Monospace, fontSize = 14.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(12.dp))
            Text("didn't confirm on every phone, so this one wasn't erased this time",
                color = Theme.dim, fontFamily = FontFamily.Monospace, fontSize = 12.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(20.dp))
            // exitProcess ends the whole process with status 0 instead of going back to an earlier
            // screen.
            Button({ exitProcess(0) }, colors = ButtonDefaults.buttonColors(containerColor = Theme.tile)) { Text("EXIT") }
        }
    }
}

/** Called once the leave note has been sent; [gone] holds the peers it reached. */
internal fun onLeaveNoteSent(a: MainActivity, s: AppState, g: SavedGroup, id: String?, finished: () -> Unit, gone: Set<*>) {
    // The log records only whether the set is empty, never how many peers got the note.
    DebugTools.log("leave: the note "
            + (if (gone.isEmpty()) "didn't leave this phone in time" else "left this phone"))
    // Only whether the note reached any peer is passed on, not which peers. An empty set passes
    // false, and leaving still goes ahead.
    leaveGroup(a, s, g, id, gone.isNotEmpty(), finished)
}
