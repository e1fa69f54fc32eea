package it.blackout.mesh

/** The state of one status dial: whether it is on, whether it is live, and the word shown with it. */
data class Dial(val on: Boolean, val live: Boolean, val word: String)
