package it.blackout.mesh

/**
 * How a Finder seek can reach a phone.
 */
enum class FinderReach { BLUETOOTH, OTHER, NONE }
