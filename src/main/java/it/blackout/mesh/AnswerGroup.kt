package it.blackout.mesh

object AnswerGroup {
    /** Which group an answer goes to.
     *  @param asked the question's group (null = Local)
     *  @param isSaved is this code a group I belong to?
     *  @param movedTo the group the question moved to, if any */
    fun of(
        asked: String?,
        isSaved: (String) -> Boolean,
        movedTo: (String) -> String?
    ): AnswerTo {
        // Local
        if (asked.isNullOrEmpty()) return AnswerTo.Group(null)
        // same group as the question
        if (isSaved(asked)) return AnswerTo.Group(asked)
        // moved: follow it only into a group I belong to
        val moved = movedTo(asked)?.takeIf(isSaved)
        if (moved != null) return AnswerTo.Group(moved)
        // otherwise the answer has nowhere to go
        return AnswerTo.Gone
    }
}
