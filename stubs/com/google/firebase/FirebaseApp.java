// Stand-in for the Firebase core SDK (Google's app services, not served): initializeApp makes the
// default app for the application context; the Firebase services of that app (Crashlytics, ...)
// are kept by it, so a new default app starts them afresh.
package com.google.firebase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {
    private static FirebaseApp defaultApp;

    private final Context applicationContext;
    private final Map<Class<?>, Object> components = new HashMap<>();

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext();
        // A different application context replaces the default app in this stub; the real SDK
        // keeps the first default app for the process.
        if (defaultApp == null || defaultApp.applicationContext != app) {
            defaultApp = new FirebaseApp(app);
        }
        return defaultApp;
    }

    /** The default app; throws IllegalStateException before initializeApp. */
    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /** The app's instance of a Firebase service, made by the factory on first use. */
    public synchronized <T> T get(Class<T> type, java.util.function.Function<FirebaseApp, T> factory) {
        return type.cast(components.computeIfAbsent(type, t -> factory.apply(this)));
    }
}
