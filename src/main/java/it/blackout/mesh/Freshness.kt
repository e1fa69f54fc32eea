/*
 * Three freshness states, declared in order FRESH, OLD, EXPIRED.
 */
package it.blackout.mesh

enum class Freshness { FRESH, OLD, EXPIRED }
