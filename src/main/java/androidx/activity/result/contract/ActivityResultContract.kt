/*
 * Base contract whose launch takes input and reports output through callback.
 */
package androidx.activity.result.contract

abstract class ActivityResultContract<I, O> {
    abstract fun launch(input: I, done: (O) -> Unit)
}
