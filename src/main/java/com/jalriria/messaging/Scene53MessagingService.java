/*
 * Firebase messaging service that routes incoming pushes and new tokens. A message is treated as a
 * PlayLink message when its data has key _ab equal to "true", and such messages are only logged.
 * Any other message is logged as an exception to Crashlytics and shown as a local notification
 * built from its data fields. New tokens always go to PlayLinkNotifications, and go to
 * MessagingUtils only once it is initialized.
 */
package com.jalriria.messaging;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jalriria.crashlytics.Crashlytics;
import com.jalriria.playlink.PlayLinkNotifications;
import com.jalriria.utils.NotificationUtils;

import java.util.Map;

import timber.log.Timber;

public class Scene53MessagingService extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        super.onMessageReceived(remoteMessage);
        Timber.d("FirebaseMessagingService.onMessageReceived()");
        if (isPlayLinkPushNotification(remoteMessage)) {
            Timber.d("FirebaseMessagingService.onMessageReceived() | isPlayLinkPushNotification");
        } else {
            Crashlytics.logException(new Exception("non_playlink_remote_message"));
            displayPushNotification(remoteMessage);
        }
    }

    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);
        Timber.d("onNewToken %s", token);
        PlayLinkNotifications.onNewToken(token);
        // Before MessagingUtils.init runs, the token is skipped here, because init fetches the
        // token itself.
        if (MessagingUtils.isInitialized()) {
            MessagingUtils.onNewToken(token);
        }
    }

    private boolean isPlayLinkPushNotification(RemoteMessage remoteMessage)
    {
        final Map<String, String> messageData = remoteMessage.getData();
        if (messageData != null) {
            final String messageSource = messageData.get("_ab");
            // The value must be exactly the string true; any other value, or a missing key, counts
            // as non-PlayLink.
            if (messageSource != null && messageSource.equals("true")) {
                return true;
            }
        }

        return false;
    }

    private void displayPushNotification(RemoteMessage remoteMessage)
    {
        final Map<String, String> messageData = remoteMessage.getData();
        final String title = messageData.get("title");
        // A missing message key becomes an empty string, while a missing title stays null.
        final String message = messageData.containsKey("message") ? messageData.get("message") : "";

        Timber.d("FCM message: [%s] - [%s]", title, message);

        final Bundle extras = new Bundle();
        extras.putString("notification_agency", messageData.get("agency"));
        extras.putString("notification_adSetName", messageData.get("adSetName"));
        extras.putString("notification_campaign", messageData.get("campaign"));

        // The ID comes from the message text, so two pushes with the same text reuse one ID and
        // replace each other, and all pushes with no message share one ID.
        final int notificationId = message.hashCode();
        NotificationUtils.displayPushNotification(this, title, message, null, notificationId, extras);
    }
}
