/*
 * Installs the Helpshift support SDK on the application on each call, reading the app id and
 * domain from string resources and logging the domain to show which setup was used.
 */
package com.jalriria.utils;

import android.app.Activity;

import com.helpshift.Helpshift;
import com.jalriria.AppResource;

import timber.log.Timber;

public class HelpshiftWrapper {

    /**
     * Installs the support SDK on the application with this app's Helpshift id and domain.
     */
    public static void initializeSDK(Activity activity) {
        String domain = activity.getString(AppResource.string.helpshift_domain());
        String appId = activity.getString(AppResource.string.helpshift_app_id_android());
        Helpshift.install(activity.getApplication(), appId, domain);
        Timber.d("Helpshift installed: %s", domain);
    }
}
