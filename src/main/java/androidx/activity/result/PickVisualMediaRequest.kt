/*
 * Carries the requested media type as an untyped value for pickers.
 */
package androidx.activity.result

class PickVisualMediaRequest(
    val mediaType: Any
)
