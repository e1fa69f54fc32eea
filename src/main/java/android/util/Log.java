/*
 * Routes shared code's info logging to standard error.
 */
package android.util;

public final class Log {

    private Log() {
    }

    /** Prints the line on standard error, after its tag. */
    public static void i(String tag, String msg) {
        System.err.println(tag + ": " + msg);
    }
}
