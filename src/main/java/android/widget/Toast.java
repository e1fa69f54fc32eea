/*
 * Holds toast text and a long/short flag, and hands both to the shared desktop Toasts instance
 * when shown.
 */
package android.widget;

import android.content.Context;

import it.blackout.desktop.Toasts;

public final class Toast {
    public static final int LENGTH_SHORT = 0;
    public static final int LENGTH_LONG = 1;

    private final String text;
    private final boolean isLong;

    private Toast(String text, boolean isLong) {
        this.text = text;
        this.isLong = isLong;
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        // Any duration other than LENGTH_LONG, including unknown values, counts as short; null
        // text becomes the string "null".
        return new Toast(String.valueOf(text), duration == LENGTH_LONG);
    }

    public void show() {
        Toasts.INSTANCE.show(text, isLong);
    }
}
