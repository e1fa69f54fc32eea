/*
 * Callback that adds one to AppState's moderated counter each call.
 */
package it.blackout.mesh

private class IncrementModerated(private val s: AppState) : () -> Unit {
    override fun invoke() { s.moderated++ }
}
