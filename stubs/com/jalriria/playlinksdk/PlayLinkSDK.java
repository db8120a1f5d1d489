// Stand-in for the PlayLink SDK (a player-services SDK, not served): the SDK's static domains and its
// activation. Each activation starts a fresh session (new domains, notifications the project's
// StubNotifications) and answers on the main looper: it fails with a PSAuthenticationError unless the
// app key and secret are non-empty; on success notifications become a PSNotificationsDomain, and the
// device attribution (options and installation facts, and the launch's link: the data of the
// current activity's intent, null when it has none) is reported; a link is also the attribution and
// the deferred deep link.
package com.jalriria.playlinksdk;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jalriria.playlinksdk.api.PSDomainAuthentication;
import com.jalriria.playlinksdk.api.PSDomainCoupon;
import com.jalriria.playlinksdk.api.PSDomainCustomer;
import com.jalriria.playlinksdk.api.PSDomainECommerce;
import com.jalriria.playlinksdk.api.PSDomainGame;
import com.jalriria.playlinksdk.api.PSDomainNotifications;
import com.jalriria.playlinksdk.api.PSDomainRewardedAds;
import com.jalriria.playlinksdk.api.PSDomainRewards;
import com.jalriria.playlinksdk.api.PSNotificationsDomain;
import com.jalriria.playlinksdk.configuration.PSActivationOptions;
import com.jalriria.playlinksdk.configuration.PSAttributionResult;
import com.jalriria.playlinksdk.errors.PSAttributionError;
import com.jalriria.playlinksdk.errors.PSAuthenticationError;
import com.jalriria.playlinksdk.errors.PSError;
import com.jalriria.playlinksdk.stubs.StubNotifications;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class PlayLinkSDK {
    public interface InstallationListener {
        Date newInstallDate();

        boolean isNewInstall();
    }

    public interface ActivationStateListener {
        void onSuccess();

        void onFailure(PSAuthenticationError error);
    }

    public interface AttributionListener {
        void onSuccess(PSAttributionResult result);

        void onFailure(PSAttributionError error);
    }

    public interface DeeplinkResponseListener {
        boolean launchReceivedDeeplink(HashMap<String, String> deeplink);
    }

    public interface DeviceAttributionInfoListener {
        boolean launchReceivedDeviceAttributionInfo(Map<String, Object> info);
    }

    private static PSDomainCustomer sCustomer;
    private static PSDomainAuthentication sAuth;
    private static PSDomainCoupon sCoupon;
    private static PSDomainRewardedAds sRewardedAds;
    private static PSDomainGame sGame;
    private static PSDomainECommerce sECommerce;
    private static PSDomainRewards sRewards;
    private static PSDomainNotifications sNotifications;

    static {
        newSession();
    }

    private PlayLinkSDK() {}

    private static void newSession() {
        sCustomer = new PSDomainCustomer();
        sAuth = new PSDomainAuthentication(sCustomer);
        sCoupon = new PSDomainCoupon(sCustomer);
        sRewardedAds = new PSDomainRewardedAds();
        sGame = new PSDomainGame();
        sECommerce = new PSDomainECommerce();
        sRewards = new PSDomainRewards();
        sNotifications = new StubNotifications();
    }

    public static PSDomainAuthentication auth() { return sAuth; }

    public static PSDomainCustomer customer() { return sCustomer; }

    public static PSDomainCoupon coupon() { return sCoupon; }

    public static PSDomainRewardedAds rewardedAds() { return sRewardedAds; }

    public static PSDomainGame game() { return sGame; }

    public static PSDomainECommerce eCommerce() { return sECommerce; }

    public static PSDomainRewards rewards() { return sRewards; }

    public static PSDomainNotifications notifications() { return sNotifications; }

    public static PSPlaylinkLifecycleMonitor lifecycleMonitor() { return PSPlaylinkLifecycleMonitor.getDefaultInstance(); }

    // The stand-in keeps no session timing.
    public static void postLifeCycleOnResumeEvent() {}

    public static void postLifeCycleOnPauseEvent() {}

    public static void activateWithOptionsAndStateListener(final PSActivationOptions options,
            final InstallationListener installation, final ActivationStateListener state,
            final AttributionListener attribution, final DeeplinkResponseListener deeplink,
            final DeviceAttributionInfoListener deviceAttribution) {
        newSession();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(options.appKey) || TextUtils.isEmpty(options.appSecret)) {
                PSError.ThirdPartyError missing = new PSError.ThirdPartyError(401);
                if (TextUtils.isEmpty(options.appKey)) missing.add("missing_app_key", "The app key is empty");
                if (TextUtils.isEmpty(options.appSecret)) missing.add("missing_app_secret", "The app secret is empty");
                state.onFailure(new PSAuthenticationError(401, "Invalid app key or secret", missing));
                return;
            }
            sNotifications = new PSNotificationsDomain(sCoupon);
            state.onSuccess();

            Map<String, Object> info = new HashMap<>();
            info.put("os", String.valueOf(options.operatingSystem));
            info.put("environment", String.valueOf(options.environment));
            info.put("new_install", installation.isNewInstall());
            info.put("install_date", installation.newInstallDate().getTime());
            Activity launch = lifecycleMonitor().getCurrent();
            Uri link = launch != null && launch.getIntent() != null ? launch.getIntent().getData() : null;
            info.put("link", link != null ? link.toString() : null);
            if (link == null) {
                attribution.onFailure(new PSAttributionError(null, "The launch carried no link"));
            } else {
                Map<String, String> parameters = new HashMap<>();
                for (String name : link.getQueryParameterNames()) {
                    parameters.put(name, link.getQueryParameter(name));
                }
                attribution.onSuccess(new PSAttributionResult(link.getHost(), link.toString(), parameters));
                HashMap<String, String> received = new HashMap<>();
                received.put("URL", link.toString());
                deeplink.launchReceivedDeeplink(received);
            }
            deviceAttribution.launchReceivedDeviceAttributionInfo(info);
        });
    }
}
