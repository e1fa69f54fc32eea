/*
 * Turns an integer resource id into a painter by passing R.path(id) to another painterResource
 * overload.
 */
package androidx.compose.ui.res

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import it.blackout.mesh.R

@Composable
fun painterResource(id: Int): Painter = painterResource(R.path(id))
