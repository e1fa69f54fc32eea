/*
 * Wraps leaveSheetFinished, with its close callback and state, as a function object.
 */
package it.blackout.mesh

// Finishes the leave sheet.
class LeaveSheetFinish(private val close: () -> Unit, private val s: AppState) : () -> Unit {
    override fun invoke() = leaveSheetFinished(close, s)
}
