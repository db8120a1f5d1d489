/*
 * Dispatches broadcasts by action. The notification action opens Scene53NativeActivity with the
 * intent's extras when the app is not active. The publish action goes to a new
 * NotificationPublisher, and boot completion calls NotificationUtils.parseNotifications.
 */
package com.bridavo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bridavo.utils.NotificationPublisher;
import com.bridavo.utils.NotificationUtils;

public class Scene53Receiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.jalriria.popslots.NOTIFICATION".equals(action)) {
            handleNotification(context, intent);
        } else if ("com.jalriria.popslots.NOTIFICATION_PUBLISH".equals(action)) {
            new NotificationPublisher().onReceive(context, intent);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            NotificationUtils.parseNotifications(context);
        }
    }

    private void handleNotification(Context context, Intent intent) {
        // When Scene53App reports active, the broadcast is dropped and nothing is launched.
        if (!Scene53App.get().isActive()) {
            Intent startIntent = new Intent(context, Scene53NativeActivity.class);
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    startIntent.putExtras(extras);
                }
            }
            // NEW_TASK is needed because a receiver context has no activity task; CLEAR_TASK
            // clears any existing task before the activity starts.
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(startIntent);
        }
    }
}
