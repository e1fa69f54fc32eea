package it.blackout.mesh

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf

@Composable
fun LeaveSheet(s: AppState, a: MainActivity, g: SavedGroup, close: () -> Unit) {
    // Null means no step picked yet, so the start step comes from onlyAdmin.
    val step = remember { mutableStateOf<String?>(null) }
    val picked = remember { mutableStateOf(setOf<Any>()) }
    val sent = remember { mutableStateOf(false) }
    // Both checks are worked out again whenever the state ticks or the group changes.
    val tick = s.tick
    val onlyAdmin = remember(tick, g) { MeshEngine.onlyAdmin(g.code) }
    val canTell = remember(tick, g) { MeshEngine.canTell(g.code) }
    val left = Telling.left
    val d = Here.device
    // Once sent and Telling.left is set, only the left sheet shows. Its dismiss does nothing, so
    // it cannot be swiped away, and the return skips every other sheet.
    if (sent.value && left != null) {
        SmallSheet(onDismiss = {}) {
            leftSheetContent(g, left, this)
        }
        return
    }
    // With no step chosen yet, the only admin starts at "choose". Everyone else gets "ask", which
    // matches no branch and falls to else.
    val cur = step.value ?: if (onlyAdmin) "choose" else "ask"
    when (cur) {
        "choose" -> SmallSheet(onDismiss = { closeUnlessSent(close, sent) }) {
            chooseSheetContent(g, s, picked, step, this)
        }
        "cantHandOver" -> ChoiceSheet(
        title = LeaveWords.sheetTitle(g.name),
        text = LeaveWords.cantHandOver(d),
        cancel = "Cancel", confirm = "Leave without telling", countdown = 30, danger = true,
        onDismiss = close,
        onCancel = close,
        onConfirm = { leaveGroup(a, s, g, null, null, leaveDone(close, s)) },
    )
        else -> ChoiceSheet(
        title = LeaveWords.sheetTitle(g.name),
        text = LeaveWords.sheetText(d),
        cancel = "Stay", confirm = LeaveWords.leaveButton(g.name), countdown = 30, danger = true,
        onDismiss = { closeUnlessSent(close, sent) },
        onCancel = { closeUnlessSent(close, sent) },
        onConfirm = { chooseAction(a, s, g, sent, picked, step, close) },
    ) { cantTellContent(canTell, g, d, this) }
    }
}

fun onlyAdmin(code: String): Boolean = MeshEngine.onlyAdmin(code)
