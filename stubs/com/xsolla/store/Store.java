// Stand-in for the rewards-store SDK (a web store and its sign-in, not served): init keeps the
// store project id and the login project id the store would open its pages with.
package com.xsolla.store;

import android.content.Context;

public final class Store {
    private static int projectId;
    private static String loginProjectId;

    private Store() {}

    public static synchronized void init(Context ctx, int storeProjectId, String loginId) {
        projectId = storeProjectId;
        loginProjectId = loginId;
    }

    public static synchronized int projectId() { return projectId; }

    public static synchronized String loginProjectId() { return loginProjectId; }
}
