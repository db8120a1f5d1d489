/*
 * The setters return this for chaining. Set the listener before start(), because a detected block
 * calls it directly. The watch is a daemon thread, so it never keeps the JVM from exiting, and
 * interrupting it ends the loop.
 */
package com.jalriria.utils;

import android.os.Handler;
import android.os.Looper;

import timber.log.Timber;

/**
 * Keeps a tick posted to the main thread and checks twice a second that it ran. A tick still
 * waiting after the timeout means the main thread has been blocked that long: the listener hears
 * it once, and the watch goes on when the main thread has run the tick.
 */
public class ANRWatchDog extends Thread {

    public interface ANRListener {
        void onAppNotResponding(ANRError error);
    }

    /** Android itself reports an ANR when the main thread is blocked for 5 seconds. */
    private static final int TIMEOUT_MS = 5000;
    private static final int CHECK_MS = 500;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ANRListener anrListener;
    private boolean reportMainThreadOnly = false;
    /**
     * Written on the main thread by ticker and read by the watch thread, hence volatile; starting
     * true makes the first loop post at once.
     */
    private volatile boolean ticked = true;
    private final Runnable ticker = () -> ticked = true;

    public ANRWatchDog() {
        super("ANRWatchDog");
        setDaemon(true);
    }

    public ANRWatchDog setReportMainThreadOnly() {
        reportMainThreadOnly = true;
        return this;
    }

    public ANRWatchDog setANRListener(ANRListener listener) {
        anrListener = listener;
        return this;
    }

    @Override
    public void run() {
        long postedAt = 0;
        // Reset with each new tick, so one long block is reported once, and a later block after
        // the main thread recovers is reported again.
        boolean reported = false;
        while (!isInterrupted()) {
            if (ticked) {
                ticked = false;
                reported = false;
                postedAt = System.nanoTime();
                mainHandler.post(ticker);
            }
            try {
                Thread.sleep(CHECK_MS);
            } catch (InterruptedException e) {
                return;
            }
            // Time since this tick was posted. For example, a main thread stuck from the moment of
            // posting reaches 5000 ms at about the tenth 500 ms check.
            long waitedMs = (System.nanoTime() - postedAt) / 1_000_000;
            if (!ticked && !reported && waitedMs >= TIMEOUT_MS) {
                reported = true;
                Timber.w("ANR: main thread blocked for %d ms", waitedMs);
                anrListener.onAppNotResponding(ANRError.create(reportMainThreadOnly));
            }
        }
    }
}
