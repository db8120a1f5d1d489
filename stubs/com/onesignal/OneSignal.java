// Stand-in for the OneSignal 3.x SDK (a push-marketing service, not served): it keeps what the app
// sets (app id, handlers, display, location, external id, email, tags), makes the player id once
// per install and keeps it in the app's preferences, and turns a tapped OneSignal push (its
// "custom" JSON: "u" launch URL, "a" additional data) into the opened-notification callback.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class OneSignal {
    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public static String appId;
    public static OSInFocusDisplayOption inFocusDisplaying = OSInFocusDisplayOption.InAppAlert;
    public static boolean locationShared = true;
    public static String externalUserId;
    public static String email;
    /**
     * Tags are only kept here; OneSignal would send them to its servers.
     */
    public static final Map<String, String> tags = new HashMap<>();
    private static NotificationOpenedHandler openedHandler;
    private static String userId;

    public static void init(Context context, String googleProjectNumber, String oneSignalAppId,
                            NotificationOpenedHandler opened, NotificationReceivedHandler received) {
        appId = oneSignalAppId;
        openedHandler = opened;
        // Unlike OneSignal, whose player id comes from its servers once the device registers, this
        // stub makes it locally as a random UUID, and it ignores googleProjectNumber and the
        // received handler, so received callbacks never fire.
        SharedPreferences prefs = context.getSharedPreferences("onesignal", Context.MODE_PRIVATE);
        userId = prefs.getString("player_id", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString("player_id", userId).apply();
        }
    }

    public static void setInFocusDisplaying(OSInFocusDisplayOption option) {
        inFocusDisplaying = option;
    }

    public static void setLocationShared(boolean enable) {
        locationShared = enable;
    }

    public static void setExternalUserId(String id) {
        externalUserId = id;
    }

    public static void setEmail(String value) {
        email = value;
    }

    /** An empty or null value deletes the tag. */
    public static void sendTag(String key, String value) {
        if (value == null || value.isEmpty()) tags.remove(key);
        else tags.put(key, value);
    }

    /** Answers at once once init has made the player id. */
    public static void idsAvailable(IdsAvailableHandler handler) {
        // OneSignal would keep the handler and call it once registration ends; this stub drops the
        // handler if init has not run yet.
        if (userId != null) {
            handler.idsAvailable(userId, FirebaseMessaging.getInstance().getToken().getResult());
        }
    }

    static String getUserId() {
        return userId;
    }

    /** The user tapped a shown OneSignal push whose "custom" payload is given. */
    public static void handleNotificationOpen(String custom) throws JSONException {
        JSONObject json = new JSONObject(custom);
        OSNotificationPayload payload = new OSNotificationPayload();
        payload.launchURL = json.optString("u", null);
        payload.additionalData = json.optJSONObject("a");
        OSNotification notification = new OSNotification();
        notification.payload = payload;
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = notification;
        if (openedHandler != null) openedHandler.notificationOpened(result);
    }
}
