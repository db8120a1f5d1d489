// Stand-in for the OneSignal 3.x SDK (a push-marketing service, not served): a push's content.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    /**
     * Only two fields here; OneSignal's payload also has title, body and notificationID.
     */
    public String launchURL;
    public JSONObject additionalData;
}
