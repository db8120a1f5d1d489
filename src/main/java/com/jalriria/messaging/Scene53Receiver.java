/*
 * Broadcast receiver that picks one of three jobs by intent action. It opens the game activity for
 * a tapped notification when the app is not active, posts a scheduled notification carried inside
 * the intent, or reschedules stored notifications after device boot. Any other action is ignored.
 */
package com.jalriria.messaging;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalriria.ShakerApplication;
import com.jalriria.ShakerGameActivity;
import com.jalriria.utils.NotificationUtils;

import timber.log.Timber;

public class Scene53Receiver extends BroadcastReceiver
{
    private static String TAG = "Scene53Receiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        if (NotificationUtils.ACTION_NOTIFICATION.equals(action)) {
            handleNotification(context, intent);
        } else if (NotificationUtils.ACTION_PUBLISH.equals(action)) {
            publish(context, intent);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // Re-schedule the stored notifications after a reboot
            NotificationUtils.parseNotifications(context);
        }
    }

    private void handleNotification(Context context, Intent intent)
    {
        // When the app is active nothing happens; otherwise the same intent, with its extras, is
        // reused to start the game activity.
        if (!ShakerApplication.get().isActive()) {
            intent.setClass(context, ShakerGameActivity.class);
            // NEW_TASK is required to start an activity from a receiver context. REORDER_TO_FRONT
            // brings an existing game activity forward instead of stacking another one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
        }
    }

    private void publish(Context context, Intent intent)
    {
        String name = intent.getStringExtra("notification_name");
        if (name == null) {
            Timber.tag(TAG).e("Invalid notification name");
            return;
        }

        Notification notification = intent.getParcelableExtra("notification");
        if (notification == null) {
            Timber.tag(TAG).e("Invalid notification!");
            return;
        }

        // The stored entry is removed only after both the name and the notification checks pass;
        // if either is missing, the entry stays in prefs.
        NotificationUtils.removeNotificationFromPrefs(context, name);

        Timber.tag(TAG).d("Publishing notification | name=%s content=%s", name, notification.extras.getString(Notification.EXTRA_TEXT, ""));

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing ID falls back to 0. Cancelling first clears any notification already shown
        // under that ID before the new one is posted.
        int id = intent.getIntExtra("notification-id", 0);
        notificationManager.cancel(id);
        notificationManager.notify(id, notification);
    }
}
