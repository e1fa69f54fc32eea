/*
 * Schedules Runnables on the looper's queue after an optional delay and cancels them per Runnable
 * or all at once. The waiting map is guarded by its own monitor and lists a future for each
 * pending run. A task runs only if it can still remove its own future from that list, so a removal
 * wins over any run not yet started.
 */
package android.os;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Handler {
    private final Looper looper;
    /**
     * Keys compare by reference, so equal but distinct Runnables are tracked separately.
     */
    private final Map<Runnable, List<ScheduledFuture<?>>> waiting = new IdentityHashMap<>();

    public Handler(Looper looper) {
        this.looper = looper;
    }

    public Looper getLooper() {
        return this.looper;
    }

    public final boolean post(final Runnable r) {
        return postDelayed(r, 0);
    }

    public final boolean postDelayed(final Runnable r, long delayMillis) {
        synchronized (waiting) {
            // The same Runnable may be posted several times; each pending run is tracked separately.
            @SuppressWarnings("unchecked")
            ScheduledFuture<?>[] mine = new ScheduledFuture[1];
            mine[0] = looper.queue.schedule(() -> {
                synchronized (waiting) {
                    List<ScheduledFuture<?>> l = waiting.get(r);
                    // Not listed any more: removed after the queue had handed it to the main
                    // thread, so it doesn't run.
                    if (l == null || !l.remove(mine[0])) return;
                    if (l.isEmpty()) waiting.remove(r);
                }
                // Runs outside the lock so other posts and removals aren't blocked while r runs.
                try {
                    r.run();
                } catch (Throwable t) {
                    System.err.println("DarkProof: on the main thread: " + t);
                    t.printStackTrace();
                }
            }, Math.max(0, delayMillis), TimeUnit.MILLISECONDS);
            // Listing happens under the same lock, so even a zero-delay task waits at its
            // synchronized block until its future is recorded.
            waiting.computeIfAbsent(r, k -> new ArrayList<>()).add(mine[0]);
        }
        return true;
    }

    public final void removeCallbacks(Runnable r) {
        synchronized (waiting) {
            List<ScheduledFuture<?>> l = waiting.remove(r);
            if (l != null) {
                for (ScheduledFuture<?> f : l) {
                    f.cancel(false);
                }
            }
        }
    }

    public final void removeCallbacksAndMessages(Object token) {
        if (token != null) throw new UnsupportedOperationException("only null is supported");
        synchronized (waiting) {
            for (List<ScheduledFuture<?>> l : waiting.values()) {
                for (ScheduledFuture<?> f : l) {
                    f.cancel(false);
                }
            }
            waiting.clear();
        }
    }
}
