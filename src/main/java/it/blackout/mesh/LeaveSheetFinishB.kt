package it.blackout.mesh

// Finishes the leave sheet.
class LeaveSheetFinishB(private val close: () -> Unit, private val s: AppState) : () -> Unit {
    /**
     * Same as LeaveSheetFinishA: both pass close and s along unchanged.
     */
    override fun invoke() = leaveSheetFinished(close, s)
}
