package it.blackout.mesh

/**
 * The outcome of a check for one person: [how] is `null` when the person was not
 * checked, and [problem] holds the result of the code check, if any.
 */
class CheckEnded(
    val id: String,
    val how: CheckedHow? = null,
    val problem: PersonCode.Result? = null,
)
