// Stand-in for the PlayLink SDK (a player-services SDK, not served): a coupon, its rewards and the
// payload the game server gets on redemption.
package com.jalriria.playlinksdk.system.services.network.network_helper.data.coupon;

import com.google.gson.JsonObject;

import java.util.List;

public class PSCouponDataModel {
    private final String mCouponId;
    private final List<JsonObject> mRewardsInfo;
    private final String mServerPayload;

    public PSCouponDataModel(String couponId, List<JsonObject> rewardsInfo, String serverPayload) {
        mCouponId = couponId;
        mRewardsInfo = rewardsInfo;
        mServerPayload = serverPayload;
    }

    public String getCouponId() { return mCouponId; }

    public List<JsonObject> getRewardsInfo() { return mRewardsInfo; }

    public String getServerPayload() { return mServerPayload; }
}
