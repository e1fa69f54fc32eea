/*
 * Gives shared code a main looper whose work runs on the desktop's event thread. The schedule
 * override on the single-thread executor wraps each task: when its delay ends, the executor's
 * thread passes it to EventQueue.invokeAndWait and blocks until it has finished. A failure inside
 * the work is printed and swallowed, so one failing task doesn't stop the ones queued behind it.
 */
package android.os;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The main thread's queue. On the desktop the main thread is the Swing event thread, where
 * Compose draws, so work posted here may change what the window shows, as on a phone.
 */
public final class Looper {

    /**
     * Made when the class loads; getMainLooper always returns this one instance.
     */
    private static final Looper main = new Looper();

    /**
     * One daemon thread waits out each delay, then hands the work to the event thread and waits
     * until it has run, so posted work runs one piece at a time, in the order it fell due.
     */
    final ScheduledExecutorService queue = new ScheduledThreadPoolExecutor(1, r -> {
        Thread t = new Thread(r, "main-looper");
        // A daemon thread doesn't keep the JVM alive, so work still waiting out a delay never
        // holds up the program's exit.
        t.setDaemon(true);
        return t;
    }) {
        @Override
        public ScheduledFuture<?> schedule(Runnable work, long delay, TimeUnit unit) {
            return super.schedule(() -> onEventThread(work), delay, unit);
        }
    };

    private Looper() {
    }

    public static Looper getMainLooper() {
        return main;
    }

    private static void onEventThread(Runnable work) {
        try {
            EventQueue.invokeAndWait(work);
        } catch (InvocationTargetException e) {
            System.err.println("DarkProof: on the main thread: " + e.getCause());
        } catch (InterruptedException e) {
            // Only a shutdown of the queue interrupts its thread; the work is dropped.
            Thread.currentThread().interrupt();
        }
    }
}
