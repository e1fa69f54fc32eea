/*
 * Picks which source drives the background's cell levels, each with a display label.
 */
package it.blackout.mesh

enum class BgSource(val label: String) { Clouds("Clouds"), Streak("Light streak"), Both("Both") }
