package it.blackout.mesh

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner

/** Calls [start] while on screen; the function it returns runs on leaving the
 *  screen, or when [key] or the lifecycle changes. */
@Composable
fun WhileOnScreen(key: Any? = null, start: () -> () -> Unit) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // On a key change the old job is disposed before start runs again.
    DisposableEffect(lifecycle, key) {
        val job = start()
        onDispose { job() }
    }
}

/** Live "my spot" reported by `Locator` while on screen, or null until the
 *  first fix arrives. The watch restarts when the location permission state changes. */
@Composable
fun rememberMySpot(): Spot? {
    val ctx = LocalContext.current
    // Not reset on restart, so the last fix stays until a new one arrives.
    val spot = remember { mutableStateOf<Spot?>(null) }
    val loc = Perms.version.let { Locator.allowed(ctx) }      // reading Perms.version re-checks on permission changes
    // Keyed on the allowed result, so granting or revoking permission stops the old watch and
    // starts a new one.
    WhileOnScreen(loc) {
        Locator.watch(ctx) { spot.value = it }
    }
    return spot.value
}
