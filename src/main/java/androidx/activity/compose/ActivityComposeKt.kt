package androidx.activity.compose

import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

/**
 * Handle the system back button events inside a composable function. This implementation
 * is a no-op.
 *
 * @param enabled Whether the back button handling is enabled.
 * @param onBack Callback to be invoked when back navigation is requested.
 */
@Composable
fun BackHandler(
    enabled: Boolean = true,
    onBack: () -> Unit,
) {
}

/**
 * Composes UI that represents an Activity result.
 *
 * @param contract an implementation of [ActivityResultContract].
 * @param onResult the callback to be invoked when the activity result is delivered.
 *
 * @return a [Launcher] which starts the contract (for example,
 * [androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia]) and delivers
 * its result to the latest [onResult].
 * The [Launcher.launch] method takes the same input
 * as its base contract (for example, [androidx.activity.result.PickVisualMediaRequest])
 * For example:
 * ```
 * val singlePhotoPickerLauncher = rememberLauncherForActivityResult(
 *     contract = PickVisualMedia(),
 *     onResult = { uri ->
 *         if (uri != null) {
 *             Log.d(TAG, "Selected photo URI: $uri")
 *         } else {
 *             Log.d(TAG, "User did not select a photo.")
 *         }
 *     }
 * )
 *
 * singlePhotoPickerLauncher.launch(
 *     PickVisualMediaRequest(ImageOnly)
 * )
 * ```
 */
@Composable
public fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit
): Launcher<I> {
    // Keeps the launcher stable while still calling the most recent callback
    val currentOnResult = rememberUpdatedState(onResult)
    // Keyed on contract only, so a new contract instance builds a new Launcher, while a changed
    // onResult keeps the same one.
    return remember(contract) {
        // The result is passed to whichever onResult the latest composition supplied, read at
        // delivery time rather than at launch time.
        Launcher { input ->
            contract.launch(input) { o -> currentOnResult.value.invoke(o) }
        }
    }
}
