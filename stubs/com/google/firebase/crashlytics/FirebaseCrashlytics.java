// Stand-in for Firebase Crashlytics (crash reporting, not served): the default FirebaseApp's
// instance keeps the user id, custom keys, log lines and recorded exceptions it is given. An
// uncaught exception is a crash: it is written to a file of the app, and the next instance made
// for that app (the next run) answers didCrashOnPreviousExecution from it, then forgets it.
package com.google.firebase.crashlytics;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static boolean handlerInstalled = false;

    private final File crashFile;
    private final boolean crashedBefore;
    private String userId;
    private final Map<String, Object> customKeys = new LinkedHashMap<>();
    private final List<String> logs = new ArrayList<>();
    private final List<Throwable> exceptions = new ArrayList<>();

    private FirebaseCrashlytics(FirebaseApp app) {
        crashFile = new File(app.getApplicationContext().getFilesDir(), "crashlytics_crash");
        crashedBefore = crashFile.delete();
    }

    public static FirebaseCrashlytics getInstance() {
        FirebaseCrashlytics crashlytics = FirebaseApp.getInstance().get(FirebaseCrashlytics.class, FirebaseCrashlytics::new);
        // In this stub the crash handler goes in at the first getInstance; the real SDK installs
        // it when Firebase starts, before any call.
        installCrashHandler();
        return crashlytics;
    }

    private static synchronized void installCrashHandler() {
        if (handlerInstalled) return;
        handlerInstalled = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            getInstance().recordCrash(e);
            if (previous != null) {
                previous.uncaughtException(thread, e);
            } else {
                System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                e.printStackTrace();
            }
        });
    }

    private synchronized void recordCrash(Throwable e) {
        exceptions.add(e);
        try {
            crashFile.createNewFile();
        } catch (IOException ignored) {
            // the crash stays recorded in this run only
        }
    }

    /** Collection only decides what is sent, and this stand-in sends nothing. */
    public void setCrashlyticsCollectionEnabled(boolean enabled) {}

    public synchronized void setUserId(String id) { userId = id; }

    public synchronized void setCustomKey(String key, String value) { customKeys.put(key, value); }

    public synchronized void setCustomKey(String key, int value) { customKeys.put(key, value); }

    public synchronized void log(String message) { logs.add(message); }

    public synchronized void recordException(Throwable throwable) { exceptions.add(throwable); }

    public boolean didCrashOnPreviousExecution() { return crashedBefore; }

    /**
     * These read-back getters exist only in this stub; the real Crashlytics gives no way to read
     * back what it was given.
     */
    public synchronized String getUserId() { return userId; }

    public synchronized Map<String, Object> getCustomKeys() { return new LinkedHashMap<>(customKeys); }

    public synchronized List<String> getLogs() { return new ArrayList<>(logs); }

    public synchronized List<Throwable> getRecordedExceptions() { return new ArrayList<>(exceptions); }
}
