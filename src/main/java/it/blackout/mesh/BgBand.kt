package it.blackout.mesh

import androidx.compose.ui.unit.Dp

/**
 * A band of the backdrop, running from [from] to [to], and the share of the ink it takes.
 */
class BgBand(val from: Dp, val to: Dp, val share: Float)
