// Stand-in for the OneSignal 3.x SDK (a push-marketing service, not served): a tapped notification.
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
}
