/*
 * Wraps OneSignal SDK calls: reading the user id with an optional availability callback, and
 * telling whether an FCM RemoteMessage came from OneSignal by parsing its "custom" JSON and
 * checking that the "i" field holds an accepted UUID.
 */
package com.onesignal;

import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import timber.log.Timber;

public class OneSignalHelper {

    private static final String ONESIGNAL_PAYLOAD_CUSTOM = "custom";
    private static final String ONESIGNAL_FIELD_NOTIFICATION_ID = "i";

    /**
     * The handler is registered before the id is read, so the caller gets the current value now
     * and a callback later.
     */
    public static String getUserId(OneSignal.IdsAvailableHandler idsAvailableHandler) {
        if (idsAvailableHandler != null) {
            OneSignal.idsAvailable(idsAvailableHandler);
        }
        return OneSignal.getUserId();
    }

    public static boolean isOneSignalPushNotification(RemoteMessage message) {
        Map<String, String> data = message.getData();
        if (data != null) {
            String custom = data.get(ONESIGNAL_PAYLOAD_CUSTOM);
            if (custom != null) {
                try {
                    // If custom is not valid JSON or lacks "i", this throws, and the message is
                    // treated as not from OneSignal.
                    final String notificationId = new JSONObject(custom).getString(ONESIGNAL_FIELD_NOTIFICATION_ID);
                    if (!TextUtils.isEmpty(notificationId)) {
                        UUID uuid = UUID.fromString(notificationId);
                        if (uuid != null) {
                            final int version = uuid.version();
                            // UUID.timestamp() is valid only for version-1 UUIDs, which is why it
                            // is called just in that case. Version 4 is accepted as is, and every
                            // other version is rejected.
                            switch (version) {
                                case 4:
                                    return true;
                                case 1: // time-based UUID needs a valid timestamp
                                    return uuid.timestamp() > 0;
                                default:
                                    return false;
                            }
                        }
                    }
                } catch (Exception e) {
                    // A malformed UUID string or JSON error is logged here, then the method falls
                    // through to return false.
                    Timber.e(e);
                }
            }
        }
        return false;
    }
}
