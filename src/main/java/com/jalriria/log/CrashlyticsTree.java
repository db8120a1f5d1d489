/*
 * Forwards loggable Timber messages to Crashlytics as breadcrumb log lines and records any
 * attached throwable as a non-fatal report.
 */
package com.jalriria.log;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import timber.log.Timber;

/**
 * Timber tree implementation which forwards application logs to Firebase Crashlytics.
 */

public class CrashlyticsTree extends Timber.Tree {

    private static final String CRASHLYTICS_KEY_PRIORITY = "priority";
    private static final String CRASHLYTICS_KEY_TAG = "tag";
    private static final String CRASHLYTICS_KEY_MESSAGE = "message";

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        crashlytics.log(message);

        // Only calls that carry a throwable set the keys and record an exception, so each report
        // holds the priority, tag and message of the log call that raised it.
        if (null != t) {
            crashlytics.setCustomKey(CRASHLYTICS_KEY_PRIORITY, priority);
            crashlytics.setCustomKey(CRASHLYTICS_KEY_TAG, tag);
            crashlytics.setCustomKey(CRASHLYTICS_KEY_MESSAGE, message);

            crashlytics.recordException(t);
        }
    }

    // Only INFO and higher priorities are forwarded
    @Override
    protected boolean isLoggable(String tag, int priority) {
        // VERBOSE and DEBUG calls are dropped.
        return priority >= Log.INFO;
    }
}
