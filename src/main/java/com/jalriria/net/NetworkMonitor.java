/*
 * Registers one shared ConnectionChangeReceiver on the application context and has it report the
 * current connection straight away.
 */
package com.jalriria.net;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.jalriria.utils.ConnectionChangeReceiver;

/**
 * Keeps the engine told of the connection: ConnectionChangeReceiver is registered on the
 * application for connectivity changes (a manifest receiver gets none from API 24).
 */
public class NetworkMonitor {
    private static final ConnectionChangeReceiver receiver = new ConnectionChangeReceiver();
    private static Context registeredOn = null;

    /**
     * The engine hears the current connection now, and every later change through the receiver.
     */
    public static void onNetworkChanged(Context context) {
        Context app = context.getApplicationContext();
        // Identity check against the application context, so calls from any activity of the
        // process register the receiver once, not once per call.
        if (registeredOn != app) {
            app.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            registeredOn = app;
        }
        // A bare intent passed to the receiver directly, so the engine hears the present state
        // without waiting for a change.
        receiver.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
