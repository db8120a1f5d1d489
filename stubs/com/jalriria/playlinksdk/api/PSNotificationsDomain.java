// Stand-in for the PlayLink SDK (a player-services SDK, not served): notifications once activation
// succeeded: keeps the device token and sender, keeps the notification intents received and hands
// a coupon link (a "coupon" query parameter) to the coupon domain.
package com.jalriria.playlinksdk.api;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PSNotificationsDomain implements PSDomainNotifications {
    public String deviceToken;
    public String senderId;
    public final List<Intent> received = new ArrayList<>();
    private final PSDomainCoupon mCoupon;

    public PSNotificationsDomain(PSDomainCoupon coupon) {
        mCoupon = coupon;
    }

    @Override
    public void activate(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    @Override
    public void activate(String deviceToken, String senderId) {
        this.deviceToken = deviceToken;
        this.senderId = senderId;
    }

    @Override
    public void deactivate() {
        deviceToken = null;
    }

    @Override
    public void notificationReceived(Intent notificationIntent) {
        received.add(notificationIntent);
        if (notificationIntent.getData() != null && notificationIntent.getData().isHierarchical()
                && notificationIntent.getData().getQueryParameter("coupon") != null) {
            mCoupon.receive(notificationIntent.getData());
        }
    }

    // The app does not call the three below.
    @Override
    public void notificationPresented(Intent notificationIntent) {}

    @Override
    public void remoteMessageReceived(Map<String, String> remoteMessage) {}

    @Override
    public void onNewIntent(Intent intent) {}
}
