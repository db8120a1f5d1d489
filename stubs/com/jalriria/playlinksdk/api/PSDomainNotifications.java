// Stand-in for the PlayLink SDK (a player-services SDK, not served): the notifications domain the
// project's StubNotifications and PSNotificationsDomain implement.
package com.jalriria.playlinksdk.api;

import android.content.Intent;

import java.util.Map;

public interface PSDomainNotifications {
    void activate(String deviceToken);

    void activate(String deviceToken, String senderId);

    void deactivate();

    void notificationReceived(Intent notificationIntent);

    void notificationPresented(Intent notificationIntent);

    void remoteMessageReceived(Map<String, String> remoteMessage);

    void onNewIntent(Intent intent);
}
