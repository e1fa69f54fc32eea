/*
 * Sets the shared pinned flag true each time a false value arrives; true values leave it
 * unchanged.
 */
package it.blackout.mesh

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class PinAtEndCollector(private val pinned: MutableState<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) pinned.value = true
    }
}
