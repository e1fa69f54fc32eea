/*
 * Where AnswerGroup.of sends an answer: a group code (null meaning Local), or Gone.
 */
package it.blackout.mesh

sealed interface AnswerTo {
    data class Group(val code: String?) : AnswerTo
    object Gone : AnswerTo
}
