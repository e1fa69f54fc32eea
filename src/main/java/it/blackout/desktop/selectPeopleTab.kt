package it.blackout.desktop

import it.blackout.mesh.AppState

/** Moves to tab 1 from tab 0, or from tab 3 while people are shown at the side. */
fun selectPeopleTab(state: AppState, peopleAtSide: Boolean) {
    // From tab 2, or from tab 3 without people at the side, the tab stays as it is.
    if (state.tab == 0 || (state.tab == 3 && peopleAtSide)) state.tab = 1
}
