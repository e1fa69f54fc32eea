/*
 * Wraps a function; launch passes its input straight to that function.
 */
package androidx.activity.compose

public class Launcher<I>(
    private val run: (I) -> Unit
) {
    public fun launch(input: I): Unit = run(input)
}
