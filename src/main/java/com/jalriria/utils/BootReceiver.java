/*
 * Calls NotificationUtils.parseNotifications for every received broadcast, without checking the
 * intent's action.
 */
package com.jalriria.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationUtils.parseNotifications(context);
    }
}
