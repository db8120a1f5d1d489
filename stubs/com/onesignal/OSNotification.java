// Stand-in for the OneSignal 3.x SDK (a push-marketing service, not served): a shown notification.
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;
}
