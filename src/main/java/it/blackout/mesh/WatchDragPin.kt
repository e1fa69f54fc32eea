package it.blackout.mesh

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

// Un-pins the list from its end as soon as the user starts dragging it.
internal suspend fun watchDragPin(list: LazyListState, pinned: MutableState<Boolean>) {
    // Suspends while interactions keep arriving, so run it in its own coroutine.
    list.interactionSource.interactions.collect(DragStartCollector(pinned))
}
