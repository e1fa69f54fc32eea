/*
 * Empty, non-instantiable class; the private constructor prevents creating instances.
 */
package android.graphics;

public final class BitmapFactory {
    private BitmapFactory() {}
}
