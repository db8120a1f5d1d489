/*
 * Posts push notifications at once and schedules local ones for the engine. A scheduled
 * notification is kept as JSON in private preferences under its name, and an alarm delivers the
 * fully built Notification in an ACTION_PUBLISH broadcast at its time. parseNotifications sets
 * every stored alarm again. A tap on any notification sends ACTION_NOTIFICATION with its extras.
 */
package com.jalriria.utils;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.jalriria.AppResource;
import com.jalriria.ShakerApplication;
import com.jalriria.messaging.PushNotificationData;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class NotificationUtils {

    /**
     * The broadcast sent when a notification is tapped, restricted to this package.
     */
    public static final String ACTION_NOTIFICATION = "com.jalriria.popslots.NOTIFICATION";
    /**
     * The broadcast the alarm sends when a scheduled notification is due; it carries the
     * Notification, its id and its name.
     */
    public static final String ACTION_PUBLISH = "com.jalriria.popslots.NOTIFICATION_PUBLISH";

    /**
     * Local notifications waiting for their time, by name: {"title","message","id","time"}.
     */
    private static final String PREFS_NOTIFICATIONS = "local_notifications";

    /**
     * Held in memory only: null until setPushNotificationData is called, and lost when the process
     * ends.
     */
    private static PushNotificationData mPushNotificationData;

    public static boolean areNotificationPermissionsGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Posts at once. A tap sends ACTION_NOTIFICATION with the extras, within the package.
     */
    public static void displayPushNotification(Context context, String title, String message, Bitmap largeIcon, int id, Bundle extras) {
        Notification notification = buildNotification(context, title, message, largeIcon, id, extras);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An earlier notification with the same id is replaced, not joined.
        notificationManager.notify(id, notification);
    }

    public static void setPushNotificationData(String agency, String campaign, String adSet, boolean containsCoupon) {
        Timber.d("setPushNotificationData agency=%s campaign=%s adSet=%s", agency, campaign, adSet);
        mPushNotificationData = new PushNotificationData(agency, campaign, adSet);
        mPushNotificationData.setCampaignContainsCoupon(containsCoupon);
    }

    /**
     * Engine: the attribution of the last opened push, or null.
     */
    public static PushNotificationData getPushNotificationData() {
        return mPushNotificationData;
    }

    /**
     * Engine: stores a local notification and publishes it in delaySeconds. A later one with the
     * same name replaces it.
     */
    public static void scheduleNotification(String name, String title, String message, int id, long delaySeconds) {
        final Context context = ShakerApplication.get();
        // Wall-clock millis to match RTC_WAKEUP. For example, delaySeconds 3600 gives now plus
        // 3,600,000 ms, and 0 gives a time already due. The multiplication is in long, so it
        // cannot overflow an int.
        final long time = System.currentTimeMillis() + delaySeconds * 1000;
        try {
            JSONObject stored = new JSONObject();
            stored.put("title", title);
            stored.put("message", message);
            stored.put("id", id);
            stored.put("time", time);
            // Stored before the alarm is set, so parseNotifications can set the alarm again from
            // this entry, for example after alarms were cleared.
            getPrefs(context).edit().putString(name, stored.toString()).apply();
        } catch (JSONException e) {
            Timber.e(e);
            // A failed JSON build leaves nothing stored and sets no alarm.
            return;
        }
        schedule(context, name, title, message, id, time);
    }

    /**
     * Schedules again every stored notification; one whose time has passed is published at once.
     */
    public static void parseNotifications(Context context) {
        for (Map.Entry<String, ?> entry : getPrefs(context).getAll().entrySet()) {
            try {
                JSONObject stored = new JSONObject((String) entry.getValue());
                // A missing title or message becomes an empty string; a missing id or time throws
                // and lands in the catch.
                schedule(context, entry.getKey(), stored.optString("title"), stored.optString("message"), stored.getInt("id"), stored.getLong("time"));
            } catch (JSONException e) {
                // A bad entry is only logged: it stays stored, and the remaining entries are still
                // scheduled.
                Timber.e(e, "Invalid stored notification %s", entry.getKey());
            }
        }
    }

    /**
     * Drops only the stored entry, so parseNotifications will not set its alarm again.
     */
    public static void removeNotificationFromPrefs(Context context, String name) {
        getPrefs(context).edit().remove(name).apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NOTIFICATIONS, Context.MODE_PRIVATE);
    }

    /**
     * The notification is built here and carried in the intent, so its text is fixed when it is
     * scheduled.
     */
    private static void schedule(Context context, String name, String title, String message, int id, long time) {
        Timber.d("schedule notification name=%s id=%d time=%d", name, id, time);
        Bundle extras = new Bundle();
        extras.putString("notification_name", name);
        Intent intent = new Intent(ACTION_PUBLISH).setPackage(context.getPackageName());
        intent.putExtra("notification_name", name);
        intent.putExtra("notification", buildNotification(context, title, message, null, id, extras));
        intent.putExtra("notification-id", id);
        // The request code is the id, and extras are ignored when Android matches PendingIntents.
        // Two names scheduled with the same id therefore share one PendingIntent:
        // FLAG_UPDATE_CURRENT swaps in the later extras, and the later alarm replaces the earlier
        // one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // set() is inexact from API 19, so delivery may come somewhat after the given time;
        // RTC_WAKEUP wakes the device for it.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
    }

    private static Notification buildNotification(Context context, String title, String message, Bitmap largeIcon, int id, Bundle extras) {
        // One resource string serves as both the channel id and its group id.
        final String channelId = context.getString(AppResource.string.default_notification_channel_id());
        // The resource-id form of an android.resource URI, pointing at the bundled notification
        // sound.
        final Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + AppResource.raw.notification());
        // Channels exist only from API 26, and below that the builder's setSound applies. A
        // channel keeps the sound and importance it was first created with; later calls only
        // refresh its texts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(channelId, context.getString(AppResource.string.NOTIFICATIONS_BONUSES_GROUP_NAME())));
            NotificationChannel channel = new NotificationChannel(channelId, context.getString(AppResource.string.NOTIFICATIONS_BONUSES_CHANNEL_NAME()), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(context.getString(AppResource.string.NOTIFICATIONS_BONUSES_CHANNEL_DESCRIPTION()));
            channel.setGroup(channelId);
            channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            notificationManager.createNotificationChannel(channel);
        }

        Intent tapIntent = new Intent(ACTION_NOTIFICATION).setPackage(context.getPackageName()).putExtras(extras);
        // Uses the same id as the scheduling intent but a different action, so the two
        // PendingIntents never collide.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, id, tapIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Auto-cancel removes the notification when tapped; scheduled ones pass a null large icon,
        // so they show none.
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(AppResource.drawable.notification())
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(message)
                .setSound(sound)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build();
    }
}
