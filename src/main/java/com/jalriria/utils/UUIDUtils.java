/*
 * Gives every caller the same random install id, created on first use and kept in the app's shared
 * preferences.
 */
package com.jalriria.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalriria.AppResource;
import com.jalriria.ShakerApplication;

import java.util.UUID;

public class UUIDUtils {
    private static final String PREF_UUID = "uuid" + AppResource.getUUIDSuffixId();

    /**
     * One random id per install: made on the first call and kept in the app's preferences, so
     * later starts read the same one.
     */
    public static synchronized String getUUID() {
        SharedPreferences prefs = ShakerApplication.get().getSharedPreferences(AppResource.getPreferenceName(), Context.MODE_PRIVATE);
        String uuid = prefs.getString(PREF_UUID, null);
        // synchronized stops two first calls from each creating and storing a different id;
        // apply() updates memory at once, so the next read already sees the new id.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_UUID, uuid).apply();
        }
        return uuid;
    }
}
