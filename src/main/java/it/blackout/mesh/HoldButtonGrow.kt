/*
 * Resets the fill to zero and, unless calm, animates it linearly to one over `time` milliseconds.
 */
package it.blackout.mesh

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

private suspend fun HoldButtonGrow(fill: Animatable<Float, AnimationVector1D>, calm: Boolean, time: Long) {
    fill.snapTo(0f)
    if (!calm) fill.animateTo(1f, tween(time.toInt(), easing = LinearEasing))
}
