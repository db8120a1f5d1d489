// Stand-in for the Facebook SDK (a sign-in service, not served): keeps the context, application id
// and client token the app gives it.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context context;
    private static String applicationId;
    private static String clientToken;

    private FacebookSdk() {}

    public static void sdkInitialize(Context c) {
        // Only stores the context; real SDK also reads manifest metadata.
        context = c.getApplicationContext();
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static void setClientToken(String token) {
        clientToken = token;
    }
}
