// Stand-in for the Helpshift SDK (an in-app customer-support service, not served): install keeps
// the application, app id and domain it was given, which the support screens would use.
package com.helpshift;

import android.app.Application;

public final class Helpshift {
    private static Application application;
    private static String appId;
    private static String domain;

    private Helpshift() {}

    public static synchronized void install(Application app, String platformId, String supportDomain) {
        application = app;
        appId = platformId;
        domain = supportDomain;
    }

    public static synchronized Application application() { return application; }

    public static synchronized String appId() { return appId; }

    public static synchronized String domain() { return domain; }
}
