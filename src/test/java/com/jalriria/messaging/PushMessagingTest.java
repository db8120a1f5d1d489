/*
 * Checks push handling: the device token reaching the engine, notifications posted by
 * Scene53MessagingService from FCM intents, OneSignal set-up and user tags, and how a OneSignal
 * push is recognised. FCM intents are fed to the service as the system would start it. Posted
 * notifications are read back from the shadow NotificationManager by id. OneSignal's static fields
 * (appId, tags, email and so on) hold what the app set, so tests that read them clear them first.
 */
package com.jalriria.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jalriria.ShakerGameActivity;
import com.jalriria.popslots.R;
import com.jalriria.utils.NotificationUtils;
import com.jalriria.utils.Utils;
import com.onesignal.OneSignal;
import com.onesignal.OneSignalHelper;

import engine.Engine;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingTest {
    private static final String TOKEN = "MessagingUtils.setDeviceToken";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow records every notification the app posts, so tests can look one up by its id.
     */
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Builds and creates the service, then passes the intent to onStartCommand with flags 0 and
     * start id 1, as when the system delivers a message.
     */
    private static void push(Intent intent) {
        Robolectric.buildService(Scene53MessagingService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void deviceTokenOfThisInstallReachesTheEngineAndNewTokensFollow() {
        // Clearing before the activity starts keeps the token sent at start-up as the first entry;
        // init then sends the same token again, which makes two.
        Engine.clear();
        Robolectric.buildActivity(ShakerGameActivity.class).setup();
        String token = (String) Engine.last(TOKEN)[0];
        assertFalse(token.isEmpty());
        MessagingUtils.init(app);
        assertEquals(2, Engine.count(TOKEN));
        assertEquals(token, Engine.last(TOKEN)[0]);

        // A renewed token replaces the last one sent; an empty token is not forwarded, so the
        // count stays at 3.
        push(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "renewed-token"));
        assertEquals("renewed-token", Engine.last(TOKEN)[0]);
        push(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", ""));
        assertEquals(3, Engine.count(TOKEN));
    }

    @Test
    public void pushWithoutPlayLinkMarkerIsShownAndItsTapCarriesTheCampaign() {
        // The service reads the title, message, campaign and adSetName extras; the agency extra is
        // set but not asserted.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("title", "Gift").putExtra("message", "Free coins")
                .putExtra("agency", "fcm").putExtra("campaign", "spring").putExtra("adSetName", "whales");
        push(push);
        // The notification id is the message text's hashCode; two pushes with the same message
        // share an id, and the later one replaces the earlier on the NotificationManager.
        Notification shown = notifications.getNotification("Free coins".hashCode());
        assertEquals("Gift", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("bonuses", shown.getChannelId());
        // The tap intent is addressed to the app's own package with
        // NotificationUtils.ACTION_NOTIFICATION and carries the campaign fields under a
        // "notification_" prefix.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(NotificationUtils.ACTION_NOTIFICATION, tap.getAction());
        assertEquals(app.getPackageName(), tap.getPackage());
        assertEquals("spring", tap.getStringExtra("notification_campaign"));
        assertEquals("whales", tap.getStringExtra("notification_adSetName"));

        // Each copy keeps the first push's extras; _ab set to "true" suppresses the notification,
        // while "yes" does not.
        push(new Intent(push).putExtra("message", "From PlayLink").putExtra("_ab", "true"));
        push(new Intent(push).putExtra("message", "Not marked").putExtra("_ab", "yes"));
        assertNull(notifications.getNotification("From PlayLink".hashCode()));
        assertNotNull(notifications.getNotification("Not marked".hashCode()));
    }

    @Test
    public void oneSignalInitAndAnOpenedPushGiveTheEngineItsCampaign() throws Exception {
        OneSignalBuyer.init(app);
        // The expected app id depends on Utils.isDevelopVersion, so the test passes in either
        // build.
        int appId = Utils.isDevelopVersion() ? R.string.onesignal_develop_app_id : R.string.onesignal_prod_app_id;
        assertEquals(app.getString(appId), OneSignal.appId);
        assertEquals(OneSignal.OSInFocusDisplayOption.Notification, OneSignal.inFocusDisplaying);
        assertFalse(OneSignal.locationShared);
        String userId = OneSignalBuyer.getUserId();
        assertNotNull(userId);
        // A second init keeps the same user id.
        OneSignalBuyer.init(app);
        assertEquals(userId, OneSignalBuyer.getUserId());

        // The opened payload carries an id under "i", a URL under "u" and extra data under "a",
        // where cmpn becomes the campaign and adSetName the ad set; the agency is reported as
        // one_signal.
        OneSignal.handleNotificationOpen("{\"i\":\"" + UUID.randomUUID() + "\",\"u\":\"popslots://lobby\",\"a\":{\"cmpn\":\"spring\",\"adSetName\":\"whales\"}}");
        PushNotificationData data = NotificationUtils.getPushNotificationData();
        assertEquals("one_signal", data.getAgency());
        assertEquals("spring", data.getCampaign());
        assertEquals("whales", data.getAdSet());
        assertFalse(data.isCampaignContainsCoupon());

        OneSignal.handleNotificationOpen("{\"i\":\"" + UUID.randomUUID() + "\"}");
        // An open without extra data falls back to "NA" for both campaign and ad set.
        assertEquals("NA", NotificationUtils.getPushNotificationData().getCampaign());
        assertEquals("NA", NotificationUtils.getPushNotificationData().getAdSet());
    }

    @Test
    public void userTrackEventSetsIdEmailAndTagsWithBirthMonthAndWeek() {
        OneSignal.tags.clear();
        // The ps tag is set beforehand to show that a call without a purchase sum removes it.
        OneSignal.sendTag("ps", "10");
        Map<String, String> options = new HashMap<>();
        options.put("user_id", "u42");
        options.put("email", "a@b.c");
        options.put("level", "7");
        options.put("birthday", "953121600000"); // 2000-03-15 12:00 UTC
        OneSignalBuyer.sendUserTrackEvent(options);
        // The user_id goes both to the external user id and to a tag, and the email only to
        // OneSignal's email.
        assertEquals("u42", OneSignal.externalUserId);
        assertEquals("a@b.c", OneSignal.email);
        assertEquals("u42", OneSignal.tags.get("user_id"));
        assertEquals("7", OneSignal.tags.get("level"));
        // The month tag is derived from the birthday millis; the week tag is only checked for
        // presence.
        assertEquals("3", OneSignal.tags.get("birth_date_month"));
        assertNotNull(OneSignal.tags.get("birth_date_week"));
        // no purchase sum deletes the tag; email and birthday never become tags
        assertFalse(OneSignal.tags.containsKey("ps"));
        assertFalse(OneSignal.tags.containsKey("email"));
        assertFalse(OneSignal.tags.containsKey("birthday"));

        OneSignal.tags.clear();
        Map<String, String> given = new HashMap<>();
        given.put("birthday", "953121600000");
        given.put("birth_date_month", "12");
        given.put("birth_date_week", "50");
        // A birth_date_month given in the options wins over the one the birthday would give.
        OneSignalBuyer.sendUserTrackEvent(given);
        assertEquals("12", OneSignal.tags.get("birth_date_month"));
        OneSignal.tags.clear();
        given.put("birthday", "not a number");
        given.remove("birth_date_month");
        // An unparseable birthday with no month given produces no month tag and does not throw.
        OneSignalBuyer.sendUserTrackEvent(given);
        assertFalse(OneSignal.tags.containsKey("birth_date_month"));
    }

    @Test
    public void oneSignalPushIsToldApartByItsNotificationId() {
        // Ids of versions 4 and 1 are taken as OneSignal, a version 3 id or a non-UUID string is
        // not, and a message with no data is not either.
        assertTrue(isOneSignal(UUID.randomUUID().toString()));
        assertTrue(isOneSignal("f81d4fae-7dec-11d0-a765-00a0c91e6bf6")); // version 1, dated
        assertFalse(isOneSignal(UUID.nameUUIDFromBytes(new byte[] {1}).toString())); // version 3
        assertFalse(isOneSignal("not-a-uuid"));
        assertFalse(OneSignalHelper.isOneSignalPushNotification(new RemoteMessage(new Bundle())));
    }

    /**
     * Wraps the id as the "i" field of the JSON placed under the message's "custom" key, where the
     * helper looks for it.
     */
    private static boolean isOneSignal(String id) {
        Bundle data = new Bundle();
        data.putString("custom", "{\"i\":\"" + id + "\"}");
        return OneSignalHelper.isOneSignalPushNotification(new RemoteMessage(data));
    }
}
