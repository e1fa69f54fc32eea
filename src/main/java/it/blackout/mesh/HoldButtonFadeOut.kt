/*
 * Animates the fill back to zero using the Motion.fade(250) spec.
 */
package it.blackout.mesh

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun HoldButtonFadeOut(fill: Animatable<Float, AnimationVector1D>) {
    fill.animateTo(0f, Motion.fade(250))
}
