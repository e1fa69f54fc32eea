package it.blackout.mesh

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

/**
 * snapshotFlow skips repeated values, so each arrival at the end re-pins once.
 */
internal suspend fun watchScrollEnd(list: LazyListState, pinned: MutableState<Boolean>) {
    // re-pins once the list can no longer scroll forward
    snapshotFlow { list.canScrollForward }.collect(PinAtEndCollector(pinned))
}
