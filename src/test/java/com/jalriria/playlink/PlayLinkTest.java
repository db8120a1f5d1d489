/*
 * Exercises the PlayLink wrapper classes as the app and the engine call them: activation and its
 * analytics, attribution and deep links, notification tokens, customer login and merge, coupons,
 * rewarded ads, game triggers and payments. The SDK answers on the main looper, so tests idle it
 * to let the start-up activation or a later call finish before they check results. Results are
 * read from three places: the engine callbacks recorded by Engine, the Firebase analytics events,
 * and the state PlayLinkSDK's domains keep, such as the customer, its profile and each domain's
 * event list.
 */
package com.jalriria.playlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalriria.AppResource;
import com.jalriria.ShakerGameActivity;
import com.jalriria.playlinksdk.PlayLinkSDK;
import com.jalriria.playlinksdk.api.PSDomainCustomer;
import com.jalriria.playlinksdk.api.PSDomainRewardedAds;
import com.jalriria.playlinksdk.api.PSNotificationsDomain;
import com.jalriria.playlinksdk.configuration.PSAdReward;
import com.jalriria.playlinksdk.enums.PSGender;
import com.jalriria.playlinksdk.enums.PSUserIdentityType;
import com.jalriria.playlinksdk.stubs.StubNotifications;

import engine.Engine;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * PlayLink as the app and the engine use it. Every test starts with the app's own activation
 * (ShakerApplication.onCreate), which the SDK stand-in answers on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayLinkTest {
    /**
     * The login callback carries one boolean: true when the login succeeded.
     */
    private static final String LOGIN = "PlayLinkUser.onLoginResultNative";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs every task posted to the main looper, which is where activation results and other SDK
     * answers arrive.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The parameters of the last analytics event of that name, or null. */
    private Bundle event(String name) {
        // Scans all events and keeps overwriting, so the last event with a matching name wins;
        // null means none was logged.
        Bundle params = null;
        for (FirebaseAnalytics.Event e : FirebaseAnalytics.getInstance(app).getEvents()) {
            if (e.name.equals(name)) params = e.params;
        }
        return params;
    }

    /** The player data the engine hands to login and merge. */
    private static HashMap<String, String> player(String loginType, String id) {
        // Flat key-value pairs; the loop below steps by two, so the array must have even length.
        // The blank birthday and support code are left out of the profile, as the login test
        // checks.
        String[] kv = {"USER_ID", id, "USER_LOGIN_TYPE", loginType, "USER_AUTH_ID", "auth-" + id,
                "USER_EMAIL", "ann@example.com", "USER_INSTALL_DATE", "1700000000000", "USER_BIRTHDAY", "",
                "USER_APP_VERSION", "2.1", "USER_SEG", "whale", "USER_GENDER", "female", "USER_COUNTRY", "FR",
                "USER_VIP_HOST_EMAIL", "host@example.com", "SUPPORT_CODE", "", "USER_FIRST_NAME", "Ann",
                "USER_LAST_NAME", "Lee", "USER_LEVEL", "12", "USER_PURCHASE_COUNT", "3",
                "USER_PURCHASE_SUM", "19.97", "USER_LP_BALANCE", "40.5"};
        HashMap<String, String> data = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) data.put(kv[i], kv[i + 1]);
        return data;
    }

    private static void assertEvents(List<Object[]> actual, Object[]... expected) {
        // Compares through deepToString, so nested arrays and maps match by content, and the order
        // of the events matters.
        assertEquals(Arrays.deepToString(expected), Arrays.deepToString(actual.toArray()));
    }

    @Test
    public void activationAtStartIsReportedOnceTheGameIsReadyAndAFinalFailureAtOnce() {
        // a warm boot: the game is not running when the start activation answers
        PlayLinkSDKWrapper.onDestroy();
        idle();
        assertNull(event("activation_success"));
        assertFalse(PlayLinkSDKWrapper.isActivationRunning());
        assertNotNull(PlayLinkSDKWrapper.getAdMon());
        // After a successful activation, the notifications domain is the PSNotificationsDomain and
        // no longer a StubNotifications.
        assertTrue(PlayLinkSDK.notifications() instanceof PSNotificationsDomain);
        assertEquals("Android", PlayLinkSDKWrapper.getAttribution("os"));
        assertNull(PlayLinkSDKWrapper.getAttribution("link")); // launched without a link: the SDK reports none

        // onGameReady logs the held attempt and success; all flags are strings, and
        // is_after_launch is "false" because the result came from the start-up activation.
        PlayLinkSDKWrapper.onGameReady();
        assertNotNull(event("activation_attempt"));
        Bundle success = event("activation_success");
        assertEquals("false", success.getString("is_after_launch"));
        assertEquals("0", success.getString("nb_retries"));
        assertEquals("false", success.getString("is_retry"));

        // with the game running, an activation without an app key fails for good (no retries)
        Robolectric.buildActivity(ShakerGameActivity.class).setup();
        // Returns a blank string only for the PlayLink API key resource and passes every other
        // lookup through, so the activation runs without an app key.
        ContextWrapper noKey = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                Resources res = super.getResources();
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == AppResource.string.playlink_google_api_key() ? "" : super.getString(id);
                    }
                };
            }
        };
        PlayLinkSDKWrapper.activate(noKey);
        // activate marks the activation as running at once; the result only arrives when the
        // looper is idled.
        assertTrue(PlayLinkSDKWrapper.isActivationRunning());
        idle();
        Bundle failure = event("activation_failure");
        assertEquals("true", failure.getString("is_after_launch"));
        assertEquals("false", failure.getString("is_retry"));
        assertEquals("Invalid app key or secret", failure.getString("error_msg"));
        assertEquals("401", failure.getString("third_party_http_code"));
        // Error codes are numbered from 0; there is one here, so no _1 key exists.
        assertEquals("missing_app_key", failure.getString("third_party_error_code_0"));
        assertFalse(failure.containsKey("third_party_error_code_1"));
        assertNull(event("activation_retry"));
        assertFalse(PlayLinkSDKWrapper.isActivationRunning());
        // The failure puts the StubNotifications back, and the failure is recorded in Crashlytics
        // under the message checked below.
        assertTrue(PlayLinkSDK.notifications() instanceof StubNotifications);
        List<Throwable> recorded = FirebaseCrashlytics.getInstance().getRecordedExceptions();
        assertEquals("playlink_activation_failed", recorded.get(recorded.size() - 1).getMessage());
    }

    @Test
    public void activationReportsTheAttributionAndTheDeepLinkTheGameWasLaunchedWith() {
        String link = "popslots://playlink/promo?campaign=spring";
        // The game is launched with an ACTION_VIEW intent for the link; onResume hands the
        // activity to the SDK's lifecycle monitor.
        ShakerGameActivity game = Robolectric.buildActivity(ShakerGameActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        PlayLinkSDKWrapper.onResume(game);
        idle();
        assertSame(game, PlayLinkSDK.lifecycleMonitor().getCurrent());

        PlayLinkSDKWrapper.activate(app);
        idle();
        // The activation picks up the link the game was launched with, reports it as a deferred
        // deep link, logs it in the deeplink event and stores it as the "link" attribution.
        assertTrue(PlayLinkSDKWrapper.isLaunchedViaDeferredDeeplink());
        assertEquals(link, event("deeplink").getString("deeplink"));
        assertEquals(link, PlayLinkSDKWrapper.getAttribution("link"));
        assertEquals("Production", PlayLinkSDKWrapper.getAttribution("environment"));
        assertEquals("true", PlayLinkSDKWrapper.getAttribution("new_install"));
        // A key the attribution lacks, or a null key, gives null.
        assertNull(PlayLinkSDKWrapper.getAttribution("campaign"));
        assertNull(PlayLinkSDKWrapper.getAttribution(null));
        // The attribution string is JSON with the same values, and the device_attribution event
        // logs that exact string.
        JsonObject json = JsonParser.parseString(PlayLinkSDKWrapper.getAttributionString()).getAsJsonObject();
        assertEquals(link, json.get("link").getAsString());
        assertEquals(PlayLinkSDKWrapper.getAttributionString(), event("device_attribution").getString("sdkAttributions"));
    }

    @Test
    public void theDeviceTokenActivatesNotificationsOnlyOnceTheSdkIsReady() {
        // the start activation has not answered yet
        PlayLinkNotifications.onNewToken("early-token");
        assertTrue(PlayLinkSDK.notifications() instanceof StubNotifications);
        idle();
        PSNotificationsDomain notifications = (PSNotificationsDomain) PlayLinkSDK.notifications();
        // After activation, the domain holds the token read from FirebaseMessaging and the app's
        // FCM sender id.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), notifications.deviceToken);
        assertEquals(app.getString(AppResource.string.fcm_sender_id()), notifications.senderId);
        PlayLinkNotifications.onNewToken("fresh-token");
        PlayLinkNotifications.onNewToken("");
        // A later non-empty token replaces it; the empty one is ignored.
        assertEquals("fresh-token", notifications.deviceToken);
    }

    @Test
    public void loginAsGuestFacebookFirebaseAndWithAJwt() throws Exception {
        // Idling first lets the start-up activation finish; clearing afterwards makes the login
        // count start at zero.
        idle();
        Engine.clear();
        PlayLinkSDKWrapper.reActivateAndLogin(player("Anon", "p1"));
        idle();
        PSDomainCustomer customer = PlayLinkSDK.customer();
        // A guest login ("Anon") stores the player id and the email as identities.
        assertTrue(customer.guest);
        assertEquals("p1", customer.credentials.identities.get(PSUserIdentityType.PlayerID));
        assertEquals("ann@example.com", customer.credentials.identities.get(PSUserIdentityType.Email));
        assertArrayEquals(new Object[] {true}, Engine.last(LOGIN));
        assertEquals(customer.getPlayerNetworkId(), event("login_success").getString("player_network_id"));
        // The profile converts the strings: "female" becomes PSGender.FEMALE, the level a long,
        // the purchase sum a double with USD as its currency, and the install millis a Date.
        assertEquals(PSGender.FEMALE, customer.profile.get("gender"));
        assertEquals(12L, customer.profile.get("level"));
        assertEquals(19.97, customer.profile.get("totalPurchaseAmount"));
        assertEquals("USD", customer.profile.get("totalPurchaseCurrency"));
        assertEquals(new Date(1700000000000L), customer.profile.get("creationTime"));
        assertFalse(customer.profile.containsKey("birthDate"));
        assertFalse(customer.profile.containsKey("supportCode"));

        // Later logins update the same customer object read above: a Facebook login ends guest
        // status and stores the auth id as the Facebook identity, and a Firebase login stores it
        // as the Apple identity.
        PlayLinkUser.login(player("Facebook", "p2"));
        assertFalse(customer.guest);
        assertEquals("auth-p2", customer.credentials.identities.get(PSUserIdentityType.FacebookID));
        PlayLinkUser.login(player("Firebase", "p3"));
        assertEquals("auth-p3", customer.credentials.identities.get(PSUserIdentityType.AppleID));
        assertEquals(3, Engine.count(LOGIN));

        // a profile field that is not a number: the engine still hears the login, analytics the cause
        HashMap<String, String> noLevel = player("Facebook", "p2");
        // A blank level fails to parse as a number: the parse error's message goes to the
        // customer-exception event, and the login still succeeds.
        noLevel.put("USER_LEVEL", "");
        PlayLinkUser.login(noLevel);
        assertArrayEquals(new Object[] {true}, Engine.last(LOGIN));
        assertEquals(4, Engine.count(LOGIN));
        assertEquals("For input string: \"\"", event("customer-exception").getString("errorMsg"));

        // no player id: the service's reason reaches analytics, the engine hears false
        PlayLinkUser.login(player("Facebook", ""));
        assertArrayEquals(new Object[] {false}, Engine.last(LOGIN));
        Bundle failed = event("login_failed");
        assertEquals("400", failed.getString("errorCode"));
        assertEquals("player_id", failed.getString("ThirdParty_errorCode"));
        assertEquals("400", failed.getString("ThirdParty_httpCode"));

        // the engine holds the login JWT (PlayLinkUser.jwt, which no Java code sets)
        Field jwt = PlayLinkUser.class.getDeclaredField("jwt");
        jwt.setAccessible(true);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        long now = System.currentTimeMillis() / 1000;
        try {
            // An unexpired token's sub replaces the player id passed in, so the stored player id
            // is p9 rather than p1.
            jwt.set(null, "e30." + b64.encodeToString(("{\"sub\":\"p9\",\"exp\":" + (now + 600) + "}").getBytes()) + ".sig");
            PlayLinkUser.login(player("Anon", "p1"));
            assertEquals("p9", customer.credentials.identities.get(PSUserIdentityType.PlayerID));
            assertArrayEquals(new Object[] {true}, Engine.last(LOGIN));

            // With exp one second in the past, the login fails, and the failure event marks that a
            // jwt was present.
            jwt.set(null, "e30." + b64.encodeToString(("{\"sub\":\"p9\",\"exp\":" + (now - 1) + "}").getBytes()) + ".sig");
            PlayLinkUser.login(player("Anon", "p1"));
            assertArrayEquals(new Object[] {false}, Engine.last(LOGIN));
            assertEquals("present", event("login_failed").getString("jwt"));
        } finally {
            // Resetting in finally keeps the static token from reaching later logins even when an
            // assertion fails.
            jwt.set(null, "");
        }
    }

    @Test
    public void mergingAGuestNotLoggedInCustomAttributesAndLogout() {
        idle();
        Engine.clear();
        // Before any login, a custom attribute is dropped and the player network id is "NA".
        PlayLinkUser.setCustomCustomerAttribute("tier", "gold");
        assertNull(PlayLinkUser.getCustomCustomerAttribute("tier"));
        assertEquals("NA", PlayLinkUser.getPlayerNetworkId());

        // not logged in: a guest login comes first, then the merge; the engine hears once
        PlayLinkUser.mergeGuestToSocial(player("Facebook", "p4"));
        PSDomainCustomer customer = PlayLinkSDK.customer();
        assertFalse(customer.guest);
        assertEquals("p4", customer.credentials.identities.get(PSUserIdentityType.PlayerID));
        assertEquals("auth-p4", customer.credentials.identities.get(PSUserIdentityType.FacebookID));
        assertNotNull(event("login_merge_attempt"));
        assertEquals(1, Engine.count(LOGIN));
        assertArrayEquals(new Object[] {true}, Engine.last(LOGIN));
        assertEquals(customer.getPlayerNetworkId(), PlayLinkUser.getPlayerNetworkId());

        // a social customer is no guest any more
        PlayLinkUser.mergeGuestToSocial(player("Firebase", "p4"));
        assertArrayEquals(new Object[] {false}, Engine.last(LOGIN));
        assertEquals("409", event("login_failed").getString("errorCode"));

        PlayLinkUser.setCustomCustomerAttribute("tier", "gold");
        assertEquals("gold", PlayLinkUser.getCustomCustomerAttribute("tier"));
        PlayLinkUser.removeCustomCustomerAttribute("tier");
        assertNull(PlayLinkUser.getCustomCustomerAttribute("tier"));
        // An unknown gender string maps to PSGender.UNKNOWN, and the LP balance is stored as a
        // double.
        PlayLinkUser.updateGender("other");
        PlayLinkUser.updateLP(7.5);
        assertEquals(PSGender.UNKNOWN, customer.profile.get("gender"));
        assertEquals(7.5, customer.profile.get("lpBalance"));

        PlayLinkUser.logout();
        assertNotNull(event("logout_success"));
        assertEquals("NA", PlayLinkUser.getPlayerNetworkId());
        // Logout clears the customer's profile, and the update made afterwards adds nothing to it.
        PlayLinkUser.updateMyVipTier(5);
        assertTrue(customer.profile.isEmpty());
        // A second logout fails; its event is named Logout_failed, with a capital L.
        PlayLinkUser.logout();
        assertEquals("No logged-in customer", event("Logout_failed").getString("errorMsg"));
    }

    @Test
    public void couponsFromPlayLinkLinksReachTheEngine() {
        ActivityController<ShakerGameActivity> game = Robolectric.buildActivity(ShakerGameActivity.class).setup();
        // The coupon listener is set before the links arrive; the login gives the coupon a
        // customer, and Engine.clear afterwards keeps the login callback out of the counts.
        PlayLinkSDKWrapper.getCoupon().setListener();
        PlayLinkUser.login(player("Anon", "p5"));
        Engine.clear();
        // Each reward parameter is name:amount; the payload lists them in query order as JSON
        // objects whose amount is a number.
        Intent coupon = new Intent(Intent.ACTION_VIEW, Uri.parse("popslots://playlink/coupon?coupon=C7&reward=coins:500&reward=gems:3"));
        // newIntent delivers the link to the running activity, which passes it to PlayLink.
        game.newIntent(coupon);
        Object[] redeemed = Engine.last("PlayLinkCoupon.onCouponSuccessNative");
        JsonObject payload = JsonParser.parseString((String) redeemed[0]).getAsJsonObject();
        assertEquals("C7", payload.get("coupon_id").getAsString());
        assertEquals(PlayLinkUser.getPlayerNetworkId(), payload.get("player_network_id").getAsString());
        assertEquals(Arrays.asList("{\"name\":\"coins\",\"amount\":500}", "{\"name\":\"gems\",\"amount\":3}"), redeemed[1]);

        // the same coupon again: the service's own message reaches the engine
        game.newIntent(coupon);
        assertArrayEquals(new Object[] {"Coupon C7 was already redeemed"}, Engine.last("PlayLinkCoupon.onCouponFailureNative"));
        // no customer: delivery fails and nothing is redeemed
        PlayLinkUser.logout();
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("popslots://playlink/coupon?coupon=C8&reward=coins:1")));
        assertArrayEquals(new Object[] {"No logged-in customer for coupon C8"}, Engine.last("PlayLinkCoupon.onCouponFailureNative"));
        // Only the first redemption succeeded; the repeat and the one without a customer both
        // failed.
        assertEquals(1, Engine.count("PlayLinkCoupon.onCouponSuccessNative"));
    }

    @Test
    public void rewardedAdsForRegisteredAndUnregisteredPlacements() {
        ShakerGameActivity game = Robolectric.buildActivity(ShakerGameActivity.class).setup().get();
        PlayLinkAdMon adMon = PlayLinkSDKWrapper.getAdMon();
        PSDomainRewardedAds ads = PlayLinkSDK.rewardedAds();
        // A placement maps to a reward name and an amount given as a string; getAdRewardInfo
        // returns the amount as a long, so "250" becomes 250L.
        ads.placements.put("daily", new PSAdReward("coins", "250")); // the ad network's set-up
        ads.placements.put("lobby", new PSAdReward("gems", "2"));
        Engine.clear();
        // An empty token fails the activation and leaves no video ad unit; a non-empty token
        // succeeds.
        adMon.activate(game, "");
        assertArrayEquals(new Object[] {false}, Engine.last("PlayLinkAdMon.activationStatusNative"));
        assertFalse(adMon.isVideoAdUnitAvailable());
        adMon.activate(game, "ad-token");
        assertArrayEquals(new Object[] {true}, Engine.last("PlayLinkAdMon.activationStatusNative"));
        assertTrue(adMon.isVideoAdUnitAvailable());
        PlayLinkAdReward reward = adMon.getAdRewardInfo("daily");
        assertEquals("coins", reward.name);
        assertEquals(250L, reward.amount);
        assertNull(adMon.getAdRewardInfo("nowhere"));

        // Only placements registered through addValidPlacement_HACK are redeemed; lobby is never
        // registered, so its view ends with didNotReceiveReward and no redeem callback.
        adMon.addValidPlacement_HACK("daily");
        adMon.showVideo("daily");
        assertEquals(1, Engine.count("PlayLinkAdMon.rewardedVideoAdDidStartNative"));
        assertEquals(1, Engine.count("PlayLinkAdMon.rewardedVideoAdDidEndNative"));
        Object[] redeemed = Engine.last("PlayLinkAdMon.redeemRewardedAdStatusNative");
        assertEquals(true, redeemed[0]);
        assertEquals("daily", JsonParser.parseString((String) redeemed[1]).getAsJsonObject().get("placement").getAsString());
        // a placement the game did not register gives the engine no reward
        adMon.showVideo("lobby");
        assertEquals(1, Engine.count("PlayLinkAdMon.didNotReceiveRewardNative"));
        assertEquals(1, Engine.count("PlayLinkAdMon.redeemRewardedAdStatusNative"));

        // One daily view already happened, so VIEWS_PER_PLACEMENT - 1 more reach the cap; with a
        // cap of 3, that is 1 + 2 views. The cap is kept per placement, so lobby stays available.
        for (int i = 1; i < PSDomainRewardedAds.VIEWS_PER_PLACEMENT; i++) adMon.showVideo("daily");
        assertFalse(adMon.isVideoPlacementAvailable("daily"));
        assertTrue(adMon.isVideoPlacementAvailable("lobby"));
        adMon.showVideo("daily");
        assertArrayEquals(new Object[] {"Placement daily is capped"}, Engine.last("PlayLinkAdMon.rewardedVideoAdDidFailToShowWithErrorNative"));
    }

    @Test
    public void triggersAndPaymentsReachTheSdkEvents() {
        Robolectric.buildActivity(ShakerGameActivity.class).setup();
        HashMap<String, String> params = new HashMap<>();
        params.put("rank", "3");
        // Each trigger appends one event to the game domain, with integers widened to doubles;
        // collectDailyBonus leaves its third slot null, startPlay adds "spin" after the game name,
        // and firstShowLobby logs startup with "Lobby".
        PlayLinkTriggers.collectDailyBonus(100);
        PlayLinkTriggers.collectTimeReward(20, 2);
        PlayLinkTriggers.startPlay("Lucky7");
        PlayLinkTriggers.firstShowLobby();
        PlayLinkTriggers.reachLowBalance("spin", "coins");
        PlayLinkTriggers.sendCustomEvent("tournament", params);
        assertEvents(PlayLinkSDK.game().events, new Object[] {"collectDailyBonus", 100.0, null},
                new Object[] {"collectTimeReward", 20.0, 2.0}, new Object[] {"play", "Lucky7", "spin"},
                new Object[] {"startup", "Lobby"}, new Object[] {"noBalance", "spin", "coins"},
                new Object[] {"logEvent", "tournament", params});
        // The count of 10 is stored as a double, 10.0.
        PlayLinkTriggers.rewardsPurchase("lp_10", 9.99, 10, "EUR");
        assertEvents(PlayLinkSDK.rewards().events, new Object[] {"purchase", "lp_10", 9.99, 10.0, "EUR"});

        // the game's payments report a purchase's attempt and its completion, once
        PlayLinkPayments payments = PlayLinkSDKWrapper.getPayments();
        // The first activation returns true and the second, with its first flag false, returns
        // false.
        assertTrue(payments.activate(true, false));
        assertFalse(payments.activate(false, false));
        // A purchase logs an attempt with the SKU as both id and name and USD as its currency; the
        // repeated completePurchase adds no second completion. purchaseComplete logs its name, a
        // count of 2L and 500.0.
        payments.purchase(4.99, "gems_5");
        payments.completePurchase("gems_5");
        payments.completePurchase("gems_5");
        PlayLinkTriggers.purchaseComplete("gems_1", "Gems", 1.99, 2, 500);
        assertEvents(PlayLinkSDK.eCommerce().events, new Object[] {"attempt", "gems_5", "gems_5", "USD", 4.99},
                new Object[] {"complete", "gems_5", "gems_5", "USD", 4.99, null, null},
                new Object[] {"complete", "gems_1", "Gems", "USD", 1.99, 2L, 500.0});
        Engine.clear();
        // restorePurchases answers on the main looper; the engine then hears false for
        // non-verified transactions.
        payments.restorePurchases();
        idle();
        assertArrayEquals(new Object[] {false}, Engine.last("GoogleBillingManager.onHasNonVerifiedTransactionsCompleted"));
    }
}
