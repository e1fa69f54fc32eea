package it.blackout.mesh

/**
 * A labelled on/off switch and the action that flips it.
 */
class AiSwitch(val label: String, val on: Boolean, val flip: () -> Unit)
