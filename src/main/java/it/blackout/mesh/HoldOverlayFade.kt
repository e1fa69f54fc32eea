package it.blackout.mesh

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Fades the hold overlay up to fully shown. */
suspend fun fadeInHoldOverlay(shown: Animatable<Float, AnimationVector1D>) {
    // Suspends until the fade ends; a later animation on the same Animatable cancels it.
    shown.animateTo(1f, Motion.fade(200))
}
