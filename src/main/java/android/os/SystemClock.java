/*
 * Supplies the uptime clock that shared code reads, counted from class load rather than from boot.
 */
package android.os;

public final class SystemClock {

    /** Read once, when the class loads, so the clock counts from about the program's start. */
    private static final long start = System.nanoTime();

    private SystemClock() {
    }

    /**
     * Milliseconds since the program started, on the monotonic clock, so a change of the wall
     * clock never moves it.
     */
    public static long uptimeMillis() {
        // Integer division drops the remainder, so 2,999,999 ns reads as 2 ms.
        return (System.nanoTime() - start) / 1_000_000;
    }
}
