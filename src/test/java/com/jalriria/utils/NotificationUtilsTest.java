/*
 * Robolectric tests for scheduled notifications. Scheduling sets one AlarmManager alarm per
 * notification. Firing an alarm posts that notification under its id on a channel with a sound,
 * and a boot broadcast sets alarms again only for notifications still stored. Tapping a posted
 * notification starts the game activity. The fields take the system services of the test's
 * application, so their shadows show what each step left behind. Broadcasts are delivered on the
 * main looper, so each step idles it before asserting.
 */
package com.jalriria.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jalriria.ShakerGameActivity;
import com.jalriria.popslots.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    /**
     * The shadow lists the alarms set on this AlarmManager and can fire them, so no real time has
     * to pass.
     */
    private final ShadowAlarmManager alarms = shadowOf(alarmManager);
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Reads the body text stored in the notification's extras; a notification posted without text
     * makes this throw NullPointerException and fails the test.
     */
    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void scheduledNotificationsArePublishedAtTheirTimeAndComeBackAfterReboot() throws Exception {
        // Taken before scheduling, so it can serve as the base for the expected trigger time.
        long now = System.currentTimeMillis();
        // The fifth argument is a delay in seconds, as the 60_000 ms check below shows, and the
        // fourth is the id the notification is posted under.
        NotificationUtils.scheduleNotification("daily_bonus", "Bonus", "Your daily bonus is ready", 7, 60);
        NotificationUtils.scheduleNotification("wheel", "Wheel", "Spin the wheel", 8, 3600);
        assertEquals(2, alarms.getScheduledAlarms().size());

        // The earliest alarm is the 60-second one, ahead of the 3600-second one.
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        // The 5-second tolerance absorbs the time spent scheduling, e.g. with now at 1,000,000 the
        // trigger must fall between 1,055,000 and 1,065,000.
        assertEquals(now + 60_000, first.getTriggerAtMs(), 5_000);
        // Firing sends the alarm's PendingIntent; the receiver runs only once the main looper is
        // idled on the next line.
        alarms.fireAlarm(first);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications.size());
        Notification shown = notifications.getNotification(7);
        assertEquals("Your daily bonus is ready", text(shown));
        NotificationChannel channel = notifications.getNotificationChannels().get(0);
        assertEquals("bonuses", shown.getChannelId());
        assertEquals(app.getString(R.string.NOTIFICATIONS_BONUSES_CHANNEL_NAME), channel.getName().toString());
        // The channel's sound is a resource Uri whose last segment is the raw resource id.
        assertTrue(channel.getSound().toString().endsWith("/" + R.raw.notification));

        // a reboot drops the pending alarm; the boot broadcast schedules again only what is still stored
        alarmManager.cancel(alarms.peekNextScheduledAlarm().operation);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the wheel notification is set again, so publishing the daily bonus removed it from
        // storage.
        assertEquals(1, alarms.getScheduledAlarms().size());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Spin the wheel", text(notifications.getNotification(8)));
        NotificationUtils.parseNotifications(app);
        // Once both are published, nothing stored is left to schedule.
        assertEquals(0, alarms.getScheduledAlarms().size());

        // a tap while the game is not running starts it with the notification's extras
        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ShakerGameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("daily_bonus", started.getStringExtra("notification_name"));
        // A start from outside an activity needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void publishWithoutNameOrNotificationPostsNothingAndKeepsTheStoredOne() {
        NotificationUtils.scheduleNotification("wheel", "Wheel", "Spin the wheel", 8, 3600);
        // The intent carries an id but neither a name nor a notification.
        Intent noName = new Intent(NotificationUtils.ACTION_PUBLISH).setPackage(app.getPackageName()).putExtra("notification-id", 8);
        app.sendBroadcast(noName);
        // The copy adds the name and still has no notification, so it also posts nothing.
        app.sendBroadcast(new Intent(noName).putExtra("notification_name", "wheel"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());

        alarmManager.cancel(alarms.peekNextScheduledAlarm().operation);
        NotificationUtils.parseNotifications(app);
        // The stored notification is still there, so the malformed broadcasts did not delete it.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }
}
