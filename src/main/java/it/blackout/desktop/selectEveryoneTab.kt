package it.blackout.desktop

import it.blackout.mesh.AppState

/** Moves to tab 1 and turns [AppState.everyone] off. */
fun selectEveryoneTab(state: AppState) {
    // Both changes happen on every call, even when tab 1 is already shown.
    state.tab = 1
    state.everyone = false
}
