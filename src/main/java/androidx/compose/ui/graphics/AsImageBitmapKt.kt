/*
 * Converts a Bitmap to an ImageBitmap by returning the value named image.
 */
package androidx.compose.ui.graphics

import android.graphics.Bitmap

fun Bitmap.asImageBitmap(): ImageBitmap {
    return image
}
