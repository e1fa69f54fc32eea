/*
 * Animates m.check to one over 400 ms with fast-out-slow-in easing.
 */
package it.blackout.mesh

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun rememberSafeMomentCheck(m: SafeMoment) {
    m.check.animateTo(1f, tween(400, easing = FastOutSlowInEasing))
}
