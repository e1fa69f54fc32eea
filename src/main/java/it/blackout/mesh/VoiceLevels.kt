/*
 * Keeps FloatArray level data in a TurnKept, passing max, which defaults to 200.
 */
package it.blackout.mesh

class VoiceLevels(max: Int = 200) : TurnKept<FloatArray>(max)
