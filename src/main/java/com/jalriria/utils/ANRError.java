/*
 * create() takes a snapshot of thread stacks and nests them into a chain of ANRError causes, with
 * the main thread's at the top.
 */
package com.jalriria.utils;

import android.os.Looper;

import java.util.Map;

/**
 * Reported by ANRWatchDog: its stack is the main thread's stack at the time the main thread was
 * found blocked. Unless only the main thread is reported, the other threads' stacks follow as
 * its causes, each named after its thread.
 */
public class ANRError extends Error {

    /**
     * setStackTrace replaces the trace the Error recorded for the creating thread with the given
     * thread's stack.
     */
    private ANRError(String threadName, StackTraceElement[] stack, Throwable cause) {
        super("Application Not Responding, thread " + threadName, cause);
        setStackTrace(stack);
    }

    static ANRError create(boolean mainThreadOnly) {
        Thread main = Looper.getMainLooper().getThread();
        ANRError cause = null;
        if (!mainThreadOnly) {
            // Each thread wraps the previous one as its cause, so the chain runs in reverse of the
            // map's unspecified iteration order.
            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                if (entry.getKey() != main)
                    cause = new ANRError(entry.getKey().getName(), entry.getValue(), cause);
            }
        }
        return new ANRError(main.getName(), main.getStackTrace(), cause);
    }
}
