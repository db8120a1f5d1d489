/*
 * start() launches the service, which posts an ongoing low-importance notification and enters the
 * foreground at once, as Android requires of a service begun with startForegroundService; stop()
 * ends it. It does no work and allows no binding; its only effect is keeping the process in the
 * foreground.
 */
package com.jalriria.smartfox;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.jalriria.AppResource;
import com.jalriria.ShakerGameActivity;

import timber.log.Timber;

/**
 * Foreground service that keeps the process, and so the engine's game-server connection, alive
 * while the game is in the background. Its notification takes the user back to the game.
 */
public class SmartFoxService extends Service {
    private static final String CHANNEL_ID = "smartfox_service";
    /**
     * A fixed id, so a repeated start replaces the one notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 5301;

    public static void start(Context context) {
        Timber.i("SmartFoxService start");
        ContextCompat.startForegroundService(context, new Intent(context, SmartFoxService.class));
    }

    /** Does nothing when the service is not running. */
    public static void stop(Context context) {
        context.stopService(new Intent(context, SmartFoxService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The same text names the channel and titles the notification.
        String title = getString(AppResource.string.STR_TITLE_APP_IS_RUNNING());
        // Channels exist only from API 26; creating this one again on every start only refreshes
        // its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // Opens the game activity on tap; NEW_TASK because the start comes from a service, outside
        // any task.
        Intent open = new Intent(this, ShakerGameActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent tap = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(AppResource.drawable.notification())
                .setContentTitle(title)
                .setContentText(getString(AppResource.string.STR_DESC_TAP_RETURN_TO_GAME()))
                .setContentIntent(tap)
                .setOngoing(true);
        // From API 29 the service type is passed explicitly; Android rejects a type the manifest
        // does not declare for this service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification.build());
        }
        // If the system kills the process the service is not recreated, so start() must run again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
