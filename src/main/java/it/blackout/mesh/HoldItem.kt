/*
 * Bundles a label, drawable resource id, danger flag (false by default) and a callback to run.
 */
package it.blackout.mesh

import androidx.annotation.DrawableRes

class HoldItem(val label: String, @DrawableRes val icon: Int, val danger: Boolean = false, val act: () -> Unit)
