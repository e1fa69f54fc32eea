/*
 * Collects a list's interaction stream and clears the shared pinned flag whenever a drag begins.
 */
package it.blackout.mesh

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class DragStartCollector(private val pinned: MutableState<Boolean>) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Drag stop, cancel and other interactions leave the flag unchanged.
        if (value is DragInteraction.Start) pinned.value = false
    }
}
