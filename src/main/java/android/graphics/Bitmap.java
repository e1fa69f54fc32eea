/*
 * Wraps an ImageBitmap; getImage returns that same instance for Compose to draw.
 */
package android.graphics;

import androidx.compose.ui.graphics.ImageBitmap;

/** A decoded picture, held as the Compose image that shows it. */
public final class Bitmap {

    private final ImageBitmap image;

    public Bitmap(ImageBitmap image) {
        this.image = image;
    }

    public ImageBitmap getImage() {
        return image;
    }
}
