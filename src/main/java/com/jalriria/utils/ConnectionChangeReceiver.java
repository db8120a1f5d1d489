/*
 * On each connectivity broadcast, reduces the active network to one of three codes and hands that
 * code to the native onNetworkChange.
 */
package com.jalriria.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionChangeReceiver extends BroadcastReceiver {

    // network connection constants passed to the native side
    private static final int CONNECTION_NONE = 0;
    private static final int CONNECTION_WIFI = 1;
    private static final int CONNECTION_CELLULAR = 2;


    @Override
    public void onReceive(Context context, Intent intent) {

        int newNetworkStatus = CONNECTION_NONE;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // No active network, or one not yet connected, reports CONNECTION_NONE. Any connected type
        // other than Wi-Fi, not only mobile, counts as CONNECTION_CELLULAR.
        if (networkInfo != null && networkInfo.isConnected()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                newNetworkStatus = CONNECTION_WIFI;
            } else {
                newNetworkStatus = CONNECTION_CELLULAR;
            }
        }

        onNetworkChange(newNetworkStatus);
    }

    /**
     * Implemented in native code, so its library must be loaded before a broadcast arrives.
     */
    public static native void onNetworkChange(int connectionType);
}
