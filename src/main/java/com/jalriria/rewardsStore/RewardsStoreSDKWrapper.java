/*
 * Picks the rewards store project id for the build type and initialises the store SDK with it and
 * the login project id, both read from resources.
 */
package com.jalriria.rewardsStore;

import android.app.Activity;

import com.jalriria.AppResource;
import com.jalriria.popslots.BuildConfig;
import com.xsolla.store.Store;

import timber.log.Timber;

public class RewardsStoreSDKWrapper {

    /**
     * Initialises the rewards store with the login project id and the store project of this build
     * type: release builds use the production project, "qa" builds the QA one, others the dev one.
     */
    public static void init(Activity activity) {
        int projectIdRes;
        // With the release BuildConfig this takes the production branch; any type other than
        // release or qa falls back to dev.
        switch (BuildConfig.BUILD_TYPE) {
            case "release":
                projectIdRes = AppResource.integer.xsolla_project_id_prod();
                break;
            case "qa":
                projectIdRes = AppResource.integer.xsolla_project_id_qa();
                break;
            default:
                projectIdRes = AppResource.integer.xsolla_project_id_dev();
        }
        // The switch chose only a resource id; the integer stored under it is the project id.
        int projectId = activity.getResources().getInteger(projectIdRes);
        String loginProjectId = activity.getString(AppResource.string.xsolla_login_project_id());
        Store.init(activity.getApplicationContext(), projectId, loginProjectId);
        Timber.d("Rewards store initialised: project %d", projectId);
    }
}
