/*
 * Jumps the fill straight to one with no animation.
 */
package it.blackout.mesh

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun HoldButtonSnapFull(fill: Animatable<Float, AnimationVector1D>) {
    fill.snapTo(1f)
}
