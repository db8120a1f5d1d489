/*
 * Connects the app to the OneSignal push service. init picks the develop or production app id and
 * starts the SDK with a handler for opened notifications. sendUserTrackEvent turns a map of user
 * attributes into OneSignal's external user id, email and per-key tags, deriving birth month and
 * week along the way. When a notification is opened, its payload is copied into a Bundle, and the
 * campaign and ad-set values are passed to NotificationUtils.
 */
package com.jalriria.messaging;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;
import com.onesignal.OneSignalHelper;
import com.jalriria.AppResource;
import com.jalriria.crashlytics.Crashlytics;
import com.jalriria.utils.NotificationUtils;
import com.jalriria.utils.Utils;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class OneSignalBuyer {

    private static final String ONESIGNAL_AGENCY = "one_signal";
    /**
     * Sent in place of the campaign or ad-set value when an opened notification lacks that key.
     */
    private static final String ONESIGNAL_NOT_AVAILABLE = "NA";

    private static final String USER_ID = "user_id";
    private static final String USER_EMAIL = "email";
    private static final String USER_BIRTHDAY = "birthday";
    private static final String USER_BIRTHDAY_MONTH = "birth_date_month";
    private static final String USER_BIRTHDAY_WEEK = "birth_date_week";
    private static final String USER_PURCHASE_SUM = "ps";

    private static final String NOTIFICATION_KEY_CAMPAIGN = "cmpn";
    private static final String NOTIFICATION_KEY_ADSET = "adSetName";

    public static void init(final Context context) {
        String oneSignalAppID = context.getString(AppResource.string.onesignal_develop_app_id());
        final String oneSignalAppProdID = context.getString(AppResource.string.onesignal_prod_app_id());
        // Release builds switch to the production id; develop builds keep the develop id.
        if (!Utils.isDevelopVersion()) {
            oneSignalAppID = oneSignalAppProdID;
        }
        // An empty id for the chosen build skips all SDK setup, including registration of the
        // opened handler.
        if (!oneSignalAppID.isEmpty()) {
            OneSignal.init(context, "str:REMOTE", oneSignalAppID, new Scene53NotificationOpenedHandler(), null);
            OneSignal.setInFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
            OneSignal.setLocationShared(false);
            // The callback only logs the id once the SDK reports it; the returned value is ignored
            // here.
            OneSignalHelper.getUserId(new OneSignal.IdsAvailableHandler() {
                @Override
                public void idsAvailable(String userId, String registrationId) {
                    Timber.v("OneSignal id=%s", userId);
                }
            });
        }
    }

    /**
     * Changes the caller's map, so the map must be modifiable: ps, email and birthday are removed
     * so they are not sent again as generic tags. user_id stays in the map and is sent both as the
     * external id and as a tag.
     */
    public static void sendUserTrackEvent(final Map<String, String> options) {
        Timber.v("sendUserTrackEvent %s", options);
        OneSignal.setExternalUserId(options.get(USER_ID));
        // If ps is absent, remove returns null and that null is passed on to sendTag as is.
        sendPurchasesSum(options.remove(USER_PURCHASE_SUM));
        final String email = options.remove(USER_EMAIL);
        if (email != null) {
            OneSignal.setEmail(email);
        }
        // derive birth month and week of year from the birthday timestamp
        final String birthdayString = options.remove(USER_BIRTHDAY);
        if (!TextUtils.isEmpty(birthdayString)) {
            // Derivation runs only when month or week is missing, so values the caller already
            // supplied for both are kept.
            if (TextUtils.isEmpty(options.get(USER_BIRTHDAY_MONTH))
                    || TextUtils.isEmpty(options.get(USER_BIRTHDAY_WEEK))) {
                try {
                    final long birthday = Long.parseLong(birthdayString);
                    final Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(birthday);
                    // Calendar.MONTH is zero-based, so a March timestamp gives 2 + 1 = "3". Both
                    // fields use the device's default time zone, and the week number also follows
                    // the default locale.
                    options.put(USER_BIRTHDAY_MONTH, Integer.toString(cal.get(Calendar.MONTH) + 1));
                    options.put(USER_BIRTHDAY_WEEK, Integer.toString(cal.get(Calendar.WEEK_OF_YEAR)));
                } catch (NumberFormatException e) {
                    // leave user attributes as is and send them to server
                }
            }
        }
        sendTags(options);
    }

    private static void sendPurchasesSum(String sum) {
        OneSignal.sendTag(USER_PURCHASE_SUM, sum);
    }

    public static void sendTag(String key, String val) {
        OneSignal.sendTag(key, val);
    }

    /**
     * Each entry becomes a separate sendTag call; a null or empty map sends nothing.
     */
    private static void sendTags(final Map<String, String> values) {
        if (values == null || values.isEmpty()) {
            // nothing to send
        } else {
            for (String key : values.keySet()) {
                sendTag(key, values.get(key));
            }
        }
    }

    public static String getUserId() {
        // Passing null registers no callback, so this returns only whatever id the SDK currently
        // holds.
        return OneSignalHelper.getUserId(null);
    }

    private static void processNotification(Bundle data) {
        // Only the presence of the key is checked; a key that is present keeps its value as is.
        final String adSetName = data.containsKey(NOTIFICATION_KEY_ADSET) ? data.getString(NOTIFICATION_KEY_ADSET) : ONESIGNAL_NOT_AVAILABLE;
        final String campaignId = data.containsKey(NOTIFICATION_KEY_CAMPAIGN) ? data.getString(NOTIFICATION_KEY_CAMPAIGN) : ONESIGNAL_NOT_AVAILABLE;

        NotificationUtils.setPushNotificationData(ONESIGNAL_AGENCY, campaignId, adSetName, false);
    }

    /**
     * The flattened payload built here is the only input to processNotification.
     */
    private static class Scene53NotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {

        @Override
        public void notificationOpened(OSNotificationOpenResult result) {
            final OSNotification notification = result.notification;
            if (notification == null) {
                return;
            }
            final Bundle data = new Bundle();
            // These fixed entries are written first, so an additionalData key with the same name
            // overwrites them.
            data.putBoolean("notification_notify", true);
            data.putString("notification_type", "pushNotif");

            final OSNotificationPayload payload = notification.payload; // custom data comes in payload.additionalData
            // Recorded before the additionalData check, so the launch URL is set even when there
            // is no custom data.
            Crashlytics.setCustomValue("openUrl", payload.launchURL);
            final JSONObject pushData = payload.additionalData;
            if (pushData != null) {
                final Iterator<String> it = pushData.keys();
                while (it.hasNext()) {
                    final String key = it.next();
                    try {
                        String val = pushData.getString(key);
                        data.putString(key, val);
                    } catch (JSONException e) {
                        Timber.e(e);
                    }
                }
            }
            processNotification(data);
        }
    }

}
