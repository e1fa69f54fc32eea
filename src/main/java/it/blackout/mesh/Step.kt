package it.blackout.mesh

import androidx.annotation.DrawableRes

/** One row of the guided checklist. */
private class Step(
    val title: String,
    val sub: String,
    val done: Boolean,
    @DrawableRes val icon: Int,
    val go: () -> Unit,
)
