/*
 * A thin static front over FirebaseCrashlytics: each method gets the shared instance and forwards
 * one call. logNativeException turns a message and a backtrace from native code into a Throwable
 * whose top frame holds the reported function, file and line, with one frame below it for each
 * backtrace line.
 */
package com.jalriria.crashlytics;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import timber.log.Timber;

public class Crashlytics {

    public static void setUserId(String user_id) {
        FirebaseCrashlytics.getInstance().setUserId(user_id);
    }

    public static void setCustomValue(String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void log(String msg) {
        FirebaseCrashlytics.getInstance().log(msg);
    }

    public static void logException(Throwable exception) {
        FirebaseCrashlytics.getInstance().recordException(exception);
    }

    /**
     * The parameters are final so the local class can capture them. getStackTrace is overridden so
     * that anything reading the stack sees the native frames instead of the Java frames captured
     * at construction.
     */
    public static void logNativeException(final String _msg, final String _backtrace, final String _function, final String _file, final int _line) {

        class NativeException extends RuntimeException {

            // Constructor:
            public NativeException() {
                super(_msg);
            }

            @Override
            public String toString() {

                return "NativeException::" + _msg + "\n" +
                       "\tBacktrace::" + _backtrace;
            }

            @Override
            public String getMessage() {
                return _msg;
            }

            @Override
            public String getLocalizedMessage() {
                return _msg;
            }

            @Override
            public StackTraceElement[] getStackTrace() {

                // Example: backtrace "a\nb" gives three frames: (function, file, line), then ("a",
                // "", 0) and ("b", "", 0). An empty backtrace still adds one empty frame, because
                // split returns [""].
                final String[] lines = _backtrace.split("\n");
                final StackTraceElement[] stack = new StackTraceElement[lines.length + 1];

                // add more relevant info to the start of the stacktrace
                stack[0] = new StackTraceElement("", _function, _file, _line);

                for (int i = 0; i < lines.length; ++i) {
                    stack[i+1] = new StackTraceElement("", lines[i], "", 0);
                }

                return stack;
            }
        }

        FirebaseCrashlytics.getInstance().recordException(new NativeException());
    }

    /**
     * Returns the Firebase flag unchanged and logs only when a crash is reported.
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean didCrashDuringPreviousExecution() {

        if (FirebaseCrashlytics.getInstance().didCrashOnPreviousExecution()) {
            Timber.v("there was a crash in the previous run");
            return true;
        }

        return false;
    }

    /** The engine installs its native crash handlers, which report through logNativeException. */
    public static native void installCrashlyticsHandlers();
}
