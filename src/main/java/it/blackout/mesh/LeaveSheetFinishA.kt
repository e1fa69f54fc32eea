package it.blackout.mesh

// Finishes the leave sheet.
class LeaveSheetFinishA(private val close: () -> Unit, private val s: AppState) : () -> Unit {
    /**
     * Same as LeaveSheetFinishB: both pass close and s along unchanged.
     */
    override fun invoke() = leaveSheetFinished(close, s)
}
